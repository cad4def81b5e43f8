package org.obleria.pkidm.cvc.action;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.eac.cvc.CVCertificate;
import de.cardcontact.opencard.eac.cvc.CVCertificateGenerator;
import de.cardcontact.opencard.eac.cvc.CertificateEffectiveDate;
import de.cardcontact.opencard.eac.cvc.CertificateExpirationDate;
import de.cardcontact.opencard.eac.cvc.CertificateHolderAuthorizationTemplate;
import de.cardcontact.opencard.eac.cvc.CertificationAuthorityReference;
import de.cardcontact.tlv.ObjectIdentifier;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.time.LocalDate;

import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.action.ServiceRequestActionStates;
import org.obleria.pkidm.cvc.CVCSigner;
import org.obleria.pkidm.holder.CVCertificateHolder;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequest;
import org.obleria.pkidm.servicerequest.ServiceRequestStateContent;
import org.obleria.pkidm.servicerequest.ServiceRequestStateError;
import org.obleria.pkidm.signer.HSMSigner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base class for issuing CV certificates
 *
 * The sub class needs to set information about the certificate request, the request issuer (and signer)
 * besides providing a {@link #postProcess(CardVerifiableCertificate)} methode for persisting the
 * certificate or to prepare return a reply for the CVCertificateServiceRequest.
 */
public abstract class IssueCVCertificateAction<T extends ServiceRequest> implements ServiceRequestAction {

	private final Logger logger = LoggerFactory.getLogger(IssueCVCertificateAction.class);

	protected T serviceRequest;

	/** The id of the CV certificate authority */
	protected Long issuerId;

	/** The id of the CV certificate requester/holder */
	protected Long holderId;

	/** The CV certificate authority */
	protected CVCertificateHolder issuer;

	/** The holder that requested the certificate */
	protected CVCertificateHolder holder;

	/** The certificate request object */
	protected CardVerifiableCertificate request;

	/** Relative authorization to grant */
	protected byte[] relativeAuthorization = new byte[1];

	/** The validity of the new certificate in day from now */
	protected int certificateValidityDays = 2;

	public IssueCVCertificateAction(T serviceRequest) {
		super();
		this.serviceRequest = serviceRequest;
	}

	@Override
	public String getKey() {
		return null;
	}

	@Override
	public T getServiceRequest() {
		return serviceRequest;
	}


	/**
	 * An optional pre flight check that may be overridden by sub classes.
	 *
	 * @return returns true if the request action can be run
	 */
	public boolean preFlightCheck() {
		return true;
	}

	/**
	 * Ensures that issuers signer is authenticated and that it is ready to be
	 * used for signing now.
	 *
	 * @return true if ready, else false
	 */
	public boolean isReady() {
		// Requires issuer to be set by the subclass beforehand. A signer that is missing or not
		// READY means not ready.
		CVCSigner signer = issuer.getSigner();
		if (signer == null) {
			return false;
		}
		return signer.getStatus() == HSMSigner.Status.READY;
	}

	public CardVerifiableCertificate issueCertificate(CardVerifiableCertificate request) throws GeneralSecurityException {
		CVCSigner signer = issuer.getSigner();

		// The signer's key must be a PrivateKey, otherwise the cast throws ClassCastException.
		PrivateKey signingKey = (PrivateKey) signer.getKey();

		CVCertificateGenerator gen = new CVCertificateGenerator(signer.getProvider());

		// Set certificate effective now
		CertificateEffectiveDate notBefore = new CertificateEffectiveDate(LocalDate.now());
		gen.setCertificateEffectiveDate(notBefore);
		// Set certificate expiration its validity days from now (or issuers certificate expiration data)
		LocalDate notAfter = LocalDate.now().plusDays(certificateValidityDays);
		CardVerifiableCertificate issuerCert = issuer.getCurrentCertificate();
		LocalDate issuerNotAfter = issuerCert.getCertificateExpirationDate();
		if (notAfter.isAfter(issuerNotAfter)) {
			notAfter = issuerNotAfter;
		}
		CertificateExpirationDate cxd = new CertificateExpirationDate(notAfter);
		gen.setCertificateExpirationDate(cxd);
		// Set authority reference from issuer
		CertificationAuthorityReference car = new CertificationAuthorityReference(issuerCert.getCertificateHolderReference().toString());
		gen.setCertificationAuthorityReference(car);
		// Set CHR so holder
		gen.setCertificateHolderReference(request.getCertificateHolderReference());
		// Set according CHAT
		ObjectIdentifier oid = issuerCert.getCertificateHolderAuthorizationTemplate().getOID();
		CertificateHolderAuthorizationTemplate chat = new CertificateHolderAuthorizationTemplate(oid, relativeAuthorization);
		gen.setCertificateHolderAuthorizationTemplate(chat);
		// Set public key
		gen.setPublicKey(request.getPublicKey(), issuerCert.getPublicKeyOID());
		// Create the certificate
		String signAlgo = CardVerifiableCertificate.signAlgoForOID(issuerCert.getPublicKeyOID());
		CVCertificate tlv = gen.generate(signingKey, signAlgo);
		return new CardVerifiableCertificate(tlv.getBytes());
	}

	/**
	 * To be implemented by the derived class to either persist the certificate and
	 * return an {@link ServiceRequestStateContent} to
	 * indicate successful completion of this service, or just
	 * return null if the CVC is stored somewhere else. If the CVC request could
	 * not be generated or persisted an exception may be thrown. This exception
	 * is logged and its message committed to the service request as
	 * {@link ServiceRequestStateError}.
	 *
	 * @param cert the new certificate
	 * @return an {@link ServiceRequestStateContent}
	 * when request was successful or null when this service request should be
	 * finished now.
	 * @throws Exception when something goes wrong to indicate the request has failed
	 */
	protected ServiceRequestStateContent postProcess(CardVerifiableCertificate cert) throws Exception {
		return null;
	}

	@Override
	public JSONActionResult execute() {
		try {
			// Short-circuit evaluation means isReady is not consulted when preFlightCheck fails.
			if (!preFlightCheck() || !isReady()) {
				throw new ServiceRequestActionException("Precondition for service request not fulfilled");
			}
			CardVerifiableCertificate cert = issueCertificate(request);
			ServiceRequestStateContent content = postProcess(cert);
			serviceRequest.commit(content);
		} catch (Exception ex) {
			// Any failure is committed to the service request as an error state with the exception
			// message.
			logger.error("Certificate issuing failed", ex);
			serviceRequest.setStatusInfo("Certification failed");
			serviceRequest.commit(new ServiceRequestStateError(ex.getMessage()));
			return new JSONActionResult(ServiceRequestActionStates.FAILED, ex.getMessage());
		}
		return new JSONActionResult(ServiceRequestActionStates.COMPLETED, "Certificate issued");
	}
}
