/*
 * Stand-in for the specification of an EC private key on the HSM token.
 */
package de.cardcontact.opencard.service.smartcardhsm;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

public class SmartCardHSMECPrivateKeySpec extends SmartCardHSMPrivateKeySpec {

	final AlgorithmParameterSpec domainParameter;

	public SmartCardHSMECPrivateKeySpec(ECParameterSpec domainParameter) {
		this.domainParameter = domainParameter;
	}

	/**
	 * A named curve, e.g. "brainpoolP256r1".
	 */
	public SmartCardHSMECPrivateKeySpec(ECGenParameterSpec domainParameter) {
		this.domainParameter = domainParameter;
	}
}
