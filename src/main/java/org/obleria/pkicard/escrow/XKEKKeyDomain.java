/*
 * Manages ephemeral EC keys on a SmartCard-HSM that are bound to the key domain whose UID is given
 * at construction, and uses them to derive an exchange key-encryption key (XKEK) with a peer so
 * keys can be wrapped out of or unwrapped into that domain. A caller first gets an ephemeral key,
 * either by generating one (which also builds its certificate chain) or by setting an existing
 * one. It then calls deriveXKEKWith with the peer's chain, and after that wrapKey or unwrapKey,
 * which call the provider's WRAP cipher with a null key so the card picks the wrapping key. The
 * ephemeral key and its chain are instance state shared by these calls. The getKey lookups return
 * null for keys of any other key domain.
 */
package org.obleria.pkicard.escrow;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.service.eac20.EAC20;
import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMECPrivateKeySpec;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMKey;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMPrivateKey;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMParameterSpec;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.cardcontact.tlv.TLVEncodingException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import opencard.core.OpenCardException;
import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;

import org.obleria.pkidm.action.ServiceRequestActionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XKEKKeyDomain {
	private final Logger logger = LoggerFactory.getLogger(XKEKKeyDomain.class);

	/**
	 * Every key store, key generator, cipher and card service call in this class goes through this
	 * provider.
	 */
	private SmartCardHSMProvider provider;
	
	/**
	 * Compared byte by byte with Arrays.equals, both to pick the domain for new keys and to filter
	 * keys returned by getKey.
	 */
	private byte [] kdUID;
	/**
	 * Set by generateEphemeralKey or setEphemeralKey; deriveXKEKWith and deleteEphemeralKey throw
	 * while it is null.
	 */
	private SmartCardHSMPrivateKey ephemeralKey; /* Ephemeral key */
	/**
	 * Only generateEphemeralKey sets this, so it stays stale or null when the key was supplied
	 * through setEphemeralKey.
	 */
	private SmartCardHSMCertificateChainTLV ephemeralChain; /* Certificate chain of ephemeral key */
	
	public XKEKKeyDomain(SmartCardHSMProvider provider, byte [] kdUID) {
		this.provider = provider;
		this.kdUID = kdUID;
	}
	
	/**
	 * The label is the escrow name plus a fixed suffix, e.g. "hr" becomes "hr.export"; a second
	 * call with the same name replaces the first key.
	 */
	public SmartCardHSMPrivateKey generateExportKey(String escrowName) {
		String label = escrowName + ".export";
		return generateEphemeralKey(label);
	}

	public SmartCardHSMPrivateKey generateExchangeKey(String escrowName) {
		String label = escrowName + ".exchange";
		return generateEphemeralKey(label);
	}

	/**
	 * Builds a Brainpool P-256 key spec bound to the configured key domain, generates the key pair
	 * on the card under the label, then pairs the new key's certificate with the card's own chain.
	 * The key is kept as the ephemeral key and also returned.
	 */
	public SmartCardHSMPrivateKey generateEphemeralKey(String label) {
		logger.debug("Generate ephemeral key " + label);

		KeyStore ks;
		try {
			ks = KeyStore.getInstance("SmartCardHSMKeyStore", provider);
			// A KeyStore must be loaded before any other call; no load parameters or password are
			// passed.
			ks.load(null);
			
			// Any existing key with the same label is removed first, so only the newest key
			// carries the label; that old key is lost even if a later step fails.
			if (ks.containsAlias(label)) {
				ks.deleteEntry(label);
			}
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
			logger.error("Removing old key failed", e);
			throw new ServiceRequestActionException("Removing old key failed", e);
		}		
		

		SmartCardHSMECPrivateKeySpec ecSpec = new SmartCardHSMECPrivateKeySpec(EAC20.getECParameterSpecforBrainpoolP256r1());
		ecSpec.setAlgorithmList(new byte[] {(byte) 0x84}); /* Permit for ECDH */

		KeyDomain kd = null;
		try {
			SmartCardHSMCardService service = provider.getSmartCardHSMCardService();

			// Linear search; the first domain whose UID matches wins.
			for (KeyDomain keyDomain : service.getKeyDomains()) {
				if (Arrays.equals(keyDomain.getKeyDomainUID(), kdUID)) {
					kd = keyDomain;
					break;
				}
			}
		} catch (OpenCardException e) {
			logger.error("Key Domain enumeration failed", e);
			throw new ServiceRequestActionException("Key Domain enumeration failed", e);
		}

		// Reached after the old key was already deleted, so a missing domain leaves no key under
		// this label.
		if (kd == null) {
			throw new ServiceRequestActionException("Escrow key domain not found");
		}

		ecSpec.setKeyDomain(kd);
		
		SmartCardHSMParameterSpec hsmParam = new SmartCardHSMParameterSpec(label, ecSpec);

		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC//ECDSA-SHA-256", provider);
			kpg.initialize(hsmParam, null);

			KeyPair kp = kpg.generateKeyPair();
			// Replaces the reference to any earlier ephemeral key without deleting that key from
			// the card.
			ephemeralKey = (SmartCardHSMPrivateKey) kp.getPrivate();
		} catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
			logger.error("Generating export key failed", e);
			throw new ServiceRequestActionException("Generating export key failed", e);
		}

		try {
			// Index 1 and index 0 of the card's own chain are used, so the card must report at
			// least two certificates or this throws.
			CardVerifiableCertificate [] chain = provider.getSmartCardHSMCardService().getCertificateChain();
			ephemeralChain = new SmartCardHSMCertificateChainTLV(chain[1], chain[0], (CardVerifiableCertificate) ks.getCertificate(label));
		} catch (KeyStoreException | CardServiceException | CardTerminalException | CertificateEncodingException e) {
			logger.error("Public key not found for label " + label, e);
			throw new ServiceRequestActionException("Public key not found", e);
		}
		
		return ephemeralKey;
	}

	/**
	 * Throws rather than doing nothing when no ephemeral key is held.
	 */
	public void deleteEphemeralKey() {
		if (ephemeralKey == null) {
			throw new ServiceRequestActionException("No ephemeral key has been set or generated");
		}
		deleteKey(ephemeralKey);
	}

	/**
	 * Deletes by label through the key store; if no entry has that label, nothing is deleted and
	 * no error is raised.
	 */
	public void deleteKey(SmartCardHSMKey key) {
		if (key == null) {
			throw new ServiceRequestActionException("Missing key parameter");
		}
		
		String label = key.getLabel();
		logger.debug("Delete key " + label);

		KeyStore ks;
		try {
			ks = KeyStore.getInstance("SmartCardHSMKeyStore", provider);
			ks.load(null);
			
			if (ks.containsAlias(label)) {
				ks.deleteEntry(label);
			}
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
			logger.error("Deletion of key " + label + " failed", e);
			throw new ServiceRequestActionException("Deletion of key " + label + " failed", e);
		}

	}
	
	public SmartCardHSMPrivateKey getEphemeralKey() {
		return ephemeralKey;
	}

	public void setEphemeralKey(SmartCardHSMPrivateKey ephemeralKey) {
		this.ephemeralKey = ephemeralKey;
	}

	public SmartCardHSMCertificateChainTLV getEphemeralChain() {
		return ephemeralChain;
	}

	/**
	 * Splits the TLV chain into certificate, device certificate and DICA certificate; a parse
	 * failure becomes "Invalid peer chain" without the cause attached.
	 */
	public void deriveXKEKWith(SmartCardHSMCertificateChainTLV peerChain) {
		try {
			deriveXKEKWith(peerChain.getCertificate(), peerChain.getDeviceCertificate(), peerChain.getDICACertificate());
		} catch (CertificateException | TLVEncodingException e) {
			throw new ServiceRequestActionException("Invalid peer chain");
		}
	}
	
	/**
	 * Expects at least three entries in the order certificate, device certificate, DICA
	 * certificate; fewer throws IndexOutOfBoundsException.
	 */
	public void deriveXKEKWith(List<CardVerifiableCertificate> peerChain) {
		deriveXKEKWith(peerChain.get(0), peerChain.get(1), peerChain.get(2));
	}
	
	/**
	 * The card verifies the peer chain first; if that fails, no XKEK is derived and the card error
	 * is wrapped with the peer certificate in the message.
	 */
	public void deriveXKEKWith(CardVerifiableCertificate peerCert, CardVerifiableCertificate peerDeviceCert, CardVerifiableCertificate peerDICACert) {
		if (ephemeralKey == null) {
			throw new ServiceRequestActionException("No ephemeral key has been set or generated");
		}
		
		CardVerifiableCertificate [] chain = new CardVerifiableCertificate [3];
		chain[0] = peerCert;
		chain[1] = peerDeviceCert;
		chain[2] = peerDICACert;
		try {
			SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
			service.verifyCertificateChain(chain);
			// Derivation uses only the on-card reference of the ephemeral key plus the peer
			// certificate.
			service.deriveXKEK(ephemeralKey.getKeyRef(), peerCert);
		} catch (OpenCardException e) {
			logger.error("XKEK derivation failed", e);
			throw new ServiceRequestActionException("Could not derive XKEK with peer " + peerCert  + ": " + e.getMessage(), e);
		}
	}
	
	public byte [] wrapKey(Key key) {
		try {
			Cipher cipher = Cipher.getInstance("WRAP", provider);
			// A null key is passed on purpose; the provider's WRAP cipher is not given a key by
			// the caller.
			cipher.init(Cipher.WRAP_MODE, (Key) null);

			return cipher.wrap(key);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException e) {
			logger.error("Wrapping key failed", e);
			throw new ServiceRequestActionException("Wrapping key failed", e);
		}
	}
	
	public SmartCardHSMKey unwrapKey(byte [] wrappedKey) {
		try {
			Cipher cipher = Cipher.getInstance("WRAP", provider);
			cipher.init(Cipher.UNWRAP_MODE, (Key) null);

			// The result is cast to SmartCardHSMKey, so the provider must return a card-resident
			// key for the unwrapped blob.
			return (SmartCardHSMKey) cipher.unwrap(wrappedKey, null, Cipher.PRIVATE_KEY);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
			logger.error("Unwrapping key failed", e);
			throw new ServiceRequestActionException("Unwrapping key failed", e);
		}		
	}

	/**
	 * Returns null both when the alias is unknown and when the key belongs to a different key
	 * domain, so callers cannot tell these cases apart.
	 */
	public SmartCardHSMKey getKey(String alias) {
		try {
			KeyStore ks = KeyStore.getInstance("SmartCardHSMKeyStore", provider);
			ks.load(null);
			
			// No password is given; the cast requires the provider to return a SmartCardHSMKey.
			SmartCardHSMKey key = (SmartCardHSMKey) ks.getKey(alias, null);
			if (key == null) {
				return null;
			}
			
			/* Only return key if it belongs to the Key Domain the escrow is bound to */
			if (!Arrays.equals(kdUID, key.getKeyDomain().getKeyDomainUID())) {
				return null;
			}
			
			return key;
			
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException | UnrecoverableKeyException e) {
			logger.error("Get key failed", e);
			throw new ServiceRequestActionException("Get key failed", e);
		}
	}

	/**
	 * Resolves the card alias for the key ID, then applies the same key-domain filter as the alias
	 * lookup.
	 */
	public SmartCardHSMKey getKey(byte [] keyId) {
		SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
		try {
			String alias = service.getAliasForKeyId(keyId);
			return getKey(alias);
		} catch (OpenCardException e) {
			logger.error("Get key failed", e);
			throw new ServiceRequestActionException("Get key failed", e);
		}
	}
}
