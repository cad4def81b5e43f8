/*
 * Stand-in for the EC public key data object of a card verifiable certificate.
 */
package de.cardcontact.opencard.eac.cvc;

import org.bouncycastle.asn1.eac.ECDSAPublicKey;

public class ECPublicKeyTLV extends PublicKeyTLV {

	ECPublicKeyTLV(ECDSAPublicKey publicKey) {
		super(publicKey);
	}

	/**
	 * True when the key is encoded with its domain parameters, false for the point alone.
	 */
	public boolean hasDomainParameter() {
		return ((ECDSAPublicKey) getPublicKeyDataObject()).hasParameters();
	}
}
