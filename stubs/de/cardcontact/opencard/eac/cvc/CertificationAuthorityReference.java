/*
 * Stand-in for the certification authority reference (CAR): the CHR of the issuer's key.
 */
package de.cardcontact.opencard.eac.cvc;

public class CertificationAuthorityReference extends PublicKeyReference {

	public CertificationAuthorityReference(String car) {
		super(car);
	}
}
