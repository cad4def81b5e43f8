/*
 * Contract for storing a holder's signer with its key data and finding it by holder and key id.
 */
package org.obleria.pkidm.persistence;

import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.SignerDTO;

public interface Signers {

	public SignerDTO newSigner(HolderDTO holder, String name, byte[] keyId, byte[] keyDomain, byte[] keyblob);

	public SignerDTO getSignerByHolderAndKeyId(HolderDTO holder, byte[] keyId);

}
