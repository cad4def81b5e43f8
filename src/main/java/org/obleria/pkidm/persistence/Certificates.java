package org.obleria.pkidm.persistence;

import org.obleria.pkidb.dto.CertificateDTO;
import org.obleria.pkidb.dto.HolderDTO;

/**
 * Certificate storage; lookups are scoped to a holder.
 */
public interface Certificates {

	/**
	 * Create and save a new certificate.
	 *
	 * @param crt The certificate to store
	 * @return The stored certificate
	 */
	public CertificateDTO newCertificate(CertificateDTO crt);

	/**
	 * Search for the certificate identified by serial for a given holder
	 *
	 * @param serial
	 */
	public CertificateDTO getCertificate(HolderDTO holder, String serial, int linkDir);

	/**
	 * The certificate the holder currently links to.
	 */
	public CertificateDTO getCurrentCertificate(HolderDTO holder);
}
