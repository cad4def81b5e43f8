/*
 * Stand-in for the TLV library's object identifier, kept in dotted form.
 */
package de.cardcontact.tlv;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class ObjectIdentifier {

	private final String oid;

	/**
	 * Takes the dotted form, e.g. "0.4.0.127.0.7.2.2.2.2.3". A malformed value throws
	 * IllegalArgumentException.
	 */
	public ObjectIdentifier(String oid) {
		this.oid = new ASN1ObjectIdentifier(oid).getId();
	}

	/**
	 * Returns the dotted form.
	 */
	@Override
	public String toString() {
		return oid;
	}
}
