/*
 * Stand-in for the certificate holder reference (CHR): a holder name followed by a five character
 * sequence, e.g. "UTCA00001".
 */
package de.cardcontact.opencard.eac.cvc;

public class CertificateHolderReference extends PublicKeyReference {

	public CertificateHolderReference(String chr) {
		super(chr);
	}

	/**
	 * The CHR without its last five characters (the sequence), e.g. "UTCA" for "UTCA00001".
	 */
	public String getHolder() {
		String chr = toString();
		return chr.substring(0, chr.length() - 5);
	}
}
