package org.obleria.pkidm.cvc;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

public interface CryptoProvider {
	
	public Provider getProvider();
	
	public KeyPair generateKeyPair(AlgorithmParameterSpec parameterSpec, String alias) throws CryptoProviderException;
	
	public PrivateKey getPrivateKey(byte[] keyId, byte[] keyDomain, byte[] keyblob) throws CryptoProviderException;
	
	/**
	 * Always parses the bytes as an EC key, whatever algorithm the PKCS#8 data names. Parse
	 * failures become a CryptoProviderException.
	 */
	public default PrivateKey getPrivateKey(byte[] pkcs8EncodedKey) throws CryptoProviderException {
		
		KeyFactory kf;
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(pkcs8EncodedKey);
		spec.getAlgorithm();
		
		try {
			
			kf = KeyFactory.getInstance("EC", getProvider());
			PrivateKey prk = kf.generatePrivate(spec);
			return prk;
			
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			throw new CryptoProviderException("get private key failed with", e);
		}

	}
	
}
