package org.obleria.pkidm.cvc.action;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.service.isocard.CHVCardServiceWithControl;
import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMECPrivateKeySpec;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMPrivateKey;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMPrivateKeySpec;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMParameterSpec;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.cardcontact.tlv.HexString;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import opencard.core.OpenCardException;
import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.SignerDAO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.action.ServiceRequestActionStates;
import org.obleria.pkidm.cvc.CVCTools;
import org.obleria.pkidm.holder.CVCertificateHolder;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequest;
import org.obleria.pkidm.servicerequest.ServiceRequestStateContent;
import org.obleria.pkidm.servicerequest.ServiceRequestStateError;
import org.obleria.pkihsmsrv.HSMService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base class for creating new CV key pairs and request for an certificate.
 *
 * The subclass needs to implement {@link #postProcess()} (which can just return null)
 * and optional also {@link #preFlightCheck()} when there are some preconditions that need
 * to be met. When using e.g. PACE ensure that the channel trusted by calling
 * {@link #preFlightCheck()}.
 */
public abstract class CreateCVCSignerAction<T extends ServiceRequest> implements ServiceRequestAction {

	private final Logger logger = LoggerFactory.getLogger(CreateCVCSignerAction.class);

	protected T serviceRequest;

	/** The path in the device manager to the HSM */
	protected String tokenPath;

	/** The unique id of the HSM key domain */
	protected String keyDomainUID;

	/** The smart card provider used to create the key pair */
	protected SmartCardHSMProvider provider;

	/** The resulting key store. */
	private KeyStore keyStore;

	/** The CHR of the certificate holder */
	private String chr;

	/** The new signers label */
	private String label;


	protected enum KeyHandling { FAIL, DELETE, USE, REUSE}

	/** Define the behavior when a key with CHR already exists on HSM */
	protected KeyHandling existingKey = KeyHandling.FAIL;


	protected Long issuerId;

	protected Long holderId;

	/** In case a new holder is created the name */
	protected String holderName;

	protected CVCertificateHolder holder;

	/**
	 * The serial no for this signer. Together with the holders name this
	 * constructs the holders reference CHR.
	 */
	private int signerNo;

	/** The data to store in database when the signer is created. */
	protected SignerDTO signerDTO;

	/**
	 * The certificate request read from the key store for the generated
	 * or reused key pair.
	 */
	protected CardVerifiableCertificate atreq;

	public CreateCVCSignerAction(T serviceRequest) {
		super();
		this.serviceRequest = serviceRequest;
	}

	@Override
	public ServiceRequest getServiceRequest() {
		return serviceRequest;
	}

	/**
	 * An optional pre flight check that may be overridden by different
	 * scenarios (e.g. PACE secure channel or basic HSM setup).
	 *
	 * @return returns true if the request action can be run, else false
	 */
	public boolean preFlightCheck() {
		return true;
	}


	public boolean isReady() {
		// Any failure counts as not ready. Because assertReady runs, the provider field is also
		// refreshed.
		try {
			assertReady();
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	/**
	 * Checks if we have an smart card provider and an authenticated connection to the HSM.
	 */
	protected void assertReady() {
		// The subclass precondition is checked before the HSM is touched.
		if (!preFlightCheck()) {
			throw new ServiceRequestActionException("Precondition for service request not fulfilled");
		}
		HSMService hsmService = PKIDMContext.getHSMService();
		// Sets the provider field as a side effect. generateSignerKeyPair and getKeySpec rely on
		// it.
		provider = hsmService.getProvider(tokenPath);
		if (provider == null) {
			throw new ServiceRequestActionException("Token " + tokenPath + " is not connected");
		}
		try {
			// The token must report the password as VERIFIED, otherwise key generation is refused.
			if (provider.getSmartCardHSMCardService().getPasswordStatus(null, 1) != CHVCardServiceWithControl.PasswordStatus.VERIFIED) {
				throw new ServiceRequestActionException("Token " + tokenPath + " is not authenticated");
			}
		} catch (CardServiceException | CardTerminalException ex) {
			logger.error("Device error", ex);
			throw new ServiceRequestActionException("Error while processing token " + tokenPath, ex);
		}
	}

	/**
	 * Add additional data to the newly created holder
	 *
	 * @param dto the holder data
	 */
	protected void amendNewHolder(HolderDTO dto) {
		// Empty default implementation
	}

	/**
	 * Modify an existing holder.
	 *
	 * @param dto the holder data
	 * @return true if the data was modified
	 */
	protected boolean amendExistingHolder(HolderDTO dto) {
		return false;
	}

	/**
	 * Creates a new holder in the database.
	 *
	 * @return The new holder with a new id
	 */
	private HolderDTO createHolder() {
		Jdbi jdbi = PKIDMContext.getJDBI();
		try (Handle handle = jdbi.open()) {
			HolderDAO dao = handle.attach(HolderDAO.class);
			HolderDTO dto = new HolderDTO();
			dto.setParentId(issuerId);
			// The same certificate type value 1 is used by the lookups in getHolder, so a created
			// holder can be found again by name.
			dto.setCertificateType(1);
			dto.setName(holderName);
			amendNewHolder(dto);
			return dao.create(dto);
		}
	}

	protected CVCertificateHolder getHolder() {
		// Cached after the first resolution. Later calls ignore any change to holderId or
		// holderName.
		if (holder != null) {
			return holder;
		}
		HolderDTO dto = null;
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			HolderDAO dao = handle.attach(HolderDAO.class);
			// A missing or non-positive holderId means the holder is looked up by name. A null
			// issuerId looks for a root holder of that name.
			if (holderId == null || holderId <= 0) { // First check if exists else create new
				if (issuerId == null) { // This is a request to repeat root key creation
					holderId = dao.getRootHolderId(1, holderName);
				} else {
					holderId = dao.getHolderId(1, issuerId, holderName);
				}
			}
			if (holderId != null && holderId > 0) {
				dto = dao.getHolder(holderId);
			}
		}
		// No existing holder was found, so a new one is created under issuerId.
		if (dto == null) {
			dto = createHolder();
		} else {
			// The three updates are written only when a subclass reports that it changed the
			// holder.
			if (amendExistingHolder(dto)) {
				try (Handle handle = PKIDMContext.getJDBI().open()) {
					HolderDAO dao = handle.attach(HolderDAO.class);
					dao.updateSubjectId(dto.getSubjectId(), dto.getId());
					dao.updateContent(dto.getContent(), dto.getId());
					dao.updateType(dto.getType(), dto.getId());
				}
			}
		}

		// holderId is replaced by the id of the holder actually used or created.
		holderId = dto.getId();

		holder = new CVCertificateHolder(dto);
		return holder;
	}

	/**
	 * Returns the domain parameter as an string of the curve name value for initialising
	 * the EC key generator.
	 *
	 * @return The domain parameter
	 */
	protected String getCurve() {
		throw new RuntimeException("Base class can not provide domain parameter");
	}

	/**
	 * Add additional modifications the the HSM key specification.
	 *
	 * @param spec the private key specification
	 */
	protected void amendKeySpecification(SmartCardHSMPrivateKeySpec spec) {
		// Empty default implementation
	}

	/**
	 * Calculate the label for the new entry based on the certificate holder and the signer no
	 *
	 * @return the label
	 */
	protected String getLabel() {
		// The label is computed once and cached. chr is assigned only here, as a side effect of
		// the first call.
		if (label != null) {
			return label;
		}
		String sequence = "" + getSignerNo();
		// Pads the signer number to five digits after the holder name. For example, holder "DECA"
		// with signer number 3 gives "DECA" + "0000" + "3" = "DECA00003". A number with more than
		// five digits makes substring throw StringIndexOutOfBoundsException.
		chr = holder.getName() + "00000".substring(sequence.length()) + sequence;
		label = chr;
		// Prefixes every ancestor name, so a holder under a two-level hierarchy gets a label such
		// as "ROOT/DECA/DECA00003". The chr field keeps only the last segment.
		for (CVCertificateHolder parent = holder.getParent(); parent != null; parent = parent.getParent()) {
			label = parent.getName() + "/" + label;
		}
		return label;
	}

	/**
	 * Returns a HSM parameter spec for creating the key pair.
	 * <ul>
	 * <li>The CHR of the certificate holder</li>
	 * <li>A KeyDomain object</li>
	 * <li>The domain parameter
	 * </ul>
	 *
	 * @return the hsm specific parameter
	 * @throws OpenCardException if parent certificate data can not be read
	 */

	protected SmartCardHSMParameterSpec getKeySpec() throws OpenCardException {
		// A holder with a parent gets a validated issuer chain, and the new key inherits the
		// issuer's domain parameters. A holder without a parent takes the curve from getCurve,
		// which the base class refuses to provide.
		CVCertificateHolder parent = holder.getParent();
		CardVerifiableCertificate issuerCert = null;

		if (parent != null) {
			LinkedList<CardVerifiableCertificate> caCerts = parent.getCertificateChain();
			try {
				CVCTools.validateChain(caCerts);
			} catch (GeneralSecurityException ex) {
				// Wrapped so the failure fits the OpenCardException declared by this method.
				throw new CardServiceException("Certificate chain did not validate.", ex);
			}
			// The first certificate in the chain is used as the issuer certificate.
			issuerCert = caCerts.getFirst();
		}

		// Setup the key spec
		SmartCardHSMPrivateKeySpec spec;
		if (issuerCert != null) {
			spec = new SmartCardHSMECPrivateKeySpec(issuerCert.getECParameterSpec());
		} else {
			spec = new SmartCardHSMECPrivateKeySpec(new ECGenParameterSpec(getCurve()));
		}

		// Apply the key domain
		if (keyDomainUID != null) {
			SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
			List<KeyDomain> keyDomains = service.getKeyDomains();
			for (KeyDomain kd : keyDomains) {
				if (kd.isCreated()) {
					String hex = HexString.hexifyByteArray(kd.getKeyDomainUID());
					if (hex.equals(keyDomainUID)) {
						spec.setKeyDomain(kd);
						break;
					}
				}
			}
		}

		// Must run before setCHR below, because chr stays null until getLabel has computed it.
		String label = getLabel();

		spec.setCHR(chr);
		if (issuerCert != null) {
			// A root key has no issuer certificate, so no CAR is set.
			spec.setCAR(issuerCert.getCertificateHolderReference().toString());
		}

		// Called after CHR, CAR and key domain are set, so a subclass sees the final values and
		// can override them.
		this.amendKeySpecification(spec);

		return new SmartCardHSMParameterSpec(label, spec);
	}


	/**
	 * Returns the index for the NEW signer.
	 *
	 * @return the index, starting with 1 for the first signer of this holder (CA)
	 */
	private int getSignerNo() {
		// Zero means not yet computed. The number is fixed at the first call, so later calls
		// return the same value even after the new signer has been stored.
		if (signerNo == 0) {
			signerNo = holder.countSigner() + 1;
		}
		return signerNo;
	}

	/**
	 * Sub class should override this for storing additional data into signer database
	 *
	 * @param dto the signer data
	 */
	protected void ammendNewSigner(SignerDTO dto) {
		// Empty default implementation
	}

	/**
	 * Create the key pair on HSM with requested label.
	 * To do so we need to know
	 * <ul>
	 * <li>The holder and its parents to be able to build the CHR</li>
	 * <li>The domain parameter for the new key pair</li>
	 * <li>How to handle an existing key with same CHR</li>
	 * </ul>
	 *
	 * @throws Exception when something goes wrong
	 */
	protected void generateSignerKeyPair() throws Exception {
		// The holder must be resolved first, because getLabel and getKeySpec dereference holder.
		getHolder();
		keyStore = KeyStore.getInstance("SmartCardHSMKeyStore", provider);
		keyStore.load(null, null);

		SmartCardHSMPrivateKey prk = null;
		// FAIL aborts. DELETE removes the key and generates a new one. USE and REUSE take the
		// existing private key.
		if (keyStore.containsAlias(getLabel())) {
			if (existingKey == KeyHandling.FAIL) {
				throw new CardServiceException("A key with label " + getLabel() + " does already exist");
			} else if (existingKey == KeyHandling.DELETE) {
				keyStore.deleteEntry(getLabel());
				logger.info("Existing key " + getLabel() +" on hsm removed");
			} else {
				Key key = keyStore.getKey(getLabel(), null);
				if (key instanceof SmartCardHSMPrivateKey) {
					prk = (SmartCardHSMPrivateKey)key;
				} else {
					throw new CardServiceException("Existing key with label " + getLabel() + " is not a asymmetric key");
				}
			}
		} else { // Key for label does not yet exist...
			// USE generates a key when none exists, while REUSE requires an existing one.
			if (existingKey == KeyHandling.REUSE) {
				throw new CardServiceException("A key with label " + getLabel() + " does not exist");
			}
		}

		// If not to reuse create the key now
		if (prk == null) {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", provider);

			// Enhance the key spec with all the info about holder and signer
			SmartCardHSMParameterSpec spec = getKeySpec();
			// A null SecureRandom is passed.
			kpg.initialize(spec, null);

			// Create the key pair now
			KeyPair kp = kpg.generateKeyPair();
			prk = (SmartCardHSMPrivateKey)kp.getPrivate();
		}

		// Read the new key pair's key data
		KeyDomain kd = prk.getKeyDomain();

		byte[] keyDomain;
		// A key without its own domain is recorded with the token's default key domain UID.
		if (kd == null) {
			keyDomain = provider.getSmartCardHSMCardService().getDefaultKeyDomainUID();
		} else {
			keyDomain = kd.getKeyDomainUID();
		}
		byte[] keyId = prk.getKeyId();

		// Get public key info and store in database
		atreq = (CardVerifiableCertificate) keyStore.getCertificate(getLabel());
		if (atreq == null) {
			throw new CardServiceException("The key with label " + getLabel() + " does not have a public key");
		}

		// When they differ, the request's subject public key identifier wins and becomes the
		// stored key id.
		if (!Arrays.equals(keyId, atreq.getSubjectPublicKeyIdentifier())) {
			logger.warn("Key identifier does not match subject public key identifier, changing key identifier.");
			keyId = atreq.getSubjectPublicKeyIdentifier();
		}
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			SignerDAO sdao = handle.attach(SignerDAO.class);
			// The signer is stored with id 0 and no certificate. chr is the value computed by
			// getLabel.
			signerDTO = new SignerDTO(0L, holder.getId(),
					chr, keyId, keyDomain, null, null);
			ammendNewSigner(signerDTO);
			sdao.create(signerDTO);

			HolderDAO hdao = handle.attach(HolderDAO.class);
			// Records the cached signer number, so the next signer of this holder counts from
			// here.
			hdao.updateSignerNo((long) getSignerNo(), holder.getId());
		}
		serviceRequest.updateDetails(getLabel());
	}

	/**
	 * Store the certificate in HSM
	 *
	 * @param cert the certificate
	 * @throws KeyStoreException when a key store problem occurs
	 */
	protected void storeCertificate(CardVerifiableCertificate cert) throws KeyStoreException {
		keyStore.setCertificateEntry(getLabel(), cert);
	}

	/**
	 * To be implemented by the derived class to either persist the key pair and
	 * the request data and return an {@link ServiceRequestStateContent} to
	 * indicate successful completion of this service request stage or just
	 * return null if the CVR is stored somewhere else. If the CVC request could
	 * not be generated or persisted an exception may be thrown. This exception
	 * is logged and its message committed to the service request as
	 * {@link ServiceRequestStateError}.
	 *
	 * @return an {@link ServiceRequestStateContent}
	 * when request was successful or null when this service request should be
	 * finished now.
	 * @throws Exception when something goes wrong to indicate the request has failed
	 */
	protected ServiceRequestStateContent postProcess() throws Exception {
		return null;
	}

	@Override
	public JSONActionResult execute() {
		try {
			// Runs first because it sets the provider that key generation uses.
			assertReady();

			generateSignerKeyPair();

			ServiceRequestStateContent content = postProcess();
			serviceRequest.commit(content);
		} catch (Exception ex) {
			logger.error("Signer creation failed", ex);
			serviceRequest.setStatusInfo("Creation failed");
			serviceRequest.commit(new ServiceRequestStateError(ex.getMessage()));
			return new JSONActionResult(ServiceRequestActionStates.FAILED, ex.getMessage());
		}
		return new JSONActionResult(ServiceRequestActionStates.COMPLETED, "Signer created");
	}
}
