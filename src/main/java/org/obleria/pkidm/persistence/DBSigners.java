/*
 * Signer store over a SignerDAO on the caller's handle, which looks signers up by holder id plus
 * key id.
 */
package org.obleria.pkidm.persistence;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.SignerDAO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.SignerDTO;

public class DBSigners implements Signers {

	private SignerDAO signerDAO;

	public DBSigners(Handle handle) {
		signerDAO = handle.attach(SignerDAO.class);
	}

	@Override
	public SignerDTO getSignerByHolderAndKeyId(HolderDTO holder, byte[] keyId) {
		return signerDAO.getSignerByHolderAndKeyId(holder.getId(), keyId);
	}

	@Override
	public SignerDTO newSigner(HolderDTO holder, String name, byte[] keyId, byte[] keyDomain, byte[] keyblob) {
		SignerDTO signer = new SignerDTO();
		signer.setHolderId(holder.getId());
		signer.setName(name);
		signer.setKeyId(keyId);
		signer.setKeyDomain(keyDomain);
		signer.setKeyblob(keyblob);
		// Unlike DBRequests.newRequest, the result is whatever the DAO's create returns, not the
		// DTO built here.
		return signerDAO.create(signer);
	}

}
