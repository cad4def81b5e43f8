/*
 * Stand-in for the specification of a private key to be generated on the HSM token.
 */
package de.cardcontact.opencard.service.smartcardhsm;

public abstract class SmartCardHSMPrivateKeySpec {

	KeyDomain keyDomain;

	String chr;

	String car;

	byte[] algorithms;

	int useCounter = -1;

	/**
	 * The key domain the key is made in; by default the token's default key domain.
	 */
	public void setKeyDomain(KeyDomain keyDomain) {
		this.keyDomain = keyDomain;
	}

	/**
	 * The CHR of the key's request; by default the label.
	 */
	public void setCHR(String chr) {
		this.chr = chr;
	}

	/**
	 * The CAR of the key's request; by default its CHR.
	 */
	public void setCAR(String car) {
		this.car = car;
	}

	/**
	 * The permitted algorithm identifiers; by default no restriction.
	 */
	public void setAlgorithmList(byte[] algorithms) {
		this.algorithms = algorithms.clone();
	}

	/**
	 * The number of signatures the key may make; by default no use counter.
	 */
	public void setKeyUseCounter(int useCounter) {
		this.useCounter = useCounter;
	}
}
