/*
 * Stand-in for an entry on the HSM token: a key with its certificate, or a certificate alone.
 */
package de.cardcontact.opencard.service.smartcardhsm;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;

public class SmartCardHSMEntry {

	private final SmartCardHSMKey key;

	private CardVerifiableCertificate certificate;

	SmartCardHSMEntry(SmartCardHSMKey key, CardVerifiableCertificate certificate) {
		this.key = key;
		this.certificate = certificate;
	}

	/**
	 * The key, or null for a certificate entry.
	 */
	public SmartCardHSMKey getKey() {
		return key;
	}

	public CardVerifiableCertificate getCertificate() {
		return certificate;
	}

	void setCertificate(CardVerifiableCertificate certificate) {
		this.certificate = certificate;
	}
}
