/*
 * Stand-in for the parameters of key generation on the HSM token: the label and the key spec.
 */
package de.cardcontact.smartcardhsmprovider;

import java.security.spec.AlgorithmParameterSpec;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMPrivateKeySpec;

public class SmartCardHSMParameterSpec implements AlgorithmParameterSpec {

	private String label;

	private final SmartCardHSMPrivateKeySpec keySpec;

	public SmartCardHSMParameterSpec(String label, SmartCardHSMPrivateKeySpec keySpec) {
		this.label = label;
		this.keySpec = keySpec;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public SmartCardHSMPrivateKeySpec getKeySpec() {
		return keySpec;
	}
}
