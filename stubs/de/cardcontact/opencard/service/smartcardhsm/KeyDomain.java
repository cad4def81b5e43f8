/*
 * Stand-in for a key domain of the SmartCard-HSM: a slot on the token that is free until a key
 * domain is created in it, which gives it a UID.
 */
package de.cardcontact.opencard.service.smartcardhsm;

public class KeyDomain {

	private byte[] keyDomainUID;

	public byte[] getKeyDomainUID() {
		return keyDomainUID;
	}

	public boolean isCreated() {
		return keyDomainUID != null;
	}
}
