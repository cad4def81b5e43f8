/*
 * Stand-in for a key domain of the HSM token: a slot on the token that is free until a key domain
 * is created in it, which gives it a UID. An XKEK key domain also holds the key encryption key
 * (XKEK) once it has been derived.
 */
package de.cardcontact.opencard.service.smartcardhsm;

public class KeyDomain {

	private byte[] keyDomainUID;

	/** The AES key that wraps the keys of this domain, or null before derivation */
	byte[] xkek;

	public byte[] getKeyDomainUID() {
		return keyDomainUID;
	}

	public boolean isCreated() {
		return keyDomainUID != null;
	}

	void create(byte[] keyDomainUID) {
		this.keyDomainUID = keyDomainUID;
	}

	void delete() {
		keyDomainUID = null;
		xkek = null;
	}
}
