/*
 * Supplies a JCA provider, key pair generation under an alias, and private key lookup by id,
 * domain and blob. The default method turns PKCS#8 bytes into a private key through whatever
 * provider getProvider returns, so an implementation only needs to supply the provider for that
 * path.
 */
package org.obleria.pkidm.cvc;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

public interface CryptoProvider {
	
	public Provider getProvider();
	
	public KeyPair generateKeyPair(AlgorithmParameterSpec parameterSpec, String alias) throws CryptoProviderException;
	
	public PrivateKey getPrivateKey(byte[] keyId, byte[] keyDomain, byte[] keyblob) throws CryptoProviderException;
	
	/**
	 * Parses the bytes as an EC or RSA key, as the PKCS#8 data names it. Parse failures become a
	 * CryptoProviderException.
	 */
	public default PrivateKey getPrivateKey(byte[] pkcs8EncodedKey) throws CryptoProviderException {
		
		KeyFactory kf;
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(pkcs8EncodedKey);
		
		try {
			
			ASN1ObjectIdentifier algorithm = PrivateKeyInfo.getInstance(pkcs8EncodedKey).getPrivateKeyAlgorithm().getAlgorithm();
			// Only the id-ecPublicKey OID selects an EC factory; any other algorithm OID is handed
			// to an RSA factory.
			kf = KeyFactory.getInstance(X9ObjectIdentifiers.id_ecPublicKey.equals(algorithm) ? "EC" : "RSA", getProvider());
			return kf.generatePrivate(spec);
			
		} catch (NoSuchAlgorithmException | InvalidKeySpecException | IllegalArgumentException e) {
			// IllegalArgumentException is caught as well, so malformed ASN.1 rejected while
			// parsing PrivateKeyInfo also becomes the checked exception.
			throw new CryptoProviderException("get private key failed with", e);
		}

	}
	
}
