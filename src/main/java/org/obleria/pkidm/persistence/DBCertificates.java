/*
 * Certificate store backed by a CertificateDAO attached to the caller's JDBI handle; methods pass
 * holder ids and keys straight through to the DAO.
 */
package org.obleria.pkidm.persistence;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.CertificateDAO;
import org.obleria.pkidb.dto.CertificateDTO;
import org.obleria.pkidb.dto.HolderDTO;

public class DBCertificates implements Certificates {

	private CertificateDAO certDAO;

	public DBCertificates(Handle handle) {
		certDAO = handle.attach(CertificateDAO.class);
	}

	@Override
	public CertificateDTO newCertificate(CertificateDTO certificate) {
		certDAO.create(certificate);
		// Returns the same object that was handed in, after create.
		return certificate;
	}

	@Override
	public CertificateDTO getCertificate(HolderDTO holder, String serial, int linkDir) {
		return certDAO.getCertificateBySerial(holder.getId(), serial, linkDir);
	}

	@Override
	public CertificateDTO getCurrentCertificate(HolderDTO holder) {
		// A holder with no linked certificate id yields null without a query.
		if (holder.getCertId() == null) {
			return null;
		}
		return certDAO.getCertificate(holder.getCertId());
	}
}
