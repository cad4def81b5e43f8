package org.obleria.pkidm.holder.escrow;

import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidm.holder.CVCertificateHolder;

/**
 * The holder of a key escrow. Its current certificate is that of the escrow key, below the device
 * of the token that holds it, and its signer names the key domain of the escrowed keys.
 */
public class KeyEscrow extends CVCertificateHolder {

	public KeyEscrow(HolderDTO dto) {
		super(dto);
	}
}
