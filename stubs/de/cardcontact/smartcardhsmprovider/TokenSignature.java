/*
 * Part of the stand-in provider of the HSM token: signing with a token key. The data is collected
 * and signed by the key's token; the signature is DER encoded like any JCA ECDSA signature.
 */
package de.cardcontact.smartcardhsmprovider;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMPrivateKey;

/**
 * Collects every byte passed to update and, on sign, passes the whole buffer, the algorithm name
 * and the key from initSign to that key's card service; verification and parameters always throw.
 */
class TokenSignature extends SignatureSpi {

	private final String algorithm;

	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	private SmartCardHSMPrivateKey key;

	TokenSignature(String algorithm) {
		this.algorithm = algorithm;
	}

	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		if (!(privateKey instanceof SmartCardHSMPrivateKey)) {
			throw new InvalidKeyException("Not a token key");
		}
		key = (SmartCardHSMPrivateKey) privateKey;
		data.reset();
	}

	@Override
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		throw new InvalidKeyException("The token only signs; verify with a software provider");
	}

	@Override
	protected void engineUpdate(byte b) {
		data.write(b);
	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len) {
		data.write(b, off, len);
	}

	@Override
	protected byte[] engineSign() throws SignatureException {
		byte[] tbs = data.toByteArray();
		data.reset();
		return key.getCardService().sign(key, algorithm, tbs);
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		throw new SignatureException("The token only signs");
	}

	@Override
	@Deprecated
	protected void engineSetParameter(String param, Object value) {
		throw new InvalidParameterException("No parameters");
	}

	@Override
	@Deprecated
	protected Object engineGetParameter(String param) {
		throw new InvalidParameterException("No parameters");
	}
}
