package org.obleria.pkidm.persistence;

import org.obleria.pkidb.dto.CertificateDTO;
import org.obleria.pkidb.dto.HolderDTO;

/**
 * Holders form a tree addressed by slash-separated paths such as "/a/b".
 */
public interface Holders {

	/**
	 * The parent part of path must already exist with the same type; a path ending in "/" is
	 * rejected.
	 */
	public HolderDTO newHolder(String path, int type) throws Exception;

	/**
	 * Get the full qualified path of the holder with id holderId.
	 *
	 * @param holderId
	 * @return The full path of the specified holder.
	 */
	public String getPath(Long holderId) throws Exception;

	/**
	 * Get a holder defined by its full path or null if there is no such holder.
	 *
	 * @param path
	 * @return HolderDTO or null
	 */
	public HolderDTO getHolder(String path, int certType) throws Exception;

	/**
	 * Create a new CV certificate holder.
	 * <p>
	 * Throws exception if the parent path does not exist.
	 *
	 * @param path
	 */
	public HolderDTO newCVCHolder(String path) throws Exception;

	/**
	 * Get a CV certificate holder defined by its full path or null if there is no such holder.
	 *
	 * @param path
	 * @return HolderDTO or null
	 */
	public HolderDTO getCVCHolder(String path) throws Exception;

	/**
	 * Create a new holder "name" for parent holder object.
	 * <p>
	 * Fails if parent id is null and parent path is null; fails if certificate type is not CV or AC.
	 * 
	 * @param parent
	 * @param name
	 */
	public HolderDTO newHolderForParent(HolderDTO parent, String name) throws Exception;

	/**
	 * Update the link of the certificate to the holder
	 * <p>
	 * The function sets holder.certificate_id to the certificate.id
	 *
	 * @param holder
	 * @param certificate
	 */
	public void updateCurrentCertificate(HolderDTO holder, CertificateDTO certificate);

	/**
	 * Count the amount of sub-holder objects for a holder
	 *
	 * @param holder
	 */
	public Long countSubHolder(HolderDTO holder) throws Exception;

}
