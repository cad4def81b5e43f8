/*
 * Implements CryptoProvider on a Bouncy Castle JCA provider, so key pairs are generated in
 * software. The provider passed to the constructor is the one every getInstance call uses and the
 * one getProvider returns.
 */
package org.obleria.pkidm.cvc;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class BCCryptoProvider implements CryptoProvider {
	
	private BouncyCastleProvider provider;

	public BCCryptoProvider(BouncyCastleProvider bc) {
		provider = bc;
	}

	@Override
	public Provider getProvider() {
		return provider;
	}

	@Override
	public KeyPair generateKeyPair(AlgorithmParameterSpec params, String alias) throws CryptoProviderException {
		try {
			KeyPairGenerator keyGen;
			// The key type is chosen from the spec class alone: an ECGenParameterSpec gives an EC
			// generator, and any other spec goes to RSA. The alias is not used here.
			if(params instanceof ECGenParameterSpec) 
				keyGen = KeyPairGenerator.getInstance("EC", provider);
			else 
				keyGen = KeyPairGenerator.getInstance("RSA", provider);

			keyGen.initialize(params);
			return keyGen.generateKeyPair();
		} catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
			// Lookup and parameter errors are wrapped, so callers only handle
			// CryptoProviderException.
			throw new CryptoProviderException("generate key pair failed with", e);
		}
	}

	@Override
	public PrivateKey getPrivateKey(byte[] keyId, byte[] keyDomain, byte[] keyblob) throws CryptoProviderException {
		throw new RuntimeException("Not implemented");
	}
}
