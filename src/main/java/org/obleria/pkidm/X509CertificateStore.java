/*
 * Converts X.509 certificates from base64 or PEM text, reads their key identifier extensions and
 * imports them into the database through CertificateDAO and HolderDAO. importCertificate links a
 * certificate to a holder. If its subject key id is already stored, it reuses that holder and
 * keeps only a newer expiry. Otherwise it finds or creates a root holder, or a child holder under
 * the issuer's holder, which is found by the authority key id. The Jdbi comes from PKIDMContext,
 * so it must be set before importing.
 */
package org.obleria.pkidm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.util.encoders.Base64;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.CertificateDAO;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dto.CertificateDTO;
import org.obleria.pkidb.dto.HolderDTO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class defines the methods to convert X509 certificates and import them
 * into the PKIDB
 *
 */
public class X509CertificateStore {

	static final Logger logger = LoggerFactory.getLogger(X509CertificateStore.class);

	/**
	 * Treats a certificate as root only by comparing issuer and subject names; no signature is
	 * checked.
	 */
	public static boolean isRootCertificate(X509Certificate certificate) {
		return (certificate.getIssuerX500Principal().equals(certificate.getSubjectX500Principal()));
	}

	/**
	 * get the Subject Key Identifier (SKID) of the certificate
	 *
	 * @return the binary Subject Key Identifier
	 */
	public static byte[] getSubjectKeyId(X509Certificate certificate) {
		byte[] skid = null;

		// getExtensionValue returns the extension wrapped in a DER OCTET STRING, so it is
		// unwrapped before parsing; without the extension the result stays null.
		byte[] ext = certificate.getExtensionValue(Extension.subjectKeyIdentifier.getId());
		if (ext != null) {
			byte[] octets = DEROctetString.getInstance(ext).getOctets();
			SubjectKeyIdentifier skis = SubjectKeyIdentifier.getInstance(octets);
			skid = skis.getKeyIdentifier();
		}

		return skid;
	}

	/**
	 * get the Authority Key Identifier (AKID) of the certificate
	 *
	 * @return the binary Authority Key Identifier
	 */
	public static byte[] getAuthorityKeyIdentifier(X509Certificate certificate) {
		byte[] akid = null;

		byte[] ext = certificate.getExtensionValue(Extension.authorityKeyIdentifier.getId());
		if (ext != null) {
			byte[] octets = DEROctetString.getInstance(ext).getOctets();
			AuthorityKeyIdentifier akis = AuthorityKeyIdentifier.getInstance(octets);
			// Can also be null when the extension is present but carries no keyIdentifier field.
			akid = akis.getKeyIdentifier();
		}

		return akid;
	}

	public static CertificateDTO toCertificateDTO(X509Certificate cert, byte[] skid, long holderId, long srId)
			throws CertificateEncodingException {
		CertificateDTO certDTO = new CertificateDTO();
		certDTO.setBytes(cert.getEncoded());
		certDTO.setKeyId(skid);
		certDTO.setHolderId(holderId);
		// Expiry is stored as milliseconds since the epoch, which importCertificate compares to
		// choose the newest certificate.
		certDTO.setExpiry(cert.getNotAfter().getTime());
		// Root certificates get linkDir 1 and all others get 0, using the name-only root test
		// above.
		if (isRootCertificate(cert)) {
			certDTO.setLinkDir(1);
		} else {
			certDTO.setLinkDir(0);
		}
		// The serial is stored as a decimal string, not as raw bytes.
		certDTO.setSerial(cert.getSerialNumber().toString());
		certDTO.setServiceRequestId(srId);
		return certDTO;
	}

	public static X509Certificate toX509Certificate(byte[] base64) throws CertificateException {

		// The input is base64 text given as bytes; the decoded bytes are then parsed as a
		// certificate.
		final byte[] decodedBytes = Base64.decode(base64);

		final CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		return (X509Certificate) certFactory
				.generateCertificate(new ByteArrayInputStream(decodedBytes));
	}

	public static X509Certificate toX509Certificate(String pem) throws CertificateException, IOException {
		// Only the first PEM object is read, and it must be a certificate, or the cast fails.
		final PEMParser parser = new PEMParser(new StringReader(pem));
		final JcaX509CertificateConverter x509Converter = new JcaX509CertificateConverter();
		return x509Converter.getCertificate((X509CertificateHolder) parser.readObject());
	}

	public static CertificateDTO importCertificate(X509Certificate cert, Long subjectId,
			boolean updateCurrentCertificate, long srId) throws CertificateException {

		Jdbi jdbi = PKIDMContext.getJDBI();
		Long holderId = null;
		boolean isRenewed = false;

		CertificateDTO c;
		CertificateDTO currentCert = null;
		CertificateDTO certDTO = null;

		try (final Handle handle = jdbi.open()) {

			final CertificateDAO certDAO = handle.attach(CertificateDAO.class);

			byte[] akid = getAuthorityKeyIdentifier(cert);
			byte[] skid = getSubjectKeyId(cert);

			// Certificates sharing this subject key id belong to the same key, so the first match
			// gives the holder.
			List<CertificateDTO> certs = certDAO.getCertificateByKeyId(skid);

			if (!certs.isEmpty()) {
				holderId = certs.get(0).getHolderId();
				certDTO = toCertificateDTO(cert, skid, holderId, srId);

				// Finds the stored certificate with the latest expiry, but returns at once if the
				// same encoded bytes are already stored.
				for (final Iterator<CertificateDTO> iterator = certs.iterator(); iterator.hasNext();) {
					c = iterator.next();
					if (currentCert == null || (c.getExpiry() > currentCert.getExpiry())) {
						currentCert = c;
					}
					if (Arrays.equals(certDTO.getBytes(), c.getBytes())) {
						logger.debug("Certificate does already exists");
						return c;
					}
				}
				// Example: stored expiries 100 and 200; an expiry of 300 is imported as a renewal,
				// while an expiry of 150 returns the stored one with 200 and inserts nothing.
				if (certDTO.getExpiry() > currentCert.getExpiry()) {
					isRenewed = true;
				} else {
					logger.debug("The certificate " + certDTO + " is outdated by " + currentCert);
					return currentCert;
				}
			} else {

				final HolderDAO holderDAO = handle.attach(HolderDAO.class);

				// If subject DN is more than 100 chars, we need to extract only 100 chars.
				String subjectDN = cert.getSubjectX500Principal().getName();
				if (subjectDN.length() > 100) {
					subjectDN = subjectDN.substring(0, 100);
				}

				if (isRootCertificate(cert)) {
					// Get the holder for this root CA
					holderId = holderDAO.getRootHolderId(2, subjectDN);
					// Both lookup and creation use certificate type 2; the new root holder has no
					// parent.
					if (holderId == null) {
						final HolderDTO holder = new HolderDTO();
						holder.setName(subjectDN);
						holder.setCertificateType(2);
						if (subjectId != null) {
							holder.setSubjectId(subjectId);
						}
						holderId = holderDAO.insert(holder);
					}
				} else {

					// The issuer must already be imported, because its holder is found by matching
					// this certificate's authority key id against stored subject key ids.
					List<CertificateDTO> issuerCerts = certDAO.getCertificateByKeyId(akid);

					if (issuerCerts.isEmpty()) {
						throw new CertificateException("Invalid certificate path for " + cert);
					}

					long parentId = issuerCerts.get(0).getHolderId();
					if (subjectId != null) {
						try {
							// With a subjectId, the holder is looked up by parent and subject, and
							// any lookup failure becomes a CertificateException.
							holderId = holderDAO.getHolderId(2, parentId, subjectId);
						} catch (Exception e) {
							// failed to resolve the holderId for the provided subjectId.
							throw new CertificateException(e);
						}
					} else {
						// Without a subjectId, the holder is matched by parent and the possibly
						// truncated subject DN.
						holderId = holderDAO.getHolderId(2, parentId, subjectDN);
					}

					// No matching holder exists yet, so a child holder is created under the
					// issuer's holder.
					if (holderId == null) {
						final HolderDTO holder = new HolderDTO();
						holder.setName(subjectDN);
						holder.setCertificateType(2);
						holder.setParentId(parentId);
						if (subjectId != null) {
							holder.setSubjectId(subjectId);
						}
						holderId = holderDAO.insert(holder);
					}

				}

				certDTO = toCertificateDTO(cert, skid, holderId, srId);

			}

			// Reached only for a new key or a renewal, because every other case has already
			// returned.
			if (isRenewed || certs.isEmpty()) {
				logger.info("Import certificate " + certDTO);
				certDAO.create(certDTO);
				// Optionally marks the stored certificate as its holder's current one, using the
				// id that certDTO holds after create.
				if (updateCurrentCertificate) {
					final HolderDAO holderDAO = handle.attach(HolderDAO.class);
					holderDAO.updateCurrentCertificate(certDTO.getId(), holderId);
				}
			}

		}

		// Returns the built DTO for an insert; the loops above return the stored DTO instead.
		return certDTO;

	}

}
