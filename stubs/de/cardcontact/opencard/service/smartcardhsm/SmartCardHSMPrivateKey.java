/*
 * Stand-in for a private key on the HSM token.
 */
package de.cardcontact.opencard.service.smartcardhsm;

import java.security.PrivateKey;

public class SmartCardHSMPrivateKey extends SmartCardHSMKey implements PrivateKey {

	SmartCardHSMPrivateKey(SmartCardHSMCardService cardService, String label, int keyRef, byte[] keyId, KeyDomain keyDomain,
			byte[] algorithms, int useCounter, PrivateKey privateKey) {
		super(cardService, label, keyRef, keyId, keyDomain, algorithms, useCounter, privateKey);
	}
}
