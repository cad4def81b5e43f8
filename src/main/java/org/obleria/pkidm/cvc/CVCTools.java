package org.obleria.pkidm.cvc;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;

import java.security.GeneralSecurityException;
import java.util.List;

public class CVCTools {

	/**
	 * Index 0 is the end entity and the last entry is the root. Each certificate is checked
	 * against the one after it. An empty list throws IndexOutOfBoundsException.
	 */
	public static void validateChain(List<CardVerifiableCertificate> chain) throws GeneralSecurityException {

		// The last certificate is the root and is verified against itself
		CardVerifiableCertificate parent = chain.get(chain.size() - 1);
		
		for (int i = chain.size() - 1; i >= 0; i--) {
			CardVerifiableCertificate cvc = chain.get(i);
			cvc.verify(parent);
			parent = cvc;
		}
		
	}
	
}
