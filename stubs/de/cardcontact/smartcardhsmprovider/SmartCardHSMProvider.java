/*
 * Stand-in for the JCA provider of the HSM token. It gives access to the card service of one
 * token and offers the KeyStore "SmartCardHSMKeyStore", the KeyPairGenerators "EC" and
 * "EC//ECDSA-SHA-256", ECDSA Signatures for token keys and the Cipher "WRAP".
 */
package de.cardcontact.smartcardhsmprovider;

import java.security.Provider;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;

public class SmartCardHSMProvider extends Provider {

	private static final String[] SIGNATURES = {
			"SHA1withECDSA", "SHA224withECDSA", "SHA256withECDSA", "SHA384withECDSA", "SHA512withECDSA" };

	private SmartCardHSMCardService service;

	/**
	 * The flag is not used by the stand-in; set the token with setSmartCardHSMCardService.
	 */
	public SmartCardHSMProvider(String name, boolean register) {
		super("SmartCardHSM-" + name, "1.0", "HSM token stand-in");
		putService(new TokenService("KeyStore", "SmartCardHSMKeyStore", TokenKeyStore.class));
		putService(new TokenService("KeyPairGenerator", "EC", TokenKeyPairGenerator.class));
		putService(new TokenService("KeyPairGenerator", "EC//ECDSA-SHA-256", TokenKeyPairGenerator.class));
		for (String algorithm : SIGNATURES) {
			putService(new TokenService("Signature", algorithm, TokenSignature.class));
		}
		putService(new TokenService("Cipher", "WRAP", TokenWrapCipher.class));
	}

	public void setSmartCardHSMCardService(SmartCardHSMCardService service) {
		this.service = service;
	}

	public SmartCardHSMCardService getSmartCardHSMCardService() {
		return service;
	}

	/**
	 * Makes the engines of this provider, bound to it and thus to its token.
	 */
	private class TokenService extends Service {

		TokenService(String type, String algorithm, Class<?> engine) {
			super(SmartCardHSMProvider.this, type, algorithm, engine.getName(), null, null);
		}

		@Override
		public Object newInstance(Object constructorParameter) {
			switch (getType()) {
			case "KeyStore":
				return new TokenKeyStore(SmartCardHSMProvider.this);
			case "KeyPairGenerator":
				return new TokenKeyPairGenerator(SmartCardHSMProvider.this);
			case "Signature":
				return new TokenSignature(getAlgorithm());
			default:
				return new TokenWrapCipher(SmartCardHSMProvider.this);
			}
		}
	}
}
