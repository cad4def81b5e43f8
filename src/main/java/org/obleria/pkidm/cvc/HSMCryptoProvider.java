/*
 * Implements CryptoProvider on a SmartCard-HSM JCA provider, so keys are created and found on the
 * device through its key store by alias. Key generation first removes any key store entry with the
 * requested alias, then generates the pair under that label. getPrivateKey later looks the key up
 * by turning the key id bytes into an alias string.
 */
package org.obleria.pkidm.cvc;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMECPrivateKeySpec;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMRSAPrivateKeySpec;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMParameterSpec;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;

public class HSMCryptoProvider implements CryptoProvider {

	private SmartCardHSMProvider provider;

	public HSMCryptoProvider(SmartCardHSMProvider provider) {
		super();
		this.provider = provider;
	}
	
	@Override
	public Provider getProvider() {
		return provider;
	}
	
	@Override
	public KeyPair generateKeyPair(AlgorithmParameterSpec params, String alias) throws CryptoProviderException {

		// The spec must be a SmartCardHSMParameterSpec; any other type throws ClassCastException
		// before anything reaches the device.
		SmartCardHSMParameterSpec spec = (SmartCardHSMParameterSpec)params;

		spec.setLabel(alias);
		
		try {

			KeyStore keyStore = KeyStore.getInstance("SmartCardHSMKeyStore", getProvider());
			keyStore.load(null, null);
			// An existing entry under the same label is deleted first, so generating again with an
			// alias replaces the earlier key instead of adding a second one.
			if ( keyStore.containsAlias(spec.getLabel())) {
				keyStore.deleteEntry(spec.getLabel());
			}
	
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
			throw new CryptoProviderException("delete key failed with", e);
		}
	
		try {
			
			KeyPairGenerator kpg;
			// The key type follows the inner key spec. A spec that is neither EC nor RSA throws
			// InvalidParameterException, which is unchecked and is not wrapped by the catch below.
			if (spec.getKeySpec() instanceof SmartCardHSMECPrivateKeySpec) {
				kpg = KeyPairGenerator.getInstance("EC//ECDSA-SHA-256", getProvider());
			} else if (spec.getKeySpec() instanceof SmartCardHSMRSAPrivateKeySpec) {
				kpg = KeyPairGenerator.getInstance("RSA", getProvider());
			} else {
				throw new InvalidParameterException("Invalid AlgorithmParameterSpec");
			}
	
			// A null SecureRandom leaves the source of randomness to the provider.
			kpg.initialize(params, null);
			return kpg.generateKeyPair();

		} catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
			throw new CryptoProviderException("generate key pair failed with", e);
		}

	}

	@Override
	public PrivateKey getPrivateKey(byte[] keyId, byte[] keyDomain, byte[] keyblob) throws CryptoProviderException {

		KeyStore keyStore;
		try {

			keyStore = KeyStore.getInstance("SmartCardHSMKeyStore", getProvider());
			keyStore.load(null, null);
			// The alias is the key id bytes decoded with the platform default charset. If no entry
			// has that alias, getKey returns null, so this method returns null instead of
			// throwing.
			String alias = new String(keyId);
			return (PrivateKey)keyStore.getKey(alias, null);

		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException
				| UnrecoverableKeyException e) {
			throw new CryptoProviderException("get private key failed with", e);
		}

	}
	
}
