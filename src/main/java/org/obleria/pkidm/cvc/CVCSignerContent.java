/*
 * Marks CV certificate content as SignerContent without adding any members.
 */
package org.obleria.pkidm.cvc;

import org.obleria.pkidm.signer.SignerContent;

public class CVCSignerContent implements SignerContent {
	
}
