/*
 * Builds the domain-model context and then walks main through a series of scenarios. They are a
 * software CVC CA chain, token import with online and offline flags, HSM signers certified by a
 * CA, and issuance through an action and through CVCIssuer. Then come a CA whose keys are on a
 * token, key domain membership, and key escrow from token C to token B, ending with deleting B's
 * key domain. Every static helper reads PKIDMContext, so setUp must run first, and each helper
 * that touches the database opens and closes its own JDBI handle. Requests are generated with
 * ServiceRequestGeneratorBase, then reloaded by id through the factory registry and driven by
 * action name through run(). Action results and option lists are printed as JSON through Jackson.
 */
package org.obleria.example;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.eac.cvc.CertificateHolderAuthorizationTemplate;
import de.cardcontact.opencard.eac.cvc.CertificateHolderReference;
import de.cardcontact.opencard.eac.cvc.CertificationAuthorityReference;
import de.cardcontact.opencard.service.isocard.CHVCardServiceWithControl.PasswordStatus;
import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMECPrivateKeySpec;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMKey;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMParameterSpec;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.cardcontact.tlv.HexString;
import de.cardcontact.tlv.ObjectIdentifier;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import opencard.core.service.SmartCard;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkicard.escrow.XKEKKeyDomain;
import org.obleria.pkicard.escrow.receive.GenerateExchangeKeyAction;
import org.obleria.pkicard.escrow.receive.ReceiveKeyFromEscrowAction;
import org.obleria.pkicard.escrow.receive.ReceiveKeyFromEscrowContent;
import org.obleria.pkicard.escrow.receive.ReceiveKeyFromEscrowSharedServiceRequest;
import org.obleria.pkicard.escrow.send.EnumerateKeysAction;
import org.obleria.pkicard.escrow.send.SendKeyToEscrowContent;
import org.obleria.pkicard.escrow.send.SendKeyToEscrowSharedServiceRequest;
import org.obleria.pkicard.kdm.CreateKeyDomainAction;
import org.obleria.pkicard.kdm.DeleteKeyDomainAction;
import org.obleria.pkicard.kdm.IssueKeyDomainMembership;
import org.obleria.pkicard.kdm.IssueKeyDomainMembershipContent;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.KeyEscrowDAO;
import org.obleria.pkidb.dao.SignerDAO;
import org.obleria.pkidb.dao.SubjectDAO;
import org.obleria.pkidb.dao.TokenDAO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.KeyEscrowDTO;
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
import org.obleria.pkidm.holder.escrow.KeyEscrow;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.persistence.DAOFactoryDatabase;
import org.obleria.pkidm.servicerequest.ServiceRequest;
import org.obleria.pkidm.servicerequest.ServiceRequestBase;
import org.obleria.pkidm.servicerequest.ServiceRequestContent;
import org.obleria.pkidm.servicerequest.ServiceRequestFactoryBase;
import org.obleria.pkidm.servicerequest.ServiceRequestGeneratorBase;
import org.obleria.pkidm.servicerequest.ServiceRequestStateContent;
import org.obleria.pkidm.signer.HSMSigner;
import org.obleria.pkihsmsrv.HSMService;

/**
 * Runs the jobs of the PKI domain model on card verifiable certificates and SmartCard-HSM tokens
 * against MariaDB, doing the host's part: it sets up PKIDMContext (JDBI, the registries, an
 * HSMService with stand-in tokens and the token importer) and prints what each job returns. It
 * recreates the tables of the database named by -Dpkidb.properties=FILE.
 */
public class PKIDMExample {

	/**
	 * Object identifier passed as the last argument of the CVCCAPolicy that policy() builds.
	 */
	static final ObjectIdentifier TA_ECDSA_SHA_256 = new ObjectIdentifier("0.4.0.127.0.7.2.2.2.2.3");

	/**
	 * Object identifier of the authorization template built in policy(); the role byte given to
	 * policy() is the template's only data byte.
	 */
	static final ObjectIdentifier ROLE_EAC = new ObjectIdentifier("0.4.0.127.0.7.3.1.2.1");

	/**
	 * The curve of every EC key made here: the software CA requests, the HSM CA request and the
	 * token keys made by key().
	 */
	public static final ECGenParameterSpec CURVE = new ECGenParameterSpec("brainpoolP256r1");

	/**
	 * Holder paths are slash-separated, and DVCA is CVCA plus one segment, so the subordinate CA
	 * sits directly below the root; softwareCA and hsmSigner append further segments to DVCA.
	 */
	public static final String CVCA = "/UTCVCA", DVCA = CVCA + "/UTDVCA";

	/**
	 * The service request that the example's actions work on.
	 */
	public static class ExampleServiceRequest extends ServiceRequestBase {
		/**
		 * Process name under which request(String) generates the example's own requests.
		 */
		public static final String PROCESS = "Example";

		public ExampleServiceRequest(ServiceRequestDTO dto) {
			super(dto);
		}

		@Override
		public ExampleContent getContent() {
			// Reads the stored content as an ExampleContent, the type request(String) stores.
			return getContentView(ExampleContent.class);
		}
	}

	public static class ExampleContent implements ServiceRequestContent {
		/**
		 * Free text only; request(String) fills it with a label such as "Create signer UTGS".
		 */
		public String description;
	}

	/**
	 * Creates a signer key on a token for a holder below the issuer, as the portal's subclass does.
	 */
	public static class CreateSigner extends CreateCVCSignerAction<ServiceRequest> {

		/**
		 * Fills the base action's fields. existingKey must spell a KeyHandling constant exactly,
		 * or valueOf throws IllegalArgumentException; every caller here passes "FAIL".
		 */
		public CreateSigner(ServiceRequest sr, String tokenPath, Long issuerId, String holderName, String existingKey) {
			super(sr);
			this.tokenPath = tokenPath;
			this.issuerId = issuerId;
			this.holderName = holderName;
			this.existingKey = KeyHandling.valueOf(existingKey);
		}

		@Override
		public String getKey() {
			// Key reported for this action subclass.
			return "action.example.createsigner";
		}
	}

	/**
	 * Issues a certificate with the HSM signer of the issuer and stores it with the holder.
	 */
	public static class IssueCertificate extends IssueCVCertificateAction<ServiceRequest> {

		/**
		 * issuer signs, holder receives the certificate, and request is the certificate request
		 * read from the token by keyRequest().
		 */
		public IssueCertificate(ServiceRequest sr, CVCertificateHolder issuer, CVCertificateHolder holder, CardVerifiableCertificate request) {
			super(sr);
			this.issuer = issuer;
			this.holder = holder;
			this.request = request;
		}

		@Override
		protected ServiceRequestStateContent postProcess(CardVerifiableCertificate cert) {
			// Records the issued certificate with the holder, tagged with this request's id; main
			// reloads the holder afterwards to read it back.
			holder.storeCertificate(cert, true, serviceRequest.getId());
			return null;
		}
	}

	/**
	 * A CVCIssuer on the signer of the issuer's current certificate.
	 */
	public static class Issuer extends CVCIssuer {

		public Issuer(CVCertificateHolder issuer, CVCertificateHolder holder) {
			// The signer row is found through the key identifier of the issuer's current
			// certificate, so the issuer needs a certificate and a matching signer row, as
			// hsmSigner leaves it.
			super(signer(issuer));
			// Role byte 0x00, the same one softwareCA gives its terminal.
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
		// Registers BouncyCastle globally, so JCA lookups that name no provider can still find it.
		Security.addProvider(new BouncyCastleProvider());
		Jdbi jdbi = JdbiFactory.getInstance();
		Util.recreateTables(jdbi);
		// Every later helper takes its JDBI from PKIDMContext, so this must come before any DAO
		// use.
		PKIDMContext.setJDBI(jdbi);
		X509ServiceRequests.addServiceRequestFactories(jdbi);
		X509Subjects.addSubjectFactories(jdbi);
		// Factories for the four request classes that this example generates and later reloads by
		// id through getById and run().
		for (Class<? extends ServiceRequest> clazz : List.of(ExampleServiceRequest.class, IssueKeyDomainMembership.class,
				SendKeyToEscrowSharedServiceRequest.class, ReceiveKeyFromEscrowSharedServiceRequest.class)) {
			PKIDMContext.getServiceRequestFactoryRegistry().addServiceRequestFactory(new ServiceRequestFactoryBase(clazz));
		}
		// The token importer types the holders of the device issuers.
		for (String type : new String[] { "SRCA", "DICA" }) {
			PKIDMContext.getHolderFactoryRegistry().addHolderFactory(new HolderFactoryBase(CVCertificateHolder.class, type));
		}
		HSMService hsm = new HSMService();
		// The importer receives the attach and detach events of the service; main reads the token
		// row after each to see the online flag change.
		hsm.addEventListener(new HSMServiceImporter(LocalDateTime.now().toString()));
		PKIDMContext.setHSMService(hsm);
		return hsm;
	}

	/**
	 * A stand-in token, logged in and in a secure session, not yet attached.
	 */
	public static SmartCardHSMProvider token(String name) throws Exception {
		// The name becomes the card service id, which serves as the token path in the database
		// rows.
		SmartCardHSMCardService service = new SmartCardHSMCardService(name);
		service.setPasswordStatus(PasswordStatus.VERIFIED);
		service.setSecureAuthenticatedSession(true);
		SmartCardHSMProvider provider = new SmartCardHSMProvider(name, false);
		provider.setSmartCardHSMCardService(service);
		return provider;
	}

	/**
	 * Callers pass role 0xC0 for the two self-signed roots, 0x80 for the subordinate CA and the
	 * HSM signer, and 0x00 for terminals.
	 */
	public static CVCCAPolicy policy(int role) {
		return new CVCCAPolicy(365, new CertificateHolderAuthorizationTemplate(ROLE_EAC, new byte[] { (byte) role }), true, null,
				TA_ECDSA_SHA_256);
	}

	/**
	 * Wraps the description in ExampleContent; main and hsmSigner use the resulting request's id
	 * to tie actions and certificates together.
	 */
	public static ServiceRequest request(String description) {
		ExampleContent content = new ExampleContent();
		content.description = description;
		return request(ExampleServiceRequest.PROCESS, content);
	}

	public static ServiceRequest request(String process, ServiceRequestContent content) {
		// An anonymous subclass with no overrides, used only to set content and generate.
		ServiceRequestGeneratorBase gen = new ServiceRequestGeneratorBase(process, null) {
		};
		gen.setContent(content);
		// The generated request carries an id, which run() and getById use to reload it through
		// the registered factory.
		return gen.generate();
	}

	/**
	 * Loads the request and runs the action named in the JSON action, as the portal does.
	 */
	public static JSONActionResult run(Long srId, String actionName) {
		// Only the action name is set, and getActionFor picks the request's action by that name.
		JSONAction action = new JSONAction();
		action.action = actionName;
		// Reloads the request by id and executes the matching action; main prints the returned
		// result as JSON.
		return PKIDMContext.getServiceRequestFactoryRegistry().getById(srId, ServiceRequest.class).getActionFor(action).execute();
	}

	/**
	 * Requests the membership of the token in the key domain of the group member's parent, the
	 * group signer, which signs the token path as membership.
	 */
	public static ServiceRequest keyDomainRequest(SmartCardHSMProvider token, CVCertificateHolder groupMember) throws Exception {
		// groupMember's parent must have an HSM signer; in main this is UTGS on token A, the
		// parent of the terminal holder.
		HSMSigner groupSigner = groupMember.getParent().getSigner();
		PrivateKey key = (PrivateKey) groupSigner.getKey();
		// Uses the group signer's own provider, so the signature is made on the token that holds
		// the key.
		Signature signature = Signature.getInstance("SHA256withECDSA", groupSigner.getProvider());
		signature.initSign(key);
		// The signed data is the token path in the platform default charset, and the same path
		// goes into tokenPath.
		signature.update(token.getSmartCardHSMCardService().getId().getBytes());
		IssueKeyDomainMembershipContent content = new IssueKeyDomainMembershipContent();
		content.tokenPath = token.getSmartCardHSMCardService().getId();
		// Hex-encoded so the signature fits the JSON content.
		content.keyDomainMembership = HexString.hexifyByteArray(signature.sign());
		content.groupMemberId = groupMember.getId();
		return request(IssueKeyDomainMembership.PROCESS, content);
	}

	/**
	 * The key escrow of the sending token: its export key in the key domain, stored as KeyEscrow
	 * holder below the token's device with a signer in the key domain.
	 */
	public static XKEKKeyDomain keyEscrow(SmartCardHSMProvider sender, byte[] kdUID, String name) throws Exception {
		// Binds the sending token to key domain kdUID. The export key is generated first, and the
		// end certificate of its ephemeral chain is what gets stored below.
		XKEKKeyDomain export = new XKEKKeyDomain(sender, kdUID);
		export.generateExportKey(name);
		CardVerifiableCertificate cert = export.getEphemeralChain().getCertificate();
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			HolderDTO dto = new HolderDTO();
			// The parent is the holder at the token path, so that path must already resolve to a
			// holder; main attaches token C before calling this.
			dto.setParentId(holder(sender.getSmartCardHSMCardService().getId()).getId());
			dto.setCertificateType(1);
			dto.setName(name);
			// The created row, with its generated id, becomes a KeyEscrow holder.
			KeyEscrow escrow = new KeyEscrow(handle.attach(HolderDAO.class).create(dto));
			escrow.storeCertificate(cert, true, null);
			// Links the escrow holder to the certificate's key identifier and to kdUID;
			// sendToEscrow later reaches this signer through getKeyEscrowHolder().getSigner().
			handle.attach(SignerDAO.class).create(new SignerDTO(null, escrow.getId(), name, cert.getSubjectPublicKeyIdentifier(), kdUID, null, null));
		}
		return export;
	}

	/**
	 * The sending token wraps its keys for the exchange key of the receive request, stores them in
	 * escrow and lists them in the request.
	 */
	public static void sendToEscrow(XKEKKeyDomain export, Long receiveId, String... aliases) throws Exception {
		ReceiveKeyFromEscrowSharedServiceRequest sr = PKIDMContext.getServiceRequestFactoryRegistry().getById(receiveId,
				ReceiveKeyFromEscrowSharedServiceRequest.class);
		// Derives the wrapping key from the exchange chain that GenerateExchangeKeyAction stored,
		// so that action must already have run on this receive request; wrapKey below depends on
		// it.
		export.deriveXKEKWith(sr.getExchangeChain());
		ReceiveKeyFromEscrowContent content = sr.getContent();
		// Both lists are replaced, not appended, so a second call drops earlier entries; index i
		// in keysToImport and in keyblobs refers to the same key.
		content.keysToImport = new ArrayList<>();
		content.keyblobs = new ArrayList<>();
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			// Every escrow row created below goes under the signer of the request's key escrow
			// holder.
			Long signerId = sr.getKeyEscrowHolder().getSigner().getId();
			for (String alias : aliases) {
				SmartCardHSMKey key = export.getKey(alias);
				KeyEscrowDTO dto = new KeyEscrowDTO();
				dto.setSignerId(signerId);
				dto.setKeyId(key.getKeyId());
				dto.setName(alias);
				// The wrapped blob is stored in the row and also copied into the content as hex.
				dto.setKeyblob(export.wrapKey(key));
				// The id of the created row is what the receive action is given to import.
				content.keysToImport.add(handle.attach(KeyEscrowDAO.class).create(dto).getId());
				content.keyblobs.add(HexString.hexifyByteArray(dto.getKeyblob()));
			}
		}
		// Commits the new content; GenerateExchangeKeyAction also passes null on success and an
		// error state on failure.
		sr.commit(null);
	}

	/**
	 * An EC key on the token in the key domain, with the permitted algorithms and use counter
	 * (null and -1 for none).
	 */
	public static void key(SmartCardHSMProvider token, String label, byte[] kdUID, byte[] algorithms, int useCounter) throws Exception {
		// The spec starts with no key domain. The loop sets one only for a created domain whose
		// UID equals kdUID; if several match, the last one wins.
		SmartCardHSMECPrivateKeySpec spec = new SmartCardHSMECPrivateKeySpec(CURVE);
		for (KeyDomain kd : token.getSmartCardHSMCardService().getKeyDomains()) {
			if (kd.isCreated() && Arrays.equals(kd.getKeyDomainUID(), kdUID)) {
				spec.setKeyDomain(kd);
			}
		}
		// null leaves the algorithm list unset; main passes a one-byte list only for UTKEY2.
		if (algorithms != null) {
			spec.setAlgorithmList(algorithms);
		}
		// Any negative value sets no use counter; main passes 5 for UTKEY3 and -1 elsewhere, while
		// 0 would set a counter of zero.
		if (useCounter >= 0) {
			spec.setKeyUseCounter(useCounter);
		}
		// Naming the token as provider makes the key pair on the token under the given label.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", token);
		// A null SecureRandom is passed, so none is supplied by the caller.
		kpg.initialize(new SmartCardHSMParameterSpec(label, spec), null);
		kpg.generateKeyPair();
	}

	public static CVCertificateHolder holder(String path) throws Exception {
		// A new store resolves the path on each call, so the result reflects the database at that
		// moment; callers call holder() again after changes, as hsmSigner and main do.
		return new CVCertificateHolder(new CVCertificateStore(new DAOFactoryDatabase()).getHolder(path));
	}

	static SignerDTO signer(CVCertificateHolder holder) {
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			// Looks up the signer by holder id and by the key identifier of the holder's current
			// certificate, so the holder must have a current certificate.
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
			List<SignerDTO> signers = handle.attach(SignerDAO.class).getSignerByHolderId(holder.getId());
			// Treats the last signer in the DAO's list as the newest; an empty list makes get(-1)
			// throw IndexOutOfBoundsException.
			keyId = signers.get(signers.size() - 1).getKeyId();
		}
		KeyStore ks = KeyStore.getInstance("SmartCardHSMKeyStore", token);
		// load(null) reads the token's entries without an input stream or password.
		ks.load(null);
		// Maps the key id to the token alias and casts the certificate stored under that alias to
		// a CVC.
		return (CardVerifiableCertificate) ks.getCertificate(token.getSmartCardHSMCardService().getAliasForKeyId(keyId));
	}

	public static TokenDTO tokenRow(String path) {
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			// main reads this row's online flag after each attach and detach.
			return handle.attach(TokenDAO.class).getToken(path);
		}
	}

	/**
	 * CVC CA in software: a self-signed root, a subordinate CA and a terminal below it, whose path
	 * is returned.
	 */
	public static String softwareCA(CVCertificateStore store) throws Exception {
		// One BouncyCastle-backed crypto provider serves both the root and the subordinate CA, so
		// their keys live in software.
		CryptoProvider bc = new BCCryptoProvider(new BouncyCastleProvider());
		CVCCA cvca = new CVCCA(store, CVCA, bc);
		// The root's request names UTCVCA00000 as authority reference and is self-signed with role
		// 0xC0.
		cvca.issueSelfSignedCertificate(cvca.generateRequest(new CertificationAuthorityReference("UTCVCA00000"), CURVE), policy(0xC0), null);
		CVCCA dvca = new CVCCA(store, DVCA, bc);
		// The subordinate CA's request also names UTCVCA00000 and is certified by the root with
		// role 0x80.
		cvca.issueCertificate(dvca.generateRequest(new CertificationAuthorityReference("UTCVCA00000"), CURVE), policy(0x80), null);
		// Next holder reference with prefix UTTERM below the DVCA; its holder part becomes the
		// terminal's last path segment.
		CertificateHolderReference chr = dvca.getNextCHR(0, "UTTERM");
		String path = DVCA + "/" + chr.getHolder();
		// The store makes the terminal key with a fresh BouncyCastle provider, and the request
		// names UTDVCA00000 as its authority.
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
		// Each signer gets its own example request, whose id tags the certificate issued below.
		ServiceRequest sr = request("Create signer " + holderName);
		// Prints the action's JSON result; "FAIL" is the KeyHandling name passed for the
		// existingKey parameter.
		System.out.println("CreateCVCSignerAction: " + json(
				new CreateSigner(sr, token.getSmartCardHSMCardService().getId(), holder(issuerPath).getId(), holderName, "FAIL").execute()));
		// The holder path below the issuer, for example /UTCVCA/UTDVCA/UTGS for the call in main.
		String path = issuerPath + "/" + holderName;
		// A software CVCCA at the issuer path certifies the request of the newest signer key on
		// the token, with role 0x80.
		new CVCCA(new CVCertificateStore(new DAOFactoryDatabase()), issuerPath, new BCCryptoProvider(new BouncyCastleProvider()))
				.issueCertificate(keyRequest(token, holder(path)), policy(0x80), sr.getId());
		CVCertificateHolder holder = holder(path);
		// The fix is applied to this instance and the holder is then loaded again, so the caller
		// gets the stored state.
		holder.checkAndFixKeyIdentifier();
		return holder(path);
	}

	static String json(Object o) throws Exception {
		// A new ObjectMapper per call serializes action results and option lists for printing.
		return new ObjectMapper().writeValueAsString(o);
	}

	public static void main(String[] args) throws Exception {
		// setUp comes first because everything below reads PKIDMContext.
		HSMService hsm = setUp();
		CVCertificateStore store = new CVCertificateStore(new DAOFactoryDatabase());

		String terminal = softwareCA(store);
		CVCCA terminalCA = new CVCCA(store, terminal, new BCCryptoProvider(new BouncyCastleProvider()));
		System.out.println("CVCCA chain of " + terminal + ": " + terminalCA.getCertificateChain());
		// A null crypto provider is passed, and only getNextCHR is called on this instance.
		System.out.println("CVCCA next CHR: " + new CVCCA(store, DVCA, null).getNextCHR(0, "UTTERM"));

		SmartCardHSMProvider tokenA = token("UTTA01");
		String pathA = tokenA.getSmartCardHSMCardService().getId();
		// Attaching imports token A. The detach and second attach below flip its online flag,
		// which is printed each time.
		hsm.attach(tokenA);
		System.out.println("Token imported: " + tokenRow(pathA));
		hsm.detach(tokenA);
		System.out.println("Token detached: online=" + tokenRow(pathA).getOnline());
		hsm.attach(tokenA);
		System.out.println("Token attached again: online=" + tokenRow(pathA).getOnline());

		// UTGS is an HSM signer on token A below the software DVCA. It issues the terminal
		// certificate, signs the key domain requests, and its key identifier becomes the key
		// domain UID.
		CVCertificateHolder groupSigner = hsmSigner(tokenA, DVCA, "UTGS");
		System.out.println("Signer " + groupSigner.getPath() + ": " + groupSigner.getCurrentCertificate() + ", status "
				+ groupSigner.getSigner().getStatus());

		// One request is shared by both CreateSigner runs and the issuance below.
		ServiceRequest sr = request("Issue terminal certificate");
		// Creates holder UTTM below UTGS with a signer key on token A; its certificate is issued
		// next.
		new CreateSigner(sr, pathA, groupSigner.getId(), "UTTM", "FAIL").execute();
		CVCertificateHolder terminalHolder = holder(groupSigner.getPath() + "/UTTM");
		// Issues through the action, with UTGS's signer key signing on the token.
		System.out.println("IssueCVCertificateAction: "
				+ json(new IssueCertificate(sr, groupSigner, terminalHolder, keyRequest(tokenA, terminalHolder)).execute()));
		// Reloaded so the stored certificate is visible; its authority reference selects the
		// issuing certificate.
		CVCertificateHolder issued = holder(terminalHolder.getPath());
		System.out.println("Chain of " + issued.getPath() + ": " + issued.getCertificateChain() + ", issuing certificate "
				+ issued.getIssuingCertificate(issued.getCurrentCertificate().getCertificationAuthorityReference()));
		// Runs CreateSigner for UTTM again, so keyRequest below reads the newest signer row of
		// that holder.
		new CreateSigner(sr, pathA, groupSigner.getId(), "UTTM", "FAIL").execute();
		// Signs with UTGS's current signer under role 0x00.
		Issuer issuer = new Issuer(groupSigner, terminalHolder);
		System.out.println("CVCIssuer status " + issuer.getStatus() + ": " + issuer.issueCertificate(keyRequest(tokenA, terminalHolder)));

		// A root CA at /UTHSMCA whose crypto operations go through token A.
		CVCCA hsmCA = new CVCCA(store, "/UTHSMCA", new HSMCryptoProvider(tokenA));
		// An unlabelled key spec on the example curve.
		SmartCardHSMParameterSpec spec = new SmartCardHSMParameterSpec(null, new SmartCardHSMECPrivateKeySpec(CURVE));
		CardVerifiableCertificate hsmRequest = hsmCA.generateRequest(new CertificationAuthorityReference("UTHSMCA00000"), spec);
		// Self-signed with role 0xC0 and printed.
		System.out.println("HSMCryptoProvider CA: " + hsmCA.issueSelfSignedCertificate(hsmRequest, policy(0xC0), null));

		SmartCardHSMProvider tokenB = token("UTTB01");
		Long subjectId;
		// Token B's row and owning subject are created before attaching it, and subjectId then
		// selects the key domains shown by KeyDomainSelectField.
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
		// The options are printed before any key domain exists, to compare with the listing after
		// creation.
		System.out.println("KeyDomainSelectField: " + json(new KeyDomainSelectField("kd", "Key domain", true, subjectId).options));

		// Key domains: token B joins the key domain of the group signer, and so does token C, which
		// sends keys to escrow for token B.
		SmartCardHSMProvider tokenC = token("UTTC01");
		hsm.attach(tokenC);
		// Both membership requests are signed by UTGS, the parent of terminalHolder.
		ServiceRequest joinB = keyDomainRequest(tokenB, terminalHolder);
		System.out.println("Create key domain on B: " + json(run(joinB.getId(), CreateKeyDomainAction.ACTION)));
		System.out.println("Create key domain on C: " + json(run(keyDomainRequest(tokenC, terminalHolder).getId(), CreateKeyDomainAction.ACTION)));
		// The key domain UID is the key identifier of UTGS's current certificate; keyEscrow, key()
		// and the delete request all use it.
		byte[] kdUID = groupSigner.getCurrentCertificate().getSubjectPublicKeyIdentifier();
		System.out.println("Key domains of B: " + json(new KeyDomainSelectField("kd", "Key domain", true, subjectId).options));

		// Key escrow: C's export key is the escrow; keys of C go through it to B.
		XKEKKeyDomain export = keyEscrow(tokenC, kdUID, "UTESC");
		// UTKEY1 to UTKEY3 go into the domain, with no restriction, a one-byte algorithm list and
		// a use counter of 5 respectively; UTKEY4 is made with a null kdUID.
		key(tokenC, "UTKEY1", kdUID, null, -1);
		key(tokenC, "UTKEY2", kdUID, new byte[] { (byte) 0x92 }, -1);
		key(tokenC, "UTKEY3", kdUID, null, 5);
		key(tokenC, "UTKEY4", null, null, -1);
		SendKeyToEscrowContent send = new SendKeyToEscrowContent();
		send.tokenPath = tokenC.getSmartCardHSMCardService().getId();
		// keyEscrow created this holder at the token path plus /UTESC.
		send.keyEscrowHolderId = holder(send.tokenPath + "/UTESC").getId();
		ServiceRequest sendRequest = request(SendKeyToEscrowSharedServiceRequest.PROCESS, send);
		// Runs the enumeration, then reloads the request to print the aliases stored in its
		// content.
		System.out.println("Enumerate keys on C: " + json(run(sendRequest.getId(), EnumerateKeysAction.ACTION)) + " "
				+ PKIDMContext.getServiceRequestFactoryRegistry().getById(sendRequest.getId(), SendKeyToEscrowSharedServiceRequest.class).getContent().aliases);

		ReceiveKeyFromEscrowContent receive = new ReceiveKeyFromEscrowContent();
		receive.tokenPath = tokenB.getSmartCardHSMCardService().getId();
		// The receive request points at the same escrow holder as the send request.
		receive.keyEscrowHolderId = send.keyEscrowHolderId;
		Long receiveId = request(ReceiveKeyFromEscrowSharedServiceRequest.PROCESS, receive).getId();
		// Must come before sendToEscrow, which derives its wrapping key from the exchange chain
		// this stores.
		System.out.println("Generate exchange key on B: " + json(run(receiveId, GenerateExchangeKeyAction.ACTION)));
		// Only UTKEY1 and UTKEY2 are escrowed.
		sendToEscrow(export, receiveId, "UTKEY1", "UTKEY2");
		// Imports the stored blobs on token B and prints B's aliases afterwards.
		System.out.println("Receive keys on B: " + json(run(receiveId, ReceiveKeyFromEscrowAction.ACTION)) + ", aliases of B: "
				+ tokenB.getSmartCardHSMCardService().getAliases());

		// The card-session path: the same enumeration on token C presented as a card, after a new key.
		key(tokenC, "UTKEY5", kdUID, null, -1);
		// Built directly rather than through run(), so execute(SmartCard) can be called with token
		// C's card service wrapped as a card.
		EnumerateKeysAction enumerate = new EnumerateKeysAction(
				PKIDMContext.getServiceRequestFactoryRegistry().getById(sendRequest.getId(), SendKeyToEscrowSharedServiceRequest.class));
		enumerate.execute(new SmartCard(tokenC.getSmartCardHSMCardService()));
		// Reloads the send request to read the aliases the card run stored.
		System.out.println("Enumerate keys on C presented as card: "
				+ PKIDMContext.getServiceRequestFactoryRegistry().getById(sendRequest.getId(), SendKeyToEscrowSharedServiceRequest.class).getContent().aliases);

		// Deletion reuses the membership content type, with only tokenPath and the hex key domain
		// UID set.
		IssueKeyDomainMembershipContent delete = new IssueKeyDomainMembershipContent();
		delete.tokenPath = tokenB.getSmartCardHSMCardService().getId();
		delete.keyDomainUID = HexString.hexifyByteArray(kdUID);
		// Runs DeleteKeyDomainAction on a new request and prints B's aliases afterwards.
		System.out.println("Delete key domain on B: " + json(run(request(IssueKeyDomainMembership.PROCESS, delete).getId(), DeleteKeyDomainAction.ACTION))
				+ ", aliases of B: " + tokenB.getSmartCardHSMCardService().getAliases());
	}
}
