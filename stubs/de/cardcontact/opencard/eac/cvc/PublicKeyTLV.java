/*
 * Stand-in for the public key data object of a card verifiable certificate.
 */
package de.cardcontact.opencard.eac.cvc;

import org.bouncycastle.asn1.eac.PublicKeyDataObject;

public class PublicKeyTLV {

	private final PublicKeyDataObject publicKey;

	PublicKeyTLV(PublicKeyDataObject publicKey) {
		this.publicKey = publicKey;
	}

	/**
	 * The Bouncy Castle form, used by the stand-in certificate.
	 */
	public PublicKeyDataObject getPublicKeyDataObject() {
		return publicKey;
	}
}
