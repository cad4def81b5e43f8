/*
 * Issues card verifiable certificates signed with this issuer's key. The subject name and public
 * key come from a request certificate; validity, CA reference, template OID and key OID come from
 * the issuer's own certificate and policy. The policy, cert, holder and serviceRequestId fields
 * must all be set before issueCertificate runs, because it reads each of them. Every issued
 * certificate is also stored through the holder.
 */
package org.obleria.pkidm.cvc;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.eac.cvc.CVCertificate;
import de.cardcontact.opencard.eac.cvc.CVCertificateGenerator;
import de.cardcontact.opencard.eac.cvc.CertificateEffectiveDate;
import de.cardcontact.opencard.eac.cvc.CertificateExpirationDate;
import de.cardcontact.opencard.eac.cvc.CertificateHolderAuthorizationTemplate;
import de.cardcontact.opencard.eac.cvc.CertificateHolderReference;
import de.cardcontact.opencard.eac.cvc.CertificationAuthorityReference;
import de.cardcontact.opencard.eac.cvc.PublicKeyReference;
import de.cardcontact.tlv.ObjectIdentifier;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.time.LocalDate;

import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidm.holder.CVCertificateHolder;

public class CVCIssuer extends CVCSigner {

	protected CVCCAPolicy policy;
	protected CardVerifiableCertificate cert;
	protected CVCertificateHolder holder;
	protected Long serviceRequestId;
	
	public CVCIssuer(SignerDTO dto) {
		super(dto);
	}

	public CardVerifiableCertificate getCertificate() {
		return cert;
	}

	/**
	 * Builds the reference from the holder name followed by the fixed text 00000.
	 */
	public PublicKeyReference getCHR() {
		return new CertificateHolderReference(holder.getName() + "00000");
	}

	public CardVerifiableCertificate issueCertificate(CardVerifiableCertificate request) throws GeneralSecurityException {
		CVCertificateGenerator gen = new CVCertificateGenerator(getProvider());

		CertificateEffectiveDate notBefore = new CertificateEffectiveDate(LocalDate.now());
		gen.setCertificateEffectiveDate(notBefore);

		// The expiry is clamped to the issuer's own expiry. For example, with 365 validity days
		// and an issuer that expires in 100 days, notAfter becomes the issuer's date, so the new
		// certificate does not outlive its signer.
		LocalDate notAfter = LocalDate.now().plusDays(policy.getCertificateValidityDays());
		LocalDate issuerNotAfter = cert.getCertificateExpirationDate();
		if (notAfter.isAfter(issuerNotAfter))
			notAfter = issuerNotAfter;

		CertificateExpirationDate cxd = new CertificateExpirationDate(notAfter);
		gen.setCertificateExpirationDate(cxd);

		// Set CA Reference to Signer
		CertificationAuthorityReference car = new CertificationAuthorityReference(
				cert.getCertificateHolderReference().toString());
		gen.setCertificationAuthorityReference(car);

		gen.setCertificateHolderReference(request.getCertificateHolderReference());

		// Set Authorization Template
		ObjectIdentifier oid = cert.getCertificateHolderAuthorizationTemplate().getOID();
		// Only the OID is copied from the issuer's template. The authorization value is a fresh
		// one-byte array, not taken from the request or from the policy's template.
		byte[] relativeAuthorization = new byte[1];
		CertificateHolderAuthorizationTemplate chat = new CertificateHolderAuthorizationTemplate(oid, relativeAuthorization);
		gen.setCertificateHolderAuthorizationTemplate(chat);
		gen.setPublicKey(request.getPublicKey(), cert.getPublicKeyOID());

		// The signature algorithm follows the issuer's key OID, which is also set as the subject
		// key's OID above. getKey must return a PrivateKey or the cast throws ClassCastException.
		String signAlgo = CardVerifiableCertificate.signAlgoForOID(cert.getPublicKeyOID());
		CVCertificate tlv = gen.generate((PrivateKey) getKey(), signAlgo);
		CardVerifiableCertificate cvc = new CardVerifiableCertificate(tlv.getBytes());
		holder.storeCertificate(cvc, true, serviceRequestId);
		return cvc;
	}
}
