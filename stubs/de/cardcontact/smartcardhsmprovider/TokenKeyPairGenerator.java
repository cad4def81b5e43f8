/*
 * Part of the stand-in provider of the HSM token: the KeyPairGenerator. It takes a
 * SmartCardHSMParameterSpec and generates the key on the token.
 */
package de.cardcontact.smartcardhsmprovider;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

class TokenKeyPairGenerator extends KeyPairGeneratorSpi {

	private final SmartCardHSMProvider provider;

	private SmartCardHSMParameterSpec spec;

	TokenKeyPairGenerator(SmartCardHSMProvider provider) {
		this.provider = provider;
	}

	@Override
	public void initialize(int keysize, SecureRandom random) {
		throw new InvalidParameterException("A SmartCardHSMParameterSpec is needed");
	}

	/**
	 * The random source is not used: the token makes its own.
	 */
	@Override
	public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
		if (!(params instanceof SmartCardHSMParameterSpec)) {
			throw new InvalidAlgorithmParameterException("A SmartCardHSMParameterSpec is needed");
		}
		spec = (SmartCardHSMParameterSpec) params;
	}

	/**
	 * The private key is a SmartCardHSMPrivateKey on the token.
	 */
	@Override
	public KeyPair generateKeyPair() {
		try {
			return provider.getSmartCardHSMCardService().generateKeyPair(spec.getLabel(), spec.getKeySpec());
		} catch (GeneralSecurityException e) {
			throw new ProviderException("Key generation failed: " + e.getMessage(), e);
		}
	}
}
