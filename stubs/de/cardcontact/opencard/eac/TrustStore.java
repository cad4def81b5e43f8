/*
 * Stand-in for the trust store of a token: the trusted root certificates, found by their CHR.
 */
package de.cardcontact.opencard.eac;

import java.util.HashMap;
import java.util.Map;

import de.cardcontact.opencard.eac.cvc.CertificationAuthorityReference;

public class TrustStore {

	private final Map<String, CardVerifiableCertificate> trusted = new HashMap<>();

	public TrustStore(CardVerifiableCertificate... certificates) {
		for (CardVerifiableCertificate cvc : certificates) {
			trusted.put(cvc.getCertificateHolderReference().toString(), cvc);
		}
	}

	/**
	 * The trusted certificate whose CHR equals the CAR, or null.
	 */
	public CardVerifiableCertificate getTrustedCertificate(CertificationAuthorityReference car) {
		return trusted.get(car.toString());
	}
}
