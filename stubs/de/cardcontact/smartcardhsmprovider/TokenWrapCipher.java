/*
 * Part of the stand-in provider of the HSM token: the Cipher "WRAP". It is initialized without a
 * key; wrap uses the XKEK of the key's key domain, unwrap makes a new key on this token. It does
 * not encrypt data.
 */
package de.cardcontact.smartcardhsmprovider;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMKey;

class TokenWrapCipher extends CipherSpi {

	private final SmartCardHSMProvider provider;

	TokenWrapCipher(SmartCardHSMProvider provider) {
		this.provider = provider;
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		throw new NoSuchAlgorithmException("WRAP has no modes");
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		throw new NoSuchPaddingException("WRAP has no padding");
	}

	@Override
	protected int engineGetBlockSize() {
		return 0;
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		return 0;
	}

	@Override
	protected byte[] engineGetIV() {
		return null;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		return null;
	}

	/**
	 * The key is not used (callers pass null): the token picks the XKEK.
	 */
	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) {
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) {
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) {
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		throw new IllegalStateException("WRAP only wraps and unwraps keys");
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
		throw new IllegalStateException("WRAP only wraps and unwraps keys");
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {
		throw new IllegalStateException("WRAP only wraps and unwraps keys");
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
		throw new IllegalStateException("WRAP only wraps and unwraps keys");
	}

	/**
	 * Wraps a key of this token with the XKEK of its key domain.
	 */
	@Override
	protected byte[] engineWrap(Key key) throws InvalidKeyException {
		if (!(key instanceof SmartCardHSMKey)) {
			throw new InvalidKeyException("Not a token key");
		}
		return provider.getSmartCardHSMCardService().wrapKey((SmartCardHSMKey) key);
	}

	/**
	 * Unwraps the blob into a new key on this token and returns that SmartCardHSMKey. Algorithm
	 * and type are not used.
	 */
	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException {
		return provider.getSmartCardHSMCardService().unwrapKey(wrappedKey);
	}
}
