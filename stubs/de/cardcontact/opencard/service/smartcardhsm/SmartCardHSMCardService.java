/*
 * Stand-in for the card service of an HSM token. The device is not rebuilt: this is a plain
 * software token with real EC keys (Bouncy Castle), a device certificate chain device <- DICA <-
 * SRCA, key domain slots, and key wrapping between tokens of one XKEK key domain.
 */
package de.cardcontact.opencard.service.smartcardhsm;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.KeyAgreement;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.eac.CertificateHolderAuthorization;
import org.bouncycastle.asn1.eac.EACObjectIdentifiers;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.Wrapper;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.RFC5649WrapEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.eac.TrustStore;
import de.cardcontact.opencard.eac.cvc.CVCertificateGenerator;
import de.cardcontact.opencard.eac.cvc.CVCertificateRequestGenerator;
import de.cardcontact.opencard.eac.cvc.CertificateEffectiveDate;
import de.cardcontact.opencard.eac.cvc.CertificateExpirationDate;
import de.cardcontact.opencard.eac.cvc.CertificateHolderAuthorizationTemplate;
import de.cardcontact.opencard.eac.cvc.CertificateHolderReference;
import de.cardcontact.opencard.eac.cvc.CertificationAuthorityReference;
import de.cardcontact.opencard.service.eac20.EAC20;
import de.cardcontact.opencard.service.isocard.CHVCardServiceWithControl.PasswordStatus;
import de.cardcontact.tlv.ObjectIdentifier;

import opencard.core.OpenCardException;
import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;

public class SmartCardHSMCardService {

	/** The number of key domain slots of a token */
	private static final int KEY_DOMAIN_SLOTS = 4;

	private static final String SRCA_CHR = "XXSRCA00001";

	private static final String DICA_CHR = "XXDICA00001";

	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	/* SRCA and DICA are made once per JVM and shared by all stand-in tokens. */
	private static CardVerifiableCertificate srcaCert;

	private static CardVerifiableCertificate dicaCert;

	private static PrivateKey dicaKey;

	private final KeyPair deviceKey;

	private final CardVerifiableCertificate deviceCert;

	private final String id;

	private final TrustStore trustStore;

	private final byte[] defaultKeyDomainUID = new byte[8];

	private final List<KeyDomain> keyDomains = new ArrayList<>();

	/** Entries by label */
	private final Map<String, SmartCardHSMEntry> entries = new LinkedHashMap<>();

	private PasswordStatus passwordStatus = PasswordStatus.NOT_VERIFIED;

	private boolean secureAuthenticatedSession;

	private int nextKeyRef = 1;

	/**
	 * Creates a token. Its device certificate has the CHR deviceName + "00000" and is signed by the
	 * DICA, so the token path is "/XXSRCA/XXDICA/" + deviceName. Use a distinct name of at least
	 * two characters per token.
	 */
	public SmartCardHSMCardService(String deviceName) throws GeneralSecurityException {
		createIssuers();
		deviceKey = generateKeyPair();
		deviceCert = certify(deviceName + "00000", DICA_CHR, 0x00, deviceKey.getPublic(), dicaKey);
		trustStore = new TrustStore(srcaCert);
		id = "/" + srcaCert.getCertificateHolderReference().getHolder()
				+ "/" + dicaCert.getCertificateHolderReference().getHolder()
				+ "/" + deviceCert.getCertificateHolderReference().getHolder();
		new SecureRandom().nextBytes(defaultKeyDomainUID);
		for (int i = 0; i < KEY_DOMAIN_SLOTS; i++) {
			keyDomains.add(new KeyDomain());
		}
	}

	private static synchronized void createIssuers() throws GeneralSecurityException {
		if (srcaCert == null) {
			KeyPair srca = generateKeyPair();
			KeyPair dica = generateKeyPair();
			srcaCert = certify(SRCA_CHR, SRCA_CHR, 0xC0, srca.getPublic(), srca.getPrivate());
			dicaCert = certify(DICA_CHR, SRCA_CHR, 0x80, dica.getPublic(), srca.getPrivate());
			dicaKey = dica.getPrivate();
		}
	}

	private static KeyPair generateKeyPair() throws GeneralSecurityException {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", BC);
		kpg.initialize(EAC20.getECParameterSpecforBrainpoolP256r1());
		return kpg.generateKeyPair();
	}

	private static CardVerifiableCertificate certify(String chr, String car, int role, PublicKey publicKey, PrivateKey signingKey) throws GeneralSecurityException {
		CVCertificateGenerator gen = new CVCertificateGenerator(BC);
		gen.setCertificateEffectiveDate(new CertificateEffectiveDate(LocalDate.now()));
		gen.setCertificateExpirationDate(new CertificateExpirationDate(LocalDate.now().plusYears(10)));
		gen.setCertificationAuthorityReference(new CertificationAuthorityReference(car));
		gen.setCertificateHolderReference(new CertificateHolderReference(chr));
		ObjectIdentifier roleOID = new ObjectIdentifier(CertificateHolderAuthorization.id_role_EAC.getId());
		gen.setCertificateHolderAuthorizationTemplate(new CertificateHolderAuthorizationTemplate(roleOID, new byte[] { (byte) role }));
		gen.setPublicKey(publicKey, new ObjectIdentifier(EACObjectIdentifiers.id_TA_ECDSA_SHA_256.getId()));
		return new CardVerifiableCertificate(gen.generate(signingKey).getBytes());
	}

	/* -------- Driving the token (tests and examples) -------- */

	/**
	 * Sets the status of the user PIN, e.g. VERIFIED after a login.
	 */
	public void setPasswordStatus(PasswordStatus passwordStatus) {
		this.passwordStatus = passwordStatus;
	}

	public void setSecureAuthenticatedSession(boolean secureAuthenticatedSession) {
		this.secureAuthenticatedSession = secureAuthenticatedSession;
	}

	/* -------- Members the project calls -------- */

	/**
	 * The token path "/" + SRCA holder + "/" + DICA holder + "/" + device holder.
	 */
	public String getId() {
		return id;
	}

	public int getVersion() {
		return 0x0100;
	}

	public int getPlatform() {
		return 0;
	}

	/**
	 * The device certificate at index 0 and the DICA certificate at index 1.
	 */
	public CardVerifiableCertificate[] getCertificateChain() throws CardServiceException, CardTerminalException {
		return new CardVerifiableCertificate[] { deviceCert, dicaCert };
	}

	/**
	 * Holds the SRCA certificate.
	 */
	public TrustStore getTrustStore() {
		return trustStore;
	}

	/**
	 * The key domain slots, created or free.
	 */
	public List<KeyDomain> getKeyDomains() throws OpenCardException {
		return Collections.unmodifiableList(keyDomains);
	}

	public byte[] getDefaultKeyDomainUID() throws OpenCardException {
		return defaultKeyDomainUID;
	}

	/**
	 * The status of the user PIN. The stand-in has one PIN; domain and number are not used.
	 */
	public PasswordStatus getPasswordStatus(Object domain, int number) throws CardServiceException, CardTerminalException {
		return passwordStatus;
	}

	public boolean isSecureAuthenticatedSession() {
		return secureAuthenticatedSession;
	}

	public synchronized List<String> getAliases() {
		return new ArrayList<>(entries.keySet());
	}

	/**
	 * The entry with the label, or null.
	 */
	public synchronized SmartCardHSMEntry getSmartCardHSMEntry(String alias) {
		return entries.get(alias);
	}

	/**
	 * The label of the key with the key id, or null.
	 */
	public synchronized String getAliasForKeyId(byte[] keyId) throws OpenCardException {
		for (Map.Entry<String, SmartCardHSMEntry> e : entries.entrySet()) {
			SmartCardHSMKey key = e.getValue().getKey();
			if (key != null && Arrays.equals(key.getKeyId(), keyId)) {
				return e.getKey();
			}
		}
		return null;
	}

	/**
	 * Each certificate must verify under the next one. The last must be self-signed or verify
	 * under the trusted certificate for its CAR (the outer CAR of an authenticated request).
	 */
	public void verifyCertificateChain(CardVerifiableCertificate[] chain) throws CardServiceException {
		try {
			for (int i = 0; i < chain.length - 1; i++) {
				chain[i].verify(chain[i + 1]);
			}
			CardVerifiableCertificate last = chain[chain.length - 1];
			CertificationAuthorityReference car = last.getOuterCertificationAuthorityReference();
			if (car == null) {
				car = last.getCertificationAuthorityReference();
			}
			if (car == null || car.toString().equals(last.getCertificateHolderReference().toString())) {
				last.verify(last);
			} else {
				CardVerifiableCertificate trusted = trustStore.getTrustedCertificate(car);
				if (trusted == null) {
					throw new CardServiceException("No trusted certificate for " + car);
				}
				last.verify(trusted);
			}
		} catch (GeneralSecurityException e) {
			throw new CardServiceException("Certificate chain does not verify: " + e.getMessage(), e);
		}
	}

	/**
	 * Creates an XKEK key domain in the free slot. The UID is the subject public key identifier
	 * of the group signer's key, so all tokens joined with the same group signer share it. The
	 * membership is not checked by the stand-in.
	 */
	public synchronized void createXKEKKeyDomain(KeyDomain keyDomain, CardVerifiableCertificate groupSignerCert, byte[] keyDomainMembership) throws CardServiceException {
		if (!keyDomains.contains(keyDomain) || keyDomain.isCreated()) {
			throw new CardServiceException("The key domain slot is not free on this token");
		}
		keyDomain.create(groupSignerCert.getSubjectPublicKeyIdentifier());
	}

	/**
	 * Frees the slot and deletes the keys of the domain. Returns false when the domain is not
	 * created on this token.
	 */
	public synchronized boolean deleteKeyDomain(KeyDomain keyDomain) {
		if (!keyDomains.contains(keyDomain) || !keyDomain.isCreated()) {
			return false;
		}
		entries.values().removeIf(e -> e.getKey() != null && e.getKey().getKeyDomain() == keyDomain);
		keyDomain.delete();
		return true;
	}

	/**
	 * Derives the XKEK of the key domain of the key with keyRef: ECDH of that key with the peer's
	 * public key, then SHA-256 over the shared secret and the key domain UID.
	 */
	public synchronized void deriveXKEK(int keyRef, CardVerifiableCertificate peerCert) throws CardServiceException {
		SmartCardHSMKey key = null;
		for (SmartCardHSMEntry e : entries.values()) {
			if (e.getKey() != null && e.getKey().getKeyRef() == keyRef) {
				key = e.getKey();
			}
		}
		if (key == null || key.getKeyDomain() == null) {
			throw new CardServiceException("No key " + keyRef + " in an XKEK key domain");
		}
		try {
			PublicKey peerKey;
			if (peerCert.getECParameterSpec() != null) {
				peerKey = peerCert.getPublicKey();
			} else {
				peerKey = peerCert.getPublicKey(((ECPrivateKey) key.privateKey).getParams());
			}
			KeyAgreement ka = KeyAgreement.getInstance("ECDH", BC);
			ka.init(key.privateKey);
			ka.doPhase(peerKey, true);
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(ka.generateSecret());
			md.update(key.getKeyDomain().getKeyDomainUID());
			key.getKeyDomain().xkek = md.digest();
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new CardServiceException("XKEK derivation failed: " + e.getMessage(), e);
		}
	}

	/* -------- Operations of the stand-in provider -------- */

	/**
	 * Generates an EC key under the label. Its certificate is an authenticated request: CHR (from
	 * the spec, else the label), CAR (from the spec, else the CHR), signed by the new key and then
	 * by the device key with the device CHR as outer CAR. The key id is that certificate's subject
	 * public key identifier.
	 */
	public synchronized KeyPair generateKeyPair(String label, SmartCardHSMPrivateKeySpec spec) throws GeneralSecurityException {
		if (!(spec instanceof SmartCardHSMECPrivateKeySpec)) {
			throw new InvalidAlgorithmParameterException("The stand-in token makes EC keys only");
		}
		if (spec.keyDomain != null && (!keyDomains.contains(spec.keyDomain) || !spec.keyDomain.isCreated())) {
			throw new InvalidAlgorithmParameterException("The key domain is not created on this token");
		}
		if (entries.containsKey(label)) {
			throw new InvalidAlgorithmParameterException("A key with label " + label + " does already exist");
		}
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", BC);
		kpg.initialize(((SmartCardHSMECPrivateKeySpec) spec).domainParameter);
		KeyPair kp = kpg.generateKeyPair();

		CVCertificateRequestGenerator gen = new CVCertificateRequestGenerator(BC);
		String chr = spec.chr != null ? spec.chr : label;
		gen.setCertificateHolderReference(new CertificateHolderReference(chr));
		// A request without a CAR names its own CHR, as a self-signed request does.
		gen.setCertificationAuthorityReference(new CertificationAuthorityReference(spec.car != null ? spec.car : chr));
		gen.setPublicKey(kp.getPublic());
		CertificationAuthorityReference outerCAR = new CertificationAuthorityReference(deviceCert.getCertificateHolderReference().toString());
		CardVerifiableCertificate cert = new CardVerifiableCertificate(gen.generate(kp.getPrivate(), deviceKey.getPrivate(), outerCAR).getBytes());

		SmartCardHSMPrivateKey key = new SmartCardHSMPrivateKey(this, label, nextKeyRef++, cert.getSubjectPublicKeyIdentifier(),
				spec.keyDomain, spec.algorithms, spec.useCounter, kp.getPrivate());
		entries.put(label, new SmartCardHSMEntry(key, cert));
		return new KeyPair(kp.getPublic(), key);
	}

	public synchronized void deleteEntry(String alias) {
		entries.remove(alias);
	}

	/**
	 * Sets the certificate of the key with the label, or adds a certificate entry.
	 */
	public synchronized void setCertificate(String alias, CardVerifiableCertificate certificate) {
		SmartCardHSMEntry entry = entries.get(alias);
		if (entry == null) {
			entries.put(alias, new SmartCardHSMEntry(null, certificate));
		} else {
			entry.setCertificate(certificate);
		}
	}

	/**
	 * Signs with the token key and the JCA algorithm, counting down its use counter. The
	 * signature is DER encoded, as from any JCA provider.
	 */
	public synchronized byte[] sign(SmartCardHSMKey key, String algorithm, byte[] data) throws SignatureException {
		if (key.useCounter == 0) {
			throw new SignatureException("The use counter of key " + key.getLabel() + " is exhausted");
		}
		try {
			Signature signature = Signature.getInstance(algorithm, BC);
			signature.initSign(key.privateKey);
			signature.update(data);
			byte[] result = signature.sign();
			if (key.useCounter > 0) {
				key.useCounter--;
			}
			return result;
		} catch (GeneralSecurityException e) {
			throw new SignatureException("Signing failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Wraps a key of this token with the XKEK of its key domain (AES key wrap with padding). The
	 * blob holds the key domain UID and the wrapped label, private key, certificate, use counter
	 * and algorithm list.
	 */
	public synchronized byte[] wrapKey(SmartCardHSMKey key) throws InvalidKeyException {
		KeyDomain kd = key.getKeyDomain();
		if (key.getCardService() != this || kd == null || kd.xkek == null) {
			throw new InvalidKeyException("Key " + key.getLabel() + " is not in a key domain with an XKEK on this token");
		}
		try {
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(new DERUTF8String(key.getLabel()));
			v.add(new DEROctetString(key.privateKey.getEncoded()));
			v.add(new DEROctetString(entries.get(key.getLabel()).getCertificate().getEncoded()));
			v.add(new ASN1Integer(key.useCounter));
			if (key.getAlgorithms() != null) {
				v.add(new DEROctetString(key.getAlgorithms()));
			}
			byte[] plain = new DERSequence(v).getEncoded();
			Wrapper wrapper = new RFC5649WrapEngine(AESEngine.newInstance());
			wrapper.init(true, new KeyParameter(kd.xkek));
			byte[] wrapped = wrapper.wrap(plain, 0, plain.length);
			ASN1EncodableVector blob = new ASN1EncodableVector();
			blob.add(new DEROctetString(kd.getKeyDomainUID()));
			blob.add(new DEROctetString(wrapped));
			return new DERSequence(blob).getEncoded();
		} catch (IOException | GeneralSecurityException e) {
			throw new InvalidKeyException("Wrapping key " + key.getLabel() + " failed", e);
		}
	}

	/**
	 * Unwraps a blob made by wrapKey into a new key on this token, in the key domain with the same
	 * UID, which must have its XKEK. The key keeps label, key id and certificate.
	 */
	public synchronized SmartCardHSMKey unwrapKey(byte[] blob) throws InvalidKeyException {
		try {
			ASN1Sequence outer = ASN1Sequence.getInstance(blob);
			byte[] uid = octets(outer, 0);
			KeyDomain kd = null;
			for (KeyDomain d : keyDomains) {
				if (Arrays.equals(d.getKeyDomainUID(), uid) && d.xkek != null) {
					kd = d;
				}
			}
			if (kd == null) {
				throw new InvalidKeyException("No key domain with an XKEK for the wrapped key on this token");
			}
			byte[] wrapped = octets(outer, 1);
			Wrapper wrapper = new RFC5649WrapEngine(AESEngine.newInstance());
			wrapper.init(false, new KeyParameter(kd.xkek));
			ASN1Sequence inner = ASN1Sequence.getInstance(wrapper.unwrap(wrapped, 0, wrapped.length));
			String label = DERUTF8String.getInstance(inner.getObjectAt(0)).getString();
			if (entries.containsKey(label)) {
				throw new InvalidKeyException("A key with label " + label + " does already exist");
			}
			PrivateKey privateKey = KeyFactory.getInstance("EC", BC).generatePrivate(new PKCS8EncodedKeySpec(octets(inner, 1)));
			CardVerifiableCertificate cert = new CardVerifiableCertificate(octets(inner, 2));
			int useCounter = ASN1Integer.getInstance(inner.getObjectAt(3)).intValueExact();
			byte[] algorithms = inner.size() > 4 ? octets(inner, 4) : null;
			SmartCardHSMPrivateKey key = new SmartCardHSMPrivateKey(this, label, nextKeyRef++, cert.getSubjectPublicKeyIdentifier(),
					kd, algorithms, useCounter, privateKey);
			entries.put(label, new SmartCardHSMEntry(key, cert));
			return key;
		} catch (InvalidKeyException e) {
			throw e;
		} catch (InvalidCipherTextException | GeneralSecurityException | IllegalArgumentException e) {
			throw new InvalidKeyException("Unwrapping failed: " + e.getMessage(), e);
		}
	}

	private static byte[] octets(ASN1Sequence seq, int index) {
		return ASN1OctetString.getInstance(seq.getObjectAt(index)).getOctets();
	}
}
