/*
 * Stand-in for the encoded form of a card verifiable certificate. It holds a certificate, a
 * request, or an authenticated request (a request wrapped with an outer CAR and an outer
 * signature). Parsing is done with Bouncy Castle's ASN.1 and EAC classes.
 */
package de.cardcontact.opencard.eac.cvc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.eac.EACTags;
import org.bouncycastle.util.Arrays;

public class CVCertificate {

	private final byte[] encoded;

	private final CVCertificateBody body;

	/** The data the outermost signature covers */
	private final byte[] signedData;

	/** The outermost signature, plain r || s for ECDSA */
	private final byte[] signature;

	/** The outer CAR of an authenticated request, else null */
	private final CertificationAuthorityReference outerCAR;

	/**
	 * Parses a certificate, a request or an authenticated request.
	 */
	public CVCertificate(byte[] encoded) throws IOException {
		this.encoded = encoded.clone();
		ASN1TaggedObject top = ASN1TaggedObject.getInstance(ASN1Primitive.fromByteArray(encoded));
		ASN1TaggedObject inner;
		if (top.hasTag(BERTags.APPLICATION, EACTags.AUTHENTIFICATION_DATA)) {
			// Inner request, outer CAR, outer signature; the signature covers the first two.
			ASN1Sequence seq = ASN1Sequence.getInstance(top.getBaseUniversal(false, BERTags.SEQUENCE));
			inner = ASN1TaggedObject.getInstance(seq.getObjectAt(0));
			ASN1TaggedObject car = ASN1TaggedObject.getInstance(seq.getObjectAt(1));
			outerCAR = new CertificationAuthorityReference(new String(octets(car), StandardCharsets.ISO_8859_1));
			signedData = Arrays.concatenate(inner.getEncoded(), car.getEncoded());
			signature = octets(ASN1TaggedObject.getInstance(seq.getObjectAt(2)));
		} else {
			// Body and signature
			inner = top;
			outerCAR = null;
			ASN1Sequence seq = ASN1Sequence.getInstance(inner.getBaseUniversal(false, BERTags.SEQUENCE));
			signedData = seq.getObjectAt(0).toASN1Primitive().getEncoded();
			signature = octets(ASN1TaggedObject.getInstance(seq.getObjectAt(1)));
		}
		// Bouncy Castle checks the structure and reads the body fields.
		body = new CVCertificateBody(org.bouncycastle.asn1.eac.CVCertificate.getInstance(inner).getBody());
	}

	public byte[] getBytes() {
		return encoded.clone();
	}

	public CVCertificateBody getCertificateBody() {
		return body;
	}

	/**
	 * The outer CAR of an authenticated request, else null.
	 */
	public CertificationAuthorityReference getOuterCertificationAuthorityReference() {
		return outerCAR;
	}

	/**
	 * The data covered by the outermost signature: the body, or for an authenticated request the
	 * inner request and the outer CAR.
	 */
	public byte[] getSignedData() {
		return signedData.clone();
	}

	/**
	 * The outermost signature as stored, plain r || s for ECDSA.
	 */
	public byte[] getSignature() {
		return signature.clone();
	}

	private static byte[] octets(ASN1TaggedObject primitive) {
		return ASN1OctetString.getInstance(primitive.getBaseUniversal(false, BERTags.OCTET_STRING)).getOctets();
	}
}
