/*
 * Drives the EST endpoints over plain HTTP. start seeds and starts PKIServiceStandIn, keeps its
 * client certificate as the bootstrap header, then loads and starts the EST server; stop shuts
 * them down in reverse order. The client certificate travels in the X-TLS-Client-Certificate
 * header as one-line PEM, request bodies as MIME base64, and answers are read as base64 CMS signed
 * data. Helpers build key pairs, CSRs and certificates whose authority key identifier names a
 * chosen CA, to test which client certificates the server accepts.
 */
package org.obleria.server.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.jdbi.v3.core.Handle;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obleria.est.server.jetty.Launcher;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.est.JoinESTServerServiceRequest;

import pkiservice.PKIServiceStandIn;

/**
 * The EST jobs over HTTP, against the EST server and the PKI service stand-in on the test database.
 */
class ESTServerTest {
	/**
	 * Every request path is appended to this EST base address.
	 */
	static final String BASE = "http://127.0.0.1:18080/.well-known/est";
	static final HttpClient client = HttpClient.newHttpClient();
	static PKIServiceStandIn standIn;
	static BaseServer launcher;
	static String bootstrapCert;

	@BeforeAll
	static void start() throws Exception {
		standIn = new PKIServiceStandIn(PKIServiceStandIn.loadConfig());
		standIn.seed();
		standIn.start();
		// The seeded client certificate, as header text, authenticates the initial enrollments.
		bootstrapCert = header(standIn.clientCertificate.getEncoded());
		launcher = new Launcher();
		launcher.loadConfig();
		launcher.initServer(null);
		launcher.server.start();
	}

	@AfterAll
	static void stop() throws Exception {
		launcher.server.stop();
		standIn.stop();
	}

	/**
	 * Puts spaces instead of line breaks around the Base64 so the PEM fits on one HTTP header
	 * line.
	 */
	static String header(byte[] cert) {
		return "-----BEGIN CERTIFICATE----- " + Base64.getEncoder().encodeToString(cert) + " -----END CERTIFICATE-----";
	}

	static KeyPair keyPair() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
		kpg.initialize(256);
		return kpg.generateKeyPair();
	}

	/**
	 * A PKCS#10 request with only a CN, signed by the pair's own private key with SHA256withECDSA.
	 */
	static byte[] csr(String cn, KeyPair kp) throws Exception {
		return new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=" + cn), kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())).getEncoded();
	}

	static HttpResponse<String> get(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(BASE + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> post(String path, String contentType, String cert, byte[] body) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(BASE + path)).header("Content-Type", contentType)
				.POST(HttpRequest.BodyPublishers.ofString(Base64.getMimeEncoder().encodeToString(body)));
		if (cert != null) {
			b.header("X-TLS-Client-Certificate", cert);
		}
		return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> enroll(String op, String cert, byte[] csr) throws Exception {
		return post(op, "application/pkcs10", cert, csr);
	}

	static List<X509CertificateHolder> certificates(HttpResponse<String> resp) throws Exception {
		// Status 200 is asserted with the body as message, then every certificate in the CMS
		// structure is returned, since getMatches(null) matches all.
		assertEquals(200, resp.statusCode(), resp.body());
		CMSSignedData sd = new CMSSignedData(Base64.getMimeDecoder().decode(resp.body()));
		return new ArrayList<>(sd.getCertificates().getMatches(null));
	}

	static X509CertificateHolder issued(HttpResponse<String> resp) throws Exception {
		List<X509CertificateHolder> certs = certificates(resp);
		// An enrollment answer must hold exactly the issued certificate.
		assertEquals(1, certs.size());
		return certs.get(0);
	}

	static void setAutoEnroll(boolean autoEnroll) {
		// Loads service request 1 as the EST server join request and commits the changed flag, so
		// the server reads the new setting.
		JoinESTServerServiceRequest join = PKIDMContext.getServiceRequestFactoryRegistry().getById(1L,
				JoinESTServerServiceRequest.class);
		join.getContent().autoEnroll = autoEnroll;
		join.commit(null);
	}

	/** A certificate whose authority key identifier names the given key id, signed with its own key. */
	static String certificateFrom(byte[] authorityKeyId) throws Exception {
		// Valid until one hour from now.
		return certificateFrom(authorityKeyId, null, System.currentTimeMillis() + 3600000);
	}

	/** The same, signed with the issuer key where one is given, and valid until notAfter. */
	static String certificateFrom(byte[] authorityKeyId, PrivateKey issuerKey, long notAfter) throws Exception {
		KeyPair kp = keyPair();
		// Valid for the two hours before notAfter; with notAfter one minute ago, as in the expired
		// case, the window has already closed.
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=Unknown CA"), BigInteger.TEN,
				new Date(notAfter - 7200000), new Date(notAfter), new X500Name("CN=intruder"), kp.getPublic());
		b.addExtension(Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(authorityKeyId));
		// Without an issuer key the certificate is self-signed, so its signature cannot verify
		// under the CA it names.
		PrivateKey signer = issuerKey != null ? issuerKey : kp.getPrivate();
		return header(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)).getEncoded());
	}

	/** The subject key identifier of the CA certificate with this subject, as cacerts returns it. */
	static byte[] caKeyId(String subject) throws Exception {
		// get() throws if cacerts returns no CA with this subject.
		X509CertificateHolder ca = certificates(get("/cacerts")).stream()
				.filter(c -> c.getSubject().toString().equals(subject)).findFirst().get();
		return SubjectKeyIdentifier.fromExtensions(ca.getExtensions()).getKeyIdentifier();
	}

	@Test
	void cacertsReturnsTheChainOfEachIssuer() throws Exception {
		// The unlabelled path and the labelled one must return the same two CA subjects; sorting
		// makes the order irrelevant.
		for (String path : new String[] { "/cacerts", "/" + PKIServiceStandIn.LABEL + "/cacerts" }) {
			List<String> subjects = new ArrayList<>();
			for (X509CertificateHolder cert : certificates(get(path))) {
				subjects.add(cert.getSubject().toString());
			}
			subjects.sort(null);
			assertEquals(List.of("CN=Stand-in Issuing CA", "CN=Stand-in Root CA"), subjects);
		}
	}

	@Test
	void simpleenrollIssuesACertificate() throws Exception {
		X509CertificateHolder cert = issued(enroll("/simpleenroll", bootstrapCert, csr("device-a", keyPair())));
		assertEquals("CN=device-a", cert.getSubject().toString());
		assertEquals("CN=Stand-in Issuing CA", cert.getIssuer().toString());
	}

	@Test
	void simpleenrollAnswersRetryAfterUntilIssued() throws Exception {
		byte[] csr = csr("device-b", keyPair());
		// With autoEnroll off the request is held: two identical enrollments both answer 202 with
		// Retry-After 60, and only one ServiceRequest row exists for CN=device-b; finally turns
		// autoEnroll back on.
		setAutoEnroll(false);
		try {
			for (int i = 0; i < 2; i++) {
				HttpResponse<String> resp = enroll("/" + PKIServiceStandIn.LABEL + "/simpleenroll", bootstrapCert, csr);
				assertEquals(202, resp.statusCode());
				assertEquals("60", resp.headers().firstValue("Retry-After").get());
			}
		} finally {
			setAutoEnroll(true);
		}
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			assertEquals(1, handle.createQuery("SELECT count(1) FROM ServiceRequest WHERE details = ?").bind(0, "CN=device-b")
					.mapTo(Integer.class).one());
		}
	}

	@Test
	void simplereenrollIssuesANewCertificate() throws Exception {
		X509CertificateHolder first = issued(enroll("/simpleenroll", bootstrapCert, csr("device-c", keyPair())));
		// The renewal authenticates with the first issued certificate and must get a new serial
		// for the same subject.
		X509CertificateHolder renewed = issued(enroll("/simplereenroll", header(first.getEncoded()), csr("device-c", keyPair())));
		assertEquals("CN=device-c", renewed.getSubject().toString());
		assertNotEquals(first.getSerialNumber(), renewed.getSerialNumber());
	}

	@Test
	void simplereenrollWithTheSameRequestIsNoDuplicate() throws Exception {
		KeyPair kp = keyPair();
		byte[] csr = csr("device-d", kp);
		X509CertificateHolder first = issued(enroll("/simpleenroll", bootstrapCert, csr));
		// Resending the same CSR still gives a new certificate with a new serial over the same
		// public key.
		X509CertificateHolder renewed = issued(enroll("/simplereenroll", header(first.getEncoded()), csr));
		assertNotEquals(first.getSerialNumber(), renewed.getSerialNumber());
		assertEquals(first.getSubjectPublicKeyInfo(), renewed.getSubjectPublicKeyInfo());
	}

	@Test
	void refusesWrongMethodUnknownPathAndContentType() throws Exception {
		// GET on an enrollment and POST on cacerts answer 403, an unknown label or operation 404,
		// and a text/plain body 415.
		assertEquals(403, get("/simpleenroll").statusCode());
		assertEquals(403, enroll("/cacerts", bootstrapCert, csr("x", keyPair())).statusCode());
		assertEquals(404, get("/nosuchlabel/cacerts").statusCode());
		assertEquals(404, get("/nosuchoperation").statusCode());
		assertEquals(415, post("/simpleenroll", "text/plain", bootstrapCert, csr("x", keyPair())).statusCode());
	}

	@Test
	void refusesMissingOrMalformedCertificateHeader() throws Exception {
		assertEquals(400, enroll("/simpleenroll", null, csr("x", keyPair())).statusCode());
		// substring(28) strips the 28 characters of "-----BEGIN CERTIFICATE----- ", leaving a
		// header without its start marker, which answers 400.
		assertEquals(400, enroll("/simpleenroll", bootstrapCert.substring(28), csr("x", keyPair())).statusCode());
	}

	@Test
	void refusesUntrustedOrRevokedCertificates() throws Exception {
		byte[] csr = csr("device-e", keyPair());
		// Refused with 401: an unknown authority key id, a self-signed certificate naming the
		// issuing CA, an expired certificate signed by the root key, and the bootstrap certificate
		// used for reenrollment.
		assertEquals(401, enroll("/simpleenroll", certificateFrom(new byte[] { 1, 2, 3 }), csr).statusCode());
		assertEquals(401, enroll("/simpleenroll", certificateFrom(caKeyId("CN=Stand-in Issuing CA")), csr).statusCode());
		String expired = certificateFrom(caKeyId("CN=Stand-in Root CA"), standIn.rootKey.getPrivate(), System.currentTimeMillis() - 60000);
		assertEquals(401, enroll("/simpleenroll", expired, csr).statusCode());
		assertEquals(401, enroll("/simplereenroll", bootstrapCert, csr).statusCode());

		X509CertificateHolder cert = issued(enroll("/simpleenroll", bootstrapCert, csr));
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			// After the issued certificate's row gets this status, reenrolling with that
			// certificate answers 401.
			handle.createUpdate("UPDATE Certificate SET status = 1 WHERE bytes = ?").bind(0, cert.getEncoded()).execute();
		}
		assertEquals(401, enroll("/simplereenroll", header(cert.getEncoded()), csr("device-e", keyPair())).statusCode());
	}
}
