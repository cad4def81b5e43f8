package org.obleria.pkidm.persistence;

import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.RequestDTO;

/**
 * Requests are keyed by the pair of holder and key id.
 */
public interface Requests {

	/**
	 * Create a request and save it
	 *
	 * @param holder
	 * @param keyId
	 * @param encodedRequest
	 */
	public RequestDTO newRequest(HolderDTO holder, byte[] keyId, byte[] encodedRequest);

	/**
	 * Fetch a request from the database using holder.id and key_id
	 *
	 * @param holder
	 * @param keyId
	 */
	public RequestDTO getRequest(HolderDTO holder, byte[] keyId);

}
