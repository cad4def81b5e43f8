/*
 * Stand-in for the card service of a SmartCard-HSM token. The device is not rebuilt: this is a
 * plain software token with an id (its path) and a number of key domain slots.
 */
package de.cardcontact.opencard.service.smartcardhsm;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import opencard.core.OpenCardException;

public class SmartCardHSMCardService {

	private final String id;

	private final byte[] defaultKeyDomainUID = new byte[8];

	private final List<KeyDomain> keyDomains = new ArrayList<>();

	public SmartCardHSMCardService(String id, int keyDomainSlots) {
		this.id = id;
		new SecureRandom().nextBytes(defaultKeyDomainUID);
		for (int i = 0; i < keyDomainSlots; i++) {
			keyDomains.add(new KeyDomain());
		}
	}

	public String getId() {
		return id;
	}

	public List<KeyDomain> getKeyDomains() throws OpenCardException {
		return keyDomains;
	}

	public byte[] getDefaultKeyDomainUID() throws OpenCardException {
		return defaultKeyDomainUID;
	}
}
