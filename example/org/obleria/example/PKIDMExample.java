package org.obleria.example;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.eac.cvc.CertificateHolderAuthorizationTemplate;
import de.cardcontact.opencard.eac.cvc.CertificateHolderReference;
import de.cardcontact.opencard.eac.cvc.CertificationAuthorityReference;
import de.cardcontact.opencard.service.isocard.CHVCardServiceWithControl.PasswordStatus;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMECPrivateKeySpec;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMParameterSpec;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.cardcontact.tlv.ObjectIdentifier;

import java.security.KeyStore;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.time.LocalDateTime;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.SignerDAO;
import org.obleria.pkidb.dao.SubjectDAO;
import org.obleria.pkidb.dao.TokenDAO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidb.dto.SubjectDTO;
import org.obleria.pkidb.dto.TokenDTO;
import org.obleria.pkidb.jdbi.JdbiFactory;
import org.obleria.pkidb.jdbi.Util;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.X509ServiceRequests;
import org.obleria.pkidm.X509Subjects;
import org.obleria.pkidm.cvc.BCCryptoProvider;
import org.obleria.pkidm.cvc.CVCCAPolicy;
import org.obleria.pkidm.cvc.CVCIssuer;
import org.obleria.pkidm.cvc.CryptoProvider;
import org.obleria.pkidm.cvc.HSMCryptoProvider;
import org.obleria.pkidm.cvc.action.CreateCVCSignerAction;
import org.obleria.pkidm.cvc.action.IssueCVCertificateAction;
import org.obleria.pkidm.cvc.importer.HSMServiceImporter;
import org.obleria.pkidm.cvc.path.CVCCA;
import org.obleria.pkidm.cvc.path.CVCertificateStore;
import org.obleria.pkidm.form.KeyDomainSelectField;
import org.obleria.pkidm.holder.CVCertificateHolder;
import org.obleria.pkidm.holder.HolderFactoryBase;
import org.obleria.pkidm.persistence.DAOFactoryDatabase;
import org.obleria.pkidm.servicerequest.ServiceRequest;
import org.obleria.pkidm.servicerequest.ServiceRequestBase;
import org.obleria.pkidm.servicerequest.ServiceRequestContent;
import org.obleria.pkidm.servicerequest.ServiceRequestFactoryBase;
import org.obleria.pkidm.servicerequest.ServiceRequestGeneratorBase;
import org.obleria.pkidm.servicerequest.ServiceRequestStateContent;
import org.obleria.pkihsmsrv.HSMService;

/**
 * Runs the jobs of the PKI domain model on card verifiable certificates and SmartCard-HSM tokens
 * against MariaDB, doing the host's part: it sets up PKIDMContext (JDBI, the registries, an
 * HSMService with stand-in tokens and the token importer) and prints what each job returns. It
 * recreates the tables of the database named by -Dpkidb.properties=FILE.
 */
public class PKIDMExample {

	static final ObjectIdentifier TA_ECDSA_SHA_256 = new ObjectIdentifier("0.4.0.127.0.7.2.2.2.2.3");

	static final ObjectIdentifier ROLE_EAC = new ObjectIdentifier("0.4.0.127.0.7.3.1.2.1");

	public static final ECGenParameterSpec CURVE = new ECGenParameterSpec("brainpoolP256r1");

	public static final String CVCA = "/UTCVCA", DVCA = CVCA + "/UTDVCA";

	/**
	 * The service request that the example's actions work on.
	 */
	public static class ExampleServiceRequest extends ServiceRequestBase {
		public static final String PROCESS = "Example";

		public ExampleServiceRequest(ServiceRequestDTO dto) {
			super(dto);
		}

		@Override
		public ExampleContent getContent() {
			return getContentView(ExampleContent.class);
		}
	}

	public static class ExampleContent implements ServiceRequestContent {
		public String description;
	}

	/**
	 * Creates a signer key on a token for a holder below the issuer, as the portal's subclass does.
	 */
	public static class CreateSigner extends CreateCVCSignerAction<ServiceRequest> {

		public CreateSigner(ServiceRequest sr, String tokenPath, Long issuerId, String holderName, String existingKey) {
			super(sr);
			this.tokenPath = tokenPath;
			this.issuerId = issuerId;
			this.holderName = holderName;
			this.existingKey = KeyHandling.valueOf(existingKey);
		}

		@Override
		public String getKey() {
			return "action.example.createsigner";
		}
	}

	/**
	 * Issues a certificate with the HSM signer of the issuer and stores it with the holder.
	 */
	public static class IssueCertificate extends IssueCVCertificateAction<ServiceRequest> {

		public IssueCertificate(ServiceRequest sr, CVCertificateHolder issuer, CVCertificateHolder holder, CardVerifiableCertificate request) {
			super(sr);
			this.issuer = issuer;
			this.holder = holder;
			this.request = request;
		}

		@Override
		protected ServiceRequestStateContent postProcess(CardVerifiableCertificate cert) {
			holder.storeCertificate(cert, true, serviceRequest.getId());
			return null;
		}
	}

	/**
	 * A CVCIssuer on the signer of the issuer's current certificate.
	 */
	public static class Issuer extends CVCIssuer {

		public Issuer(CVCertificateHolder issuer, CVCertificateHolder holder) {
			super(signer(issuer));
			this.policy = policy(0x00);
			this.cert = issuer.getCurrentCertificate();
			this.holder = holder;
		}
	}

	/**
	 * The host's part: JDBI on a fresh schema, the registries and the HSM service with the token
	 * importer.
	 */
	public static HSMService setUp() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		Jdbi jdbi = JdbiFactory.getInstance();
		Util.recreateTables(jdbi);
		PKIDMContext.setJDBI(jdbi);
		X509ServiceRequests.addServiceRequestFactories(jdbi);
		X509Subjects.addSubjectFactories(jdbi);
		PKIDMContext.getServiceRequestFactoryRegistry().addServiceRequestFactory(new ServiceRequestFactoryBase(ExampleServiceRequest.class));
		// The token importer types the holders of the device issuers.
		for (String type : new String[] { "SRCA", "DICA" }) {
			PKIDMContext.getHolderFactoryRegistry().addHolderFactory(new HolderFactoryBase(CVCertificateHolder.class, type));
		}
		HSMService hsm = new HSMService();
		hsm.addEventListener(new HSMServiceImporter(LocalDateTime.now().toString()));
		PKIDMContext.setHSMService(hsm);
		return hsm;
	}

	/**
	 * A stand-in token, logged in and in a secure session, not yet attached.
	 */
	public static SmartCardHSMProvider token(String name) throws Exception {
		SmartCardHSMCardService service = new SmartCardHSMCardService(name);
		service.setPasswordStatus(PasswordStatus.VERIFIED);
		service.setSecureAuthenticatedSession(true);
		SmartCardHSMProvider provider = new SmartCardHSMProvider(name, false);
		provider.setSmartCardHSMCardService(service);
		return provider;
	}

	public static CVCCAPolicy policy(int role) {
		return new CVCCAPolicy(365, new CertificateHolderAuthorizationTemplate(ROLE_EAC, new byte[] { (byte) role }), true, null,
				TA_ECDSA_SHA_256);
	}

	public static ServiceRequest request(String description) {
		ServiceRequestGeneratorBase gen = new ServiceRequestGeneratorBase(ExampleServiceRequest.PROCESS, null) {
		};
		ExampleContent content = new ExampleContent();
		content.description = description;
		gen.setContent(content);
		return gen.generate();
	}

	public static CVCertificateHolder holder(String path) throws Exception {
		return new CVCertificateHolder(new CVCertificateStore(new DAOFactoryDatabase()).getHolder(path));
	}

	static SignerDTO signer(CVCertificateHolder holder) {
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			return handle.attach(SignerDAO.class).getSignerByHolderAndKeyId(holder.getId(),
					holder.getCurrentCertificate().getSubjectPublicKeyIdentifier());
		}
	}

	/**
	 * The request of the holder's newest signer key, as the token holds it.
	 */
	public static CardVerifiableCertificate keyRequest(SmartCardHSMProvider token, CVCertificateHolder holder) throws Exception {
		byte[] keyId;
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			java.util.List<SignerDTO> signers = handle.attach(SignerDAO.class).getSignerByHolderId(holder.getId());
			keyId = signers.get(signers.size() - 1).getKeyId();
		}
		KeyStore ks = KeyStore.getInstance("SmartCardHSMKeyStore", token);
		ks.load(null);
		return (CardVerifiableCertificate) ks.getCertificate(token.getSmartCardHSMCardService().getAliasForKeyId(keyId));
	}

	public static TokenDTO tokenRow(String path) {
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			return handle.attach(TokenDAO.class).getToken(path);
		}
	}

	/**
	 * CVC CA in software: a self-signed root, a subordinate CA and a terminal below it, whose path
	 * is returned.
	 */
	public static String softwareCA(CVCertificateStore store) throws Exception {
		CryptoProvider bc = new BCCryptoProvider(new BouncyCastleProvider());
		CVCCA cvca = new CVCCA(store, CVCA, bc);
		cvca.issueSelfSignedCertificate(cvca.generateRequest(new CertificationAuthorityReference("UTCVCA00000"), CURVE), policy(0xC0), null);
		CVCCA dvca = new CVCCA(store, DVCA, bc);
		cvca.issueCertificate(dvca.generateRequest(new CertificationAuthorityReference("UTCVCA00000"), CURVE), policy(0x80), null);
		CertificateHolderReference chr = dvca.getNextCHR(0, "UTTERM");
		String path = DVCA + "/" + chr.getHolder();
		CardVerifiableCertificate request = store.generateRequest(new BouncyCastleProvider(), CURVE, path,
				new CertificationAuthorityReference("UTDVCA00000"), chr);
		dvca.issueCertificate(request, policy(0x00), null);
		return path;
	}

	/**
	 * An HSM signer: the signer key is made on the token by the action, the CA certifies the key's
	 * request and the key identifier of the stored certificate is repaired to match the signer.
	 */
	public static CVCertificateHolder hsmSigner(SmartCardHSMProvider token, String issuerPath, String holderName) throws Exception {
		ServiceRequest sr = request("Create signer " + holderName);
		System.out.println("CreateCVCSignerAction: " + json(
				new CreateSigner(sr, token.getSmartCardHSMCardService().getId(), holder(issuerPath).getId(), holderName, "FAIL").execute()));
		String path = issuerPath + "/" + holderName;
		new CVCCA(new CVCertificateStore(new DAOFactoryDatabase()), issuerPath, new BCCryptoProvider(new BouncyCastleProvider()))
				.issueCertificate(keyRequest(token, holder(path)), policy(0x80), sr.getId());
		CVCertificateHolder holder = holder(path);
		holder.checkAndFixKeyIdentifier();
		return holder(path);
	}

	static String json(Object o) throws Exception {
		return new ObjectMapper().writeValueAsString(o);
	}

	public static void main(String[] args) throws Exception {
		HSMService hsm = setUp();
		CVCertificateStore store = new CVCertificateStore(new DAOFactoryDatabase());

		String terminal = softwareCA(store);
		CVCCA terminalCA = new CVCCA(store, terminal, new BCCryptoProvider(new BouncyCastleProvider()));
		System.out.println("CVCCA chain of " + terminal + ": " + terminalCA.getCertificateChain());
		System.out.println("CVCCA next CHR: " + new CVCCA(store, DVCA, null).getNextCHR(0, "UTTERM"));

		SmartCardHSMProvider tokenA = token("UTTA01");
		String pathA = tokenA.getSmartCardHSMCardService().getId();
		hsm.attach(tokenA);
		System.out.println("Token imported: " + tokenRow(pathA));
		hsm.detach(tokenA);
		System.out.println("Token detached: online=" + tokenRow(pathA).getOnline());
		hsm.attach(tokenA);
		System.out.println("Token attached again: online=" + tokenRow(pathA).getOnline());

		CVCertificateHolder groupSigner = hsmSigner(tokenA, DVCA, "UTGS");
		System.out.println("Signer " + groupSigner.getPath() + ": " + groupSigner.getCurrentCertificate() + ", status "
				+ groupSigner.getSigner().getStatus());

		ServiceRequest sr = request("Issue terminal certificate");
		new CreateSigner(sr, pathA, groupSigner.getId(), "UTTM", "FAIL").execute();
		CVCertificateHolder terminalHolder = holder(groupSigner.getPath() + "/UTTM");
		System.out.println("IssueCVCertificateAction: "
				+ json(new IssueCertificate(sr, groupSigner, terminalHolder, keyRequest(tokenA, terminalHolder)).execute()));
		System.out.println("Chain of " + terminalHolder.getPath() + ": " + holder(terminalHolder.getPath()).getCertificateChain());
		new CreateSigner(sr, pathA, groupSigner.getId(), "UTTM", "FAIL").execute();
		Issuer issuer = new Issuer(groupSigner, terminalHolder);
		System.out.println("CVCIssuer status " + issuer.getStatus() + ": " + issuer.issueCertificate(keyRequest(tokenA, terminalHolder)));

		CVCCA hsmCA = new CVCCA(store, "/UTHSMCA", new HSMCryptoProvider(tokenA));
		SmartCardHSMParameterSpec spec = new SmartCardHSMParameterSpec(null, new SmartCardHSMECPrivateKeySpec(CURVE));
		CardVerifiableCertificate hsmRequest = hsmCA.generateRequest(new CertificationAuthorityReference("UTHSMCA00000"), spec);
		System.out.println("HSMCryptoProvider CA: " + hsmCA.issueSelfSignedCertificate(hsmRequest, policy(0xC0), null));

		SmartCardHSMProvider tokenB = token("UTTB01");
		Long subjectId;
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			SubjectDTO subject = new SubjectDTO();
			subject.setType("Person");
			subject.setName("Token owner");
			subjectId = handle.attach(SubjectDAO.class).create(subject).getId();
			TokenDTO token = new TokenDTO();
			token.setPath(tokenB.getSmartCardHSMCardService().getId());
			token.setSubjectId(subjectId);
			handle.attach(TokenDAO.class).create(token);
		}
		hsm.attach(tokenB);
		System.out.println("KeyDomainSelectField: " + json(new KeyDomainSelectField("kd", "Key domain", true, subjectId).options));
	}
}
