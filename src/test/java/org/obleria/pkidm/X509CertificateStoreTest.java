/*
 * Imports X.509 certificates built here through X509CertificateStore and checks the holder tree
 * and certificate rows it stores. The certificates are built with BouncyCastle from EC keys and
 * carry subject and authority key identifiers. All tests share one database and one service
 * request made in schema, so each test uses subject names of its own.
 */
package org.obleria.pkidm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.ServiceRequestDAO;
import org.obleria.pkidb.dto.CertificateDTO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidb.jdbi.JdbiFactory;
import org.obleria.pkidb.jdbi.Util;

class X509CertificateStoreTest {
	/**
	 * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000. The long literal makes the last
	 * multiplication long, and so the product of days * DAY in cert.
	 */
	static final long DAY = 24 * 3600 * 1000L;
	static Jdbi jdbi;
	static long srId;

	@BeforeAll
	static void schema() throws Exception {
		jdbi = JdbiFactory.getInstance();
		// PKIDMContext gets the same Jdbi whose tables are recreated next.
		PKIDMContext.setJDBI(jdbi);
		Util.recreateTables(jdbi);
		try (Handle handle = jdbi.open()) {
			ServiceRequestDTO sr = new ServiceRequestDTO();
			sr.setProcess("Import");
			// Every import in this class is made under this one request id.
			srId = handle.attach(ServiceRequestDAO.class).create(sr).getId();
		}
	}

	static KeyPair keyPair() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
		kpg.initialize(256);
		return kpg.generateKeyPair();
	}

	static X509Certificate cert(String subject, KeyPair key, String issuer, KeyPair issuerKey, long days) throws Exception {
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		// The serial number comes from System.nanoTime. Validity runs from now to now plus the
		// given number of days.
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(System.nanoTime()),
				new Date(), new Date(System.currentTimeMillis() + days * DAY), new X500Name(subject), key.getPublic());
		// The subject key identifier comes from the certificate's own key and the authority key
		// identifier from the issuer's key. A certificate with equal subject and issuer names and
		// one key for both is therefore self-signed.
		b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key.getPublic()));
		b.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(issuerKey.getPublic()));
		return new JcaX509CertificateConverter()
				.getCertificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey.getPrivate())));
	}

	static HolderDTO holder(Long id) {
		try (Handle handle = jdbi.open()) {
			return handle.attach(HolderDAO.class).getHolder(id);
		}
	}

	@Test
	void importsARootAndItsChainButNoOrphan() throws Exception {
		KeyPair rootKey = keyPair(), subKey = keyPair();
		CertificateDTO root = X509CertificateStore.importCertificate(cert("CN=Root A", rootKey, "CN=Root A", rootKey, 30), null, true, srId);
		CertificateDTO sub = X509CertificateStore.importCertificate(cert("CN=Sub A", subKey, "CN=Root A", rootKey, 20), null, true, srId);
		// getLinkDir is 1 for the root, whose holder has no parent, and 0 for the sub, whose
		// holder's parent is the root's holder. Each holder points to the certificate just
		// imported.
		assertEquals(1, root.getLinkDir());
		assertNull(holder(root.getHolderId()).getParentId());
		assertEquals(root.getId(), holder(root.getHolderId()).getCertId());
		assertEquals(0, sub.getLinkDir());
		assertEquals(root.getHolderId(), holder(sub.getHolderId()).getParentId());
		assertEquals(sub.getId(), holder(sub.getHolderId()).getCertId());

		KeyPair unknown = keyPair();
		// This certificate's issuer key was never imported, so no parent is found and the import
		// throws CertificateException.
		assertThrows(CertificateException.class, () -> X509CertificateStore.importCertificate(
				cert("CN=Orphan", keyPair(), "CN=Unknown", unknown, 20), null, true, srId));
	}

	@Test
	void returnsTheStoredCertificateForTheSameOrAnOutdatedOne() throws Exception {
		KeyPair key = keyPair();
		X509Certificate cert = cert("CN=Root B", key, "CN=Root B", key, 30);
		CertificateDTO first = X509CertificateStore.importCertificate(cert, null, true, srId);
		// Importing the same certificate again returns the stored row.
		assertEquals(first.getId(), X509CertificateStore.importCertificate(cert, null, true, srId).getId());
		// A certificate with the same subject and key but 10 days of validity instead of 30 also
		// returns the first, 30-day certificate.
		CertificateDTO outdated = X509CertificateStore.importCertificate(cert("CN=Root B", key, "CN=Root B", key, 10), null, true, srId);
		assertEquals(first.getId(), outdated.getId());
	}

	@Test
	void storesARenewalUnderTheSameHolder() throws Exception {
		KeyPair key = keyPair();
		CertificateDTO first = X509CertificateStore.importCertificate(cert("CN=Root C", key, "CN=Root C", key, 10), null, true, srId);
		// With ten days first and thirty second, the longer certificate is stored as a new row
		// under the first one's holder, which now points to it.
		CertificateDTO renewed = X509CertificateStore.importCertificate(cert("CN=Root C", key, "CN=Root C", key, 30), null, true, srId);
		assertEquals(first.getHolderId(), renewed.getHolderId());
		assertEquals(renewed.getId(), holder(first.getHolderId()).getCertId());
		// Ids are consecutive because nothing else is stored between the two imports.
		assertEquals(first.getId() + 1, renewed.getId());
	}
}
