/*
 * JDBI SQL object for the Certificate table. Each annotated method holds its SQL, and JDBI
 * supplies the body, mapping result rows onto CertificateDTO by column name. New rows go in
 * through create, which puts the generated id on the DTO. Lookups run by id, key identifier,
 * holder and serial, and one update rewrites the key identifier of a row.
 */
package org.obleria.pkidb.dao;

import java.util.List;

import org.jdbi.v3.sqlobject.SqlObject;
import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.CertificateDTO;

@RegisterBeanMapper(CertificateDTO.class)
public interface CertificateDAO extends SqlObject {

	@SqlUpdate("INSERT INTO Certificate (holderId, serviceRequestId, expiry, status, revocationDate, invalidityDate, serial, linkDir, keyId, bytes) "
			+ "VALUES(:holderId, :serviceRequestId, :expiry, :status, :revocationDate, :invalidityDate, :serial, :linkDir, :keyId, :bytes)")
	@GetGeneratedKeys("id")
	Long insert (@BindBean CertificateDTO certificate);

	/**
	 * Writes the generated id back into the passed DTO and returns the same instance.
	 */
	default CertificateDTO create (final CertificateDTO certificate) {
		Long id = insert (certificate);
		certificate.setId (id);

		return certificate;
	}

	@SqlQuery("SELECT * FROM Certificate WHERE id = ?")
	CertificateDTO getCertificate (Long id);

	/**
	 * Unannotated arguments fill the ? placeholders in parameter order. List queries return an
	 * empty list when nothing matches, sorted by ascending id.
	 */
	@SqlQuery("SELECT * FROM Certificate WHERE keyId = ? ORDER BY id")
	List<CertificateDTO> getCertificateByKeyId (byte[] keyId);

	@SqlQuery("SELECT * FROM Certificate WHERE keyId = ? AND serial = ?")
	CertificateDTO getCertificateByKeyIdAndSerial (byte[] keyId, String serial);

	@SqlQuery("SELECT * FROM Certificate WHERE holderId = ? AND keyId = ? ORDER BY id")
	List<CertificateDTO> getCertificateByHolderAndKeyId (Long holderId, byte[] keyId);

	@SqlQuery("SELECT * FROM Certificate WHERE holderId = ? AND serial = ? ORDER BY id")
	List<CertificateDTO> getCertificateBySerial (Long holderId, String serial);

	/**
	 * Overload of the query above, narrowed by linkDir. It returns a single DTO, or null when no
	 * row matches.
	 */
	@SqlQuery("SELECT * FROM Certificate WHERE holderId = ? AND serial = ? AND linkDir = ?")
	CertificateDTO getCertificateBySerial (Long holderId, String serial, int linkDir);

	/**
	 * The certificate of the holder stored right after the given one, or null.
	 */
	@SqlQuery("SELECT * FROM Certificate WHERE holderId = ? AND id > ? ORDER BY id LIMIT 1")
	CertificateDTO getNextCertificate (Long holderId, Long certId);

	@SqlUpdate("UPDATE Certificate SET keyId = ? WHERE id = ?")
	void updateKeyId (byte[] keyId, Long id);
}
