/*
 * Stand-in for a key on the HSM token. The key material stays on the token: getEncoded returns
 * null.
 */
package de.cardcontact.opencard.service.smartcardhsm;

import java.security.Key;
import java.security.PrivateKey;

public abstract class SmartCardHSMKey implements Key {

	private final SmartCardHSMCardService cardService;

	private final String label;

	private final int keyRef;

	private final byte[] keyId;

	private final KeyDomain keyDomain;

	private final byte[] algorithms;

	/** Signatures left, or -1 for a key without use counter */
	int useCounter;

	/** The software key behind the token key */
	final PrivateKey privateKey;

	SmartCardHSMKey(SmartCardHSMCardService cardService, String label, int keyRef, byte[] keyId, KeyDomain keyDomain,
			byte[] algorithms, int useCounter, PrivateKey privateKey) {
		this.cardService = cardService;
		this.label = label;
		this.keyRef = keyRef;
		this.keyId = keyId;
		this.keyDomain = keyDomain;
		this.algorithms = algorithms;
		this.useCounter = useCounter;
		this.privateKey = privateKey;
	}

	public SmartCardHSMCardService getCardService() {
		return cardService;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * The key reference on the token, unique per token.
	 */
	public int getKeyRef() {
		return keyRef;
	}

	/**
	 * The key id: the subject public key identifier of the key's certificate.
	 */
	public byte[] getKeyId() {
		return keyId.clone();
	}

	/**
	 * The key domain, or null for a key in the token's default key domain.
	 */
	public KeyDomain getKeyDomain() {
		return keyDomain;
	}

	/**
	 * The permitted algorithm identifiers, or null when the key is not restricted.
	 */
	public byte[] getAlgorithms() {
		return algorithms == null ? null : algorithms.clone();
	}

	public boolean hasKeyUseCounter() {
		return useCounter >= 0;
	}

	/**
	 * Signatures left; -1 (never zero) for a key without use counter.
	 */
	public int getUseCounter() {
		return useCounter;
	}

	@Override
	public String getAlgorithm() {
		return privateKey.getAlgorithm();
	}

	@Override
	public String getFormat() {
		return null;
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}
}
