/*
 * Gives CV certificate signing its own HSMSigner subtype, which CVCIssuer extends; it only passes
 * the SignerDTO to the base class.
 */
package org.obleria.pkidm.cvc;

import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidm.signer.HSMSigner;

public class CVCSigner extends HSMSigner {

	public CVCSigner(SignerDTO dto) {
		super(dto);
	}
	
}
