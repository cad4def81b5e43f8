/*
 * Stand-in for the generator of card verifiable certificate requests, plain or authenticated
 * (with an outer CAR and an outer signature). The body is built from Bouncy Castle's ASN.1 and
 * EAC classes and signed through Bouncy Castle's EAC signer.
 */
package de.cardcontact.opencard.eac.cvc;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.eac.CertificateBody;
import org.bouncycastle.asn1.eac.EACTags;
import org.bouncycastle.eac.operator.EACSigner;
import org.bouncycastle.eac.operator.jcajce.JcaEACSignerBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.util.Arrays;

public class CVCertificateRequestGenerator {

	private static final Provider BC = new BouncyCastleProvider();

	private final Provider provider;

	private CertificateHolderReference chr;

	private CertificationAuthorityReference car;

	private PublicKey publicKey;

	/**
	 * Signs with Bouncy Castle.
	 */
	public CVCertificateRequestGenerator() {
		this(BC);
	}

	/**
	 * The provider makes the signatures.
	 */
	public CVCertificateRequestGenerator(Provider provider) {
		this.provider = provider;
	}

	public void setCertificateHolderReference(CertificateHolderReference chr) {
		this.chr = chr;
	}

	/**
	 * Optional: a request may go without CAR.
	 */
	public void setCertificationAuthorityReference(CertificationAuthorityReference car) {
		this.car = car;
	}

	/**
	 * The key is encoded with its domain parameters, as ECDSA with SHA-256.
	 */
	public void setPublicKey(PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	/**
	 * A plain request, signed with the requested key.
	 */
	public CVCertificate generate(PrivateKey privateKey) throws GeneralSecurityException {
		return generate(privateKey, null, null);
	}

	/**
	 * A request signed with the requested key and, when outerKey is given, wrapped into an
	 * authenticated request with outerCAR and a signature by outerKey over the inner request and
	 * the outer CAR.
	 */
	public CVCertificate generate(PrivateKey privateKey, PrivateKey outerKey, CertificationAuthorityReference outerCAR) throws GeneralSecurityException {
		try {
			ASN1EncodableVector fields = new ASN1EncodableVector();
			fields.add(tagged(EACTags.INTERCHANGE_PROFILE, new DEROctetString(new byte[] { 0 })));
			if (car != null) {
				fields.add(tagged(EACTags.ISSUER_IDENTIFICATION_NUMBER, new DEROctetString(car.getBytes())));
			}
			fields.add(tagged(EACTags.CARDHOLDER_PUBLIC_KEY_TEMPLATE, CVCertificateGenerator.encodePublicKey(publicKey, null, true)));
			fields.add(tagged(EACTags.CARDHOLDER_NAME, new DEROctetString(chr.getBytes())));
			// Bouncy Castle reads the encoded body back, which checks its fields.
			byte[] encodedBody = tagged(EACTags.CERTIFICATE_CONTENT_TEMPLATE, new DERSequence(fields)).getEncoded(ASN1Encoding.DER);
			CertificateBody body = CertificateBody.getInstance(ASN1Primitive.fromByteArray(encodedBody));
			byte[] signature = sign(privateKey, body.getEncoded(ASN1Encoding.DER));
			org.bouncycastle.asn1.eac.CVCertificate request = new org.bouncycastle.asn1.eac.CVCertificate(body, signature);
			if (outerKey == null) {
				return new CVCertificate(request.getEncoded(ASN1Encoding.DER));
			}
			ASN1TaggedObject outerCARTLV = tagged(EACTags.ISSUER_IDENTIFICATION_NUMBER, new DEROctetString(outerCAR.getBytes()));
			byte[] data = Arrays.concatenate(request.getEncoded(ASN1Encoding.DER), outerCARTLV.getEncoded(ASN1Encoding.DER));
			ASN1EncodableVector authenticated = new ASN1EncodableVector();
			authenticated.add(request);
			authenticated.add(outerCARTLV);
			authenticated.add(tagged(EACTags.STATIC_INTERNAL_AUTHENTIFICATION_ONE_STEP, new DEROctetString(sign(outerKey, data))));
			return new CVCertificate(tagged(EACTags.AUTHENTIFICATION_DATA, new DERSequence(authenticated)).getEncoded(ASN1Encoding.DER));
		} catch (OperatorCreationException | IOException | RuntimeOperatorException e) {
			throw CVCertificateGenerator.failure(e);
		}
	}

	private byte[] sign(PrivateKey key, byte[] data) throws OperatorCreationException, IOException {
		EACSigner signer = new JcaEACSignerBuilder().setProvider(provider).build(CVCertificateGenerator.DEFAULT_SIGN_ALGO, key);
		try (OutputStream out = signer.getOutputStream()) {
			out.write(data);
		}
		return signer.getSignature();
	}

	private static ASN1TaggedObject tagged(int tag, ASN1Encodable value) {
		return new DERTaggedObject(false, BERTags.APPLICATION, tag, value);
	}
}
