/*
 * Request store over a RequestDAO on the caller's handle, keyed by holder id and key id.
 */
package org.obleria.pkidm.persistence;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.RequestDAO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.RequestDTO;

public class DBRequests implements Requests {

	private RequestDAO requestDAO;

	public DBRequests(Handle handle) {
		requestDAO = handle.attach(RequestDAO.class);
	}

	@Override
	public RequestDTO newRequest(HolderDTO holder, byte[] keyId, byte[] encodedRequest) {
		RequestDTO req = new RequestDTO();
		req.setHolderId(holder.getId());
		req.setKeyId(keyId);
		req.setBytes(encodedRequest);
		// Returns the DTO built here rather than a row read back from the database.
		requestDAO.insert(req);
		return req;
	}

	@Override
	public RequestDTO getRequest(HolderDTO holder, byte[] keyId) {
		return requestDAO.getRequestByKeyId(holder.getId(), keyId);
	}
}
