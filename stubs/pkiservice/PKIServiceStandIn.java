/*
 * Stand-in for the PKI service, a host program that the EST server pings at
 * service.pkiaasurl + "/se/ping/sr/{id}". It is not the real service: it recreates the schema,
 * seeds what the EST server reads (a trust center, the EST server, a two-level X.509 CA and the
 * join request between them), writes a client certificate and key for a first enrollment, and
 * answers each ping with 200, issuing the certificate of an auto-enrolled EST request.
 */
package pkiservice;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.bc.BcX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.sqlobject.SqlObjectPlugin;
import org.obleria.pkidb.dao.CertificateDAO;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.RoleDAO;
import org.obleria.pkidb.dao.ServiceRequestDAO;
import org.obleria.pkidb.dao.SubjectDAO;
import org.obleria.pkidb.dto.CertificateDTO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.RoleDTO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidb.dto.SubjectDTO;
import org.obleria.pkidb.jdbi.Util;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.X509CertificateStore;
import org.obleria.pkidm.X509ServiceRequests;
import org.obleria.pkidm.X509Subjects;
import org.obleria.pkidm.est.ESTServer;
import org.obleria.pkidm.est.ESTServerContent;
import org.obleria.pkidm.est.ESTServiceRequest;
import org.obleria.pkidm.est.ESTServiceRequestContent;
import org.obleria.pkidm.est.JoinESTServerServiceRequest;
import org.obleria.pkidm.est.JoinESTServerServiceRequestContent;
import org.obleria.pkidm.servicerequest.ServiceRequestGeneratorBase;
import org.obleria.pkidm.subject.TrustCenter;
import org.obleria.pkidm.subject.TrustCenterContent;

/**
 * Seeding has to come before start or process: seed stores the trust center id, the issuing CA
 * key, certificate and holder id in fields that process reads, and it stops with an exception when
 * the EST server's new id differs from service.id. The constructor must run first, because it
 * registers the Bouncy Castle provider and hands the Jdbi instance to PKIDMContext, which the
 * service request generator and certificate store then use. Each ping takes the last path segment
 * as a service request id and calls the synchronized process, so concurrent pings are handled one
 * at a time. A failing process is only printed, and the reply is still 200.
 */
public class PKIServiceStandIn {

	/** The label of the seeded trust center, usable as /.well-known/est/{label}/... */
	public static final String LABEL = "demo";

	private final Properties config;
	private final Jdbi jdbi;
	private final SecureRandom random = new SecureRandom();
	private HttpServer http;

	private Long trustCenterId;
	private KeyPair issuingKey;
	private X509Certificate issuingCert;
	private Long issuingHolderId;

	/** The key of the trusted root CA. */
	public KeyPair rootKey;

	/** The client certificate and key for a first enrollment, issued by the trusted CA. */
	public X509Certificate clientCertificate;
	public PrivateKey clientKey;

	public PKIServiceStandIn(Properties config) {
		this.config = config;
		Security.addProvider(new BouncyCastleProvider());
		jdbi = Jdbi.create(config.getProperty("database.url"), config.getProperty("database.user"),
				config.getProperty("database.password"));
		jdbi.installPlugin(new SqlObjectPlugin());
		PKIDMContext.setJDBI(jdbi);
		X509ServiceRequests.addServiceRequestFactories(jdbi);
		X509Subjects.addSubjectFactories(jdbi);
	}

	/**
	 * Reads etc/server.conf from USERDIR or the working directory, as the EST server does.
	 */
	public static Properties loadConfig() throws Exception {
		String userDir = System.getenv("USERDIR");
		if (userDir == null) {
			userDir = System.getProperty("user.dir");
		}
		Properties config = new Properties();
		try (InputStream in = new FileInputStream(userDir + "/etc/server.conf")) {
			config.load(in);
		}
		return config;
	}

	/**
	 * Recreates the schema and seeds the trust center, the EST server, the CA and the join request.
	 */
	public void seed() throws Exception {
		Util.recreateTables(jdbi);
		ObjectMapper om = new ObjectMapper();
		Long estServerId;
		try (Handle handle = jdbi.open()) {
			RoleDAO roles = handle.attach(RoleDAO.class);
			TrustCenterContent tc = new TrustCenterContent();
			tc.caRoleId = roles.insert(role("CA Officer")).intValue();
			tc.raRoleId = roles.insert(role("RA Officer")).intValue();
			tc.managerRoleId = roles.insert(role("Manager")).intValue();

			SubjectDAO subjects = handle.attach(SubjectDAO.class);
			trustCenterId = subjects.create(subject(TrustCenter.TYPE, LABEL, om.writeValueAsString(tc))).getId();
			ESTServerContent est = new ESTServerContent();
			est.trustCenter = trustCenterId.intValue();
			estServerId = subjects.create(subject(ESTServer.TYPE, "est", om.writeValueAsString(est))).getId();
		}
		if (!estServerId.equals(Long.valueOf(config.getProperty("service.id")))) {
			throw new IllegalStateException("EST server got id " + estServerId + ", service.id says " + config.getProperty("service.id"));
		}

		ServiceRequestGeneratorBase gen = new ServiceRequestGeneratorBase(JoinESTServerServiceRequest.PROCESS, trustCenterId) {
		};
		gen.dto().setRecipientId(estServerId);
		gen.setContent(new JoinESTServerServiceRequestContent());
		JoinESTServerServiceRequest join = (JoinESTServerServiceRequest) gen.generate();

		rootKey = generateKeyPair();
		X509Certificate rootCert = certificate("CN=Stand-in Root CA", rootKey, "CN=Stand-in Root CA", rootKey, true);
		issuingKey = generateKeyPair();
		issuingCert = certificate("CN=Stand-in Issuing CA", issuingKey, "CN=Stand-in Root CA", rootKey, true);
		CertificateDTO root = X509CertificateStore.importCertificate(rootCert, trustCenterId, true, join.getId());
		issuingHolderId = X509CertificateStore.importCertificate(issuingCert, trustCenterId, true, join.getId()).getHolderId();

		JoinESTServerServiceRequestContent content = new JoinESTServerServiceRequestContent();
		content.issuer = Arrays.asList(issuingHolderId);
		content.trustedCA = Arrays.asList(root.getId());
		content.autoEnroll = true;
		content.retryAfter = 60;
		join.setContent(content);
		join.setStatusInfo("Joined");
		join.commit(trustCenterId, null);

		KeyPair client = generateKeyPair();
		clientCertificate = certificate("CN=first-enrollment-client", client, "CN=Stand-in Root CA", rootKey, false);
		clientKey = client.getPrivate();
	}

	private static RoleDTO role(String name) {
		RoleDTO role = new RoleDTO();
		role.setName(name);
		return role;
	}

	private static SubjectDTO subject(String type, String name, String content) {
		SubjectDTO subject = new SubjectDTO();
		subject.setType(type);
		subject.setName(name);
		subject.setContent(content);
		return subject;
	}

	private static KeyPair generateKeyPair() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "BC");
		kpg.initialize(256);
		return kpg.generateKeyPair();
	}

	private X509Certificate certificate(String subject, KeyPair subjectKey, String issuer, KeyPair issuerKey, boolean ca)
			throws Exception {
		return certificate(new X500Name(subject), SubjectPublicKeyInfo.getInstance(subjectKey.getPublic().getEncoded()),
				new X500Name(issuer), issuerKey, ca);
	}

	/**
	 * Issues a certificate valid for a year, with subject and authority key identifiers.
	 */
	private X509Certificate certificate(X500Name subject, SubjectPublicKeyInfo spki, X500Name issuer, KeyPair issuerKey,
			boolean ca) throws Exception {
		BcX509ExtensionUtils utils = new BcX509ExtensionUtils();
		Date now = new Date();
		X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuer, new BigInteger(64, random),
				new Date(now.getTime() - 60000), new Date(now.getTime() + 365L * 24 * 3600 * 1000), subject, spki);
		builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(spki));
		builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(
				SubjectPublicKeyInfo.getInstance(issuerKey.getPublic().getEncoded())));
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey.getPrivate())));
	}

	/**
	 * Issues the certificate of an auto-enrolled EST request that has none yet, stores it under a
	 * holder below the issuing CA and marks the request issued (lifecycle 7).
	 */
	public synchronized void process(Long srId) throws Exception {
		ServiceRequestDTO dto;
		try (Handle handle = jdbi.open()) {
			dto = handle.attach(ServiceRequestDAO.class).getServiceRequest(srId);
		}
		if (dto == null || !ESTServiceRequest.PROCESS.equals(dto.getProcess())) {
			return;
		}
		ESTServiceRequest sr = (ESTServiceRequest) PKIDMContext.getServiceRequestFactoryRegistry().getByDTO(dto);
		ESTServiceRequestContent content = sr.getContent();
		if (!Boolean.TRUE.equals(content.autoEnroll) || (content.certIdList != null && content.certIdList.length > 0)) {
			return;
		}
		PKCS10CertificationRequest csr = new PKCS10CertificationRequest(content.creq.asByteArray());
		X509Certificate cert = certificate(csr.getSubject(), csr.getSubjectPublicKeyInfo(),
				X500Name.getInstance(issuingCert.getSubjectX500Principal().getEncoded()), issuingKey, false);

		CertificateDTO certDTO;
		try (Handle handle = jdbi.open()) {
			HolderDAO holders = handle.attach(HolderDAO.class);
			Long holderId = holders.getHolderId(2, issuingHolderId, content.commonName);
			if (holderId == null) {
				HolderDTO holder = new HolderDTO();
				holder.setCertificateType(2);
				holder.setParentId(issuingHolderId);
				holder.setName(content.commonName);
				holder.setSubjectId(sr.getOriginatorId());
				holderId = holders.create(holder).getId();
			}
			certDTO = X509CertificateStore.toCertificateDTO(cert, X509CertificateStore.getSubjectKeyId(cert), holderId, srId);
			// The EST server looks certificates up by their serial in upper case hex of even length.
			String serial = cert.getSerialNumber().toString(16).toUpperCase();
			certDTO.setSerial(serial.length() % 2 == 1 ? "0" + serial : serial);
			handle.attach(CertificateDAO.class).create(certDTO);
			holders.updateCurrentCertificate(certDTO.getId(), holderId);
		}
		content.certIdList = new int[] { certDTO.getId().intValue() };
		sr.setContent(content);
		sr.setStatusInfo("Certificate issued");
		sr.setLifeCycle(7);
		sr.commit(trustCenterId, null);
	}

	/**
	 * Listens at the address of service.pkiaasurl and answers every ping with 200.
	 */
	public void start() throws Exception {
		URL url = new URL(config.getProperty("service.pkiaasurl"));
		http = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		http.createContext(url.getPath() + "/se/ping/sr/", this::ping);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	private void ping(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath();
			process(Long.valueOf(path.substring(path.lastIndexOf('/') + 1)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			exchange.sendResponseHeaders(200, -1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		exchange.close();
	}

	/**
	 * Seeds the database, writes client.pem and client.key for a first enrollment into the
	 * directory given as argument (default target/standin) and serves the pings.
	 */
	public static void main(String[] args) throws Exception {
		PKIServiceStandIn service = new PKIServiceStandIn(loadConfig());
		service.seed();
		File dir = new File(args.length > 0 ? args[0] : "target/standin");
		dir.mkdirs();
		try (JcaPEMWriter pem = new JcaPEMWriter(new FileWriter(new File(dir, "client.pem")))) {
			pem.writeObject(service.clientCertificate);
		}
		try (JcaPEMWriter pem = new JcaPEMWriter(new FileWriter(new File(dir, "client.key")))) {
			pem.writeObject(service.clientKey);
		}
		service.start();
		System.out.println("PKI service stand-in ready at " + service.config.getProperty("service.pkiaasurl")
				+ "; client certificate and key for a first enrollment in " + dir);
	}
}
