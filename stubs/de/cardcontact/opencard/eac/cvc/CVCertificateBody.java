/*
 * Stand-in for the body of a card verifiable certificate or request, read through Bouncy
 * Castle's EAC classes.
 */
package de.cardcontact.opencard.eac.cvc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.bouncycastle.asn1.eac.CertificateBody;
import org.bouncycastle.asn1.eac.CertificateHolderAuthorization;
import org.bouncycastle.asn1.eac.ECDSAPublicKey;
import org.bouncycastle.asn1.eac.PackedDate;

import de.cardcontact.tlv.ObjectIdentifier;

public class CVCertificateBody {

	private final CertificateBody body;

	CVCertificateBody(CertificateBody body) {
		this.body = body;
	}

	/**
	 * True for a request, which has no CHAT and no dates.
	 */
	public boolean isRequest() {
		return body.getCertificateType() != CertificateBody.profileType;
	}

	/**
	 * The expiration date, or null for a request.
	 */
	public CertificateExpirationDate getCertificateExpirationDate() {
		if (isRequest()) {
			return null;
		}
		try {
			return new CertificateExpirationDate(toLocalDate(body.getCertificateExpirationDate()));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public PublicKeyTLV getPublicKeyTLV() {
		if (body.getPublicKey() instanceof ECDSAPublicKey) {
			return new ECPublicKeyTLV((ECDSAPublicKey) body.getPublicKey());
		}
		return new PublicKeyTLV(body.getPublicKey());
	}

	public CertificateHolderReference getCertificateHolderReference() {
		return new CertificateHolderReference(toString(body.getCertificateHolderReference().getEncoded()));
	}

	/**
	 * The CAR, or null when the body has none (a request may omit it).
	 */
	public CertificationAuthorityReference getCertificationAuthorityReference() {
		if ((body.getCertificateType() & 0x02) == 0) {
			return null;
		}
		try {
			return new CertificationAuthorityReference(toString(body.getCertificationAuthorityReference().getEncoded()));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The CHAT, or null for a request.
	 */
	public CertificateHolderAuthorizationTemplate getCertificateHolderAuthorizationTemplate() {
		if (isRequest()) {
			return null;
		}
		try {
			CertificateHolderAuthorization chat = body.getCertificateHolderAuthorization();
			return new CertificateHolderAuthorizationTemplate(new ObjectIdentifier(chat.getOid().getId()), new byte[] { (byte) chat.getAccessRights() });
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toString(byte[] reference) {
		return new String(reference, StandardCharsets.ISO_8859_1);
	}

	private static LocalDate toLocalDate(PackedDate date) {
		byte[] d = date.getEncoding();
		return LocalDate.of(2000 + d[0] * 10 + d[1], d[2] * 10 + d[3], d[4] * 10 + d[5]);
	}
}
