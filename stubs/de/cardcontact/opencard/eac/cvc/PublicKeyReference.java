/*
 * Stand-in for the reference to a public key in a card verifiable certificate: the common base of
 * the holder reference (CHR) and the authority reference (CAR).
 */
package de.cardcontact.opencard.eac.cvc;

import java.nio.charset.StandardCharsets;

public class PublicKeyReference {

	private final String value;

	public PublicKeyReference(String value) {
		this.value = value;
	}

	/**
	 * The reference as encoded in the certificate.
	 */
	public byte[] getBytes() {
		return value.getBytes(StandardCharsets.ISO_8859_1);
	}

	@Override
	public String toString() {
		return value;
	}
}
