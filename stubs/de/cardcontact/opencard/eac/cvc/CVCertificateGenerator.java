/*
 * Stand-in for the generator of card verifiable certificates. Bouncy Castle's EAC classes encode
 * and sign the certificate; the signature is made with Signature.getInstance(algorithm, provider),
 * so a token key signs through its token's provider.
 */
package de.cardcontact.opencard.eac.cvc;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.eac.EACObjectIdentifiers;
import org.bouncycastle.asn1.eac.ECDSAPublicKey;
import org.bouncycastle.asn1.eac.PublicKeyDataObject;
import org.bouncycastle.eac.EACCertificateBuilder;
import org.bouncycastle.eac.EACException;
import org.bouncycastle.eac.jcajce.JcaPublicKeyConverter;
import org.bouncycastle.eac.operator.jcajce.JcaEACSignerBuilder;
import org.bouncycastle.operator.OperatorCreationException;

import de.cardcontact.tlv.ObjectIdentifier;

public class CVCertificateGenerator {

	/** Used when no signature algorithm is given */
	static final String DEFAULT_SIGN_ALGO = "SHA256withECDSA";

	private final Provider provider;

	private CertificateEffectiveDate effectiveDate;

	private CertificateExpirationDate expirationDate;

	private CertificationAuthorityReference car;

	private CertificateHolderReference chr;

	private CertificateHolderAuthorizationTemplate chat;

	private PublicKey publicKey;

	private ObjectIdentifier publicKeyOID;

	private boolean withDomainParameter = true;

	/**
	 * The provider makes the signature.
	 */
	public CVCertificateGenerator(Provider provider) {
		this.provider = provider;
	}

	public void setCertificateEffectiveDate(CertificateEffectiveDate effectiveDate) {
		this.effectiveDate = effectiveDate;
	}

	public void setCertificateExpirationDate(CertificateExpirationDate expirationDate) {
		this.expirationDate = expirationDate;
	}

	public void setCertificationAuthorityReference(CertificationAuthorityReference car) {
		this.car = car;
	}

	public void setCertificateHolderReference(CertificateHolderReference chr) {
		this.chr = chr;
	}

	public void setCertificateHolderAuthorizationTemplate(CertificateHolderAuthorizationTemplate chat) {
		this.chat = chat;
	}

	/**
	 * The key is encoded under the given OID; a null OID means ECDSA with SHA-256.
	 */
	public void setPublicKey(PublicKey publicKey, ObjectIdentifier publicKeyOID) {
		this.publicKey = publicKey;
		this.publicKeyOID = publicKeyOID;
	}

	/**
	 * Whether the EC domain parameters are encoded with the key. The default is true.
	 */
	public void withDomainParameter(boolean withDomainParameter) {
		this.withDomainParameter = withDomainParameter;
	}

	/**
	 * Signs with SHA256withECDSA.
	 */
	public CVCertificate generate(PrivateKey signingKey) throws GeneralSecurityException {
		return generate(signingKey, DEFAULT_SIGN_ALGO);
	}

	/**
	 * Signs with the named algorithm, e.g. "SHA256withECDSA", through the generator's provider.
	 * All fields must be set.
	 */
	public CVCertificate generate(PrivateKey signingKey, String signAlgo) throws GeneralSecurityException {
		try {
			EACCertificateBuilder builder = new EACCertificateBuilder(
					new org.bouncycastle.asn1.eac.CertificationAuthorityReference("", car.toString(), ""),
					encodePublicKey(publicKey, publicKeyOID, withDomainParameter),
					new org.bouncycastle.asn1.eac.CertificateHolderReference("", chr.toString(), ""),
					chat.toASN1(), effectiveDate.toPackedDate(), expirationDate.toPackedDate());
			JcaEACSignerBuilder signer = new JcaEACSignerBuilder().setProvider(provider);
			return new CVCertificate(builder.build(signer.build(signAlgo, signingKey)).toASN1Structure().getEncoded());
		} catch (OperatorCreationException | EACException | IOException e) {
			throw failure(e);
		}
	}

	/**
	 * The public key data object; for EC keys with or without domain parameters.
	 */
	static PublicKeyDataObject encodePublicKey(PublicKey key, ObjectIdentifier oid, boolean withDomainParameter) {
		ASN1ObjectIdentifier usage = oid == null ? EACObjectIdentifiers.id_TA_ECDSA_SHA_256 : new ASN1ObjectIdentifier(oid.toString());
		PublicKeyDataObject pkdo = new JcaPublicKeyConverter().getPublicKeyDataObject(usage, key);
		if (pkdo instanceof ECDSAPublicKey && !withDomainParameter) {
			pkdo = new ECDSAPublicKey(usage, ((ECDSAPublicKey) pkdo).getPublicPointY());
		}
		return pkdo;
	}

	/**
	 * Reports the first security exception in the cause chain, e.g. from the signing provider.
	 */
	static GeneralSecurityException failure(Exception e) {
		for (Throwable c = e; c != null; c = c.getCause()) {
			if (c instanceof GeneralSecurityException) {
				return (GeneralSecurityException) c;
			}
		}
		return new GeneralSecurityException(e.getMessage(), e);
	}
}
