/*
 * Stand-in for the certificate holder authorization template (CHAT): the role OID and the
 * relative authorization bytes.
 */
package de.cardcontact.opencard.eac.cvc;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.eac.CertificateHolderAuthorization;

import de.cardcontact.tlv.ObjectIdentifier;

public class CertificateHolderAuthorizationTemplate {

	private final ObjectIdentifier oid;

	private final byte[] relativeAuthorization;

	/**
	 * The encoding is left to Bouncy Castle, which takes one byte of relative authorization;
	 * any other length throws IllegalArgumentException.
	 */
	public CertificateHolderAuthorizationTemplate(ObjectIdentifier oid, byte[] relativeAuthorization) {
		if (relativeAuthorization.length != 1) {
			throw new IllegalArgumentException("Only one byte of relative authorization is supported");
		}
		this.oid = oid;
		this.relativeAuthorization = relativeAuthorization.clone();
	}

	public ObjectIdentifier getOID() {
		return oid;
	}

	CertificateHolderAuthorization toASN1() throws IOException {
		return new CertificateHolderAuthorization(new ASN1ObjectIdentifier(oid.toString()), relativeAuthorization[0] & 0xFF);
	}
}
