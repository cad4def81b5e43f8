/*
 * Stand-in for a card verifiable certificate as a java.security.cert.Certificate. It also stands
 * for a request, plain or authenticated. Parsing, key conversion and signature checks are done
 * with Bouncy Castle's EAC classes.
 */
package de.cardcontact.opencard.eac;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.time.LocalDate;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.eac.EACObjectIdentifiers;
import org.bouncycastle.asn1.eac.ECDSAPublicKey;
import org.bouncycastle.asn1.eac.PublicKeyDataObject;
import org.bouncycastle.asn1.eac.RSAPublicKey;
import org.bouncycastle.eac.jcajce.JcaPublicKeyConverter;
import org.bouncycastle.eac.operator.EACSignatureVerifier;
import org.bouncycastle.eac.operator.jcajce.JcaEACSignatureVerifierBuilder;
import org.bouncycastle.jce.ECPointUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.BigIntegers;

import de.cardcontact.opencard.eac.cvc.CVCertificate;
import de.cardcontact.opencard.eac.cvc.CVCertificateBody;
import de.cardcontact.opencard.eac.cvc.CertificateHolderAuthorizationTemplate;
import de.cardcontact.opencard.eac.cvc.CertificateHolderReference;
import de.cardcontact.opencard.eac.cvc.CertificationAuthorityReference;
import de.cardcontact.tlv.ObjectIdentifier;

public class CardVerifiableCertificate extends Certificate {

	private static final long serialVersionUID = 1L;

	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	/** Signature algorithm names for the ECDSA key OIDs of terminal authentication */
	private static final Map<ASN1ObjectIdentifier, String> SIGN_ALGOS = Map.of(
			EACObjectIdentifiers.id_TA_ECDSA_SHA_1, "SHA1withECDSA",
			EACObjectIdentifiers.id_TA_ECDSA_SHA_224, "SHA224withECDSA",
			EACObjectIdentifiers.id_TA_ECDSA_SHA_256, "SHA256withECDSA",
			EACObjectIdentifiers.id_TA_ECDSA_SHA_384, "SHA384withECDSA",
			EACObjectIdentifiers.id_TA_ECDSA_SHA_512, "SHA512withECDSA");

	private final CVCertificate cvc;

	public CardVerifiableCertificate(byte[] encoded) throws CertificateException {
		super("CVC");
		try {
			cvc = new CVCertificate(encoded);
		} catch (IOException | RuntimeException e) {
			throw new CertificateException("Invalid card verifiable certificate", e);
		}
	}

	@Override
	public byte[] getEncoded() throws CertificateEncodingException {
		return cvc.getBytes();
	}

	public CVCertificate getCVCertificate() {
		return cvc;
	}

	private CVCertificateBody body() {
		return cvc.getCertificateBody();
	}

	/**
	 * True for a request, plain or authenticated.
	 */
	public boolean isRequest() {
		return body().isRequest();
	}

	/**
	 * The encoded authenticated request, or null when this is not one.
	 */
	public byte[] getAuthenticatedRequest() {
		return cvc.getOuterCertificationAuthorityReference() == null ? null : cvc.getBytes();
	}

	/**
	 * The outer CAR of an authenticated request, else null.
	 */
	public CertificationAuthorityReference getOuterCertificationAuthorityReference() {
		return cvc.getOuterCertificationAuthorityReference();
	}

	public CertificateHolderReference getCertificateHolderReference() {
		return body().getCertificateHolderReference();
	}

	/**
	 * The (inner) CAR, or null for a request without one.
	 */
	public CertificationAuthorityReference getCertificationAuthorityReference() {
		return body().getCertificationAuthorityReference();
	}

	/**
	 * The CHAT, or null for a request.
	 */
	public CertificateHolderAuthorizationTemplate getCertificateHolderAuthorizationTemplate() {
		return body().getCertificateHolderAuthorizationTemplate();
	}

	/**
	 * The expiration date, or null for a request.
	 */
	public LocalDate getCertificateExpirationDate() {
		return isRequest() ? null : body().getCertificateExpirationDate().getLocalDate();
	}

	private PublicKeyDataObject publicKeyData() {
		return body().getPublicKeyTLV().getPublicKeyDataObject();
	}

	public ObjectIdentifier getPublicKeyOID() {
		return new ObjectIdentifier(publicKeyData().getUsage().getId());
	}

	/**
	 * The key id: SHA-1 of the public key value, i.e. the EC point (or the RSA modulus). It does
	 * not depend on the domain parameters being encoded, and the stand-in token uses it as key id.
	 */
	public byte[] getSubjectPublicKeyIdentifier() {
		PublicKeyDataObject pk = publicKeyData();
		byte[] value;
		if (pk instanceof ECDSAPublicKey) {
			value = ((ECDSAPublicKey) pk).getPublicPointY();
		} else {
			value = BigIntegers.asUnsignedByteArray(((RSAPublicKey) pk).getModulus());
		}
		try {
			return MessageDigest.getInstance("SHA-1").digest(value);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The EC domain parameters encoded with the key, or null when there are none.
	 */
	public ECParameterSpec getECParameterSpec() {
		PublicKeyDataObject pk = publicKeyData();
		if (!(pk instanceof ECDSAPublicKey) || !((ECDSAPublicKey) pk).hasParameters()) {
			return null;
		}
		return ((ECPublicKey) getPublicKey()).getParams();
	}

	/**
	 * The public key. An EC key encoded without domain parameters throws IllegalStateException;
	 * use getPublicKey(ECParameterSpec) for it.
	 */
	@Override
	public PublicKey getPublicKey() {
		try {
			return new JcaPublicKeyConverter().setProvider(BC).getKey(publicKeyData());
		} catch (Exception e) {
			throw new IllegalStateException("Public key can not be decoded: " + e.getMessage(), e);
		}
	}

	/**
	 * The EC public key with the given domain parameters, for a key encoded without them.
	 */
	public PublicKey getPublicKey(ECParameterSpec domain) {
		try {
			byte[] point = ((ECDSAPublicKey) publicKeyData()).getPublicPointY();
			ECPublicKeySpec spec = new ECPublicKeySpec(ECPointUtil.decodePoint(domain.getCurve(), point), domain);
			return KeyFactory.getInstance("EC", BC).generatePublic(spec);
		} catch (Exception e) {
			throw new IllegalArgumentException("Public key can not be decoded: " + e.getMessage(), e);
		}
	}

	/**
	 * Checks the signature with the key, taking the algorithm from this certificate's key OID.
	 * For an authenticated request the outer signature is checked.
	 */
	@Override
	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		verify(key, publicKeyData().getUsage(), new JcaEACSignatureVerifierBuilder().setProvider(BC));
	}

	/**
	 * As verify(PublicKey), with the signature made by the named provider.
	 */
	@Override
	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		verify(key, publicKeyData().getUsage(), new JcaEACSignatureVerifierBuilder().setProvider(sigProvider));
	}

	/**
	 * Checks the signature with the key, the JCA algorithm name (e.g. "SHA256withECDSA") and the
	 * named provider. The plain r || s signature is converted by Bouncy Castle.
	 */
	public void verify(PublicKey key, String sigAlg, String provider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		ASN1ObjectIdentifier oid = SIGN_ALGOS.entrySet().stream().filter(e -> e.getValue().equals(sigAlg))
				.map(Map.Entry::getKey).findFirst().orElseThrow(() -> new NoSuchAlgorithmException(sigAlg));
		verify(key, oid, new JcaEACSignatureVerifierBuilder().setProvider(provider));
	}

	/**
	 * Checks the signature with the issuer's public key, which must carry domain parameters.
	 */
	public void verify(CardVerifiableCertificate issuer) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		PublicKey key;
		try {
			key = issuer.getPublicKey();
		} catch (IllegalStateException e) {
			throw new InvalidKeyException("Issuer key of " + issuer + " can not be used", e);
		}
		verify(key, issuer.publicKeyData().getUsage(), new JcaEACSignatureVerifierBuilder().setProvider(BC));
	}

	private void verify(PublicKey key, ASN1ObjectIdentifier oid, JcaEACSignatureVerifierBuilder builder) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		EACSignatureVerifier verifier;
		try {
			verifier = builder.build(oid, key);
		} catch (OperatorCreationException e) {
			if (e.getCause() instanceof NoSuchAlgorithmException) {
				throw (NoSuchAlgorithmException) e.getCause();
			}
			if (e.getCause() instanceof NoSuchProviderException) {
				throw (NoSuchProviderException) e.getCause();
			}
			throw new InvalidKeyException(e.getMessage(), e);
		}
		try (OutputStream out = verifier.getOutputStream()) {
			out.write(cvc.getSignedData());
		} catch (IOException e) {
			throw new SignatureException(e);
		}
		if (!verifier.verify(cvc.getSignature())) {
			throw new SignatureException("Signature of " + this + " does not verify");
		}
	}

	/**
	 * The JCA signature algorithm for a key OID, e.g. "SHA256withECDSA", or null if none maps.
	 */
	public static String signAlgoForOID(ObjectIdentifier oid) {
		return oid == null ? null : SIGN_ALGOS.get(new ASN1ObjectIdentifier(oid.toString()));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(isRequest() ? "CVC request" : "CVC");
		sb.append(" CHR=").append(getCertificateHolderReference());
		if (getCertificationAuthorityReference() != null) {
			sb.append(" CAR=").append(getCertificationAuthorityReference());
		}
		if (getOuterCertificationAuthorityReference() != null) {
			sb.append(" outer CAR=").append(getOuterCertificationAuthorityReference());
		}
		if (!isRequest()) {
			sb.append(" expires ").append(getCertificateExpirationDate());
		}
		return sb.toString();
	}
}
