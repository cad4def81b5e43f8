/*
 * Stand-in for the effective date of a card verifiable certificate.
 */
package de.cardcontact.opencard.eac.cvc;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.bouncycastle.asn1.eac.PackedDate;

public class CertificateEffectiveDate {

	private final LocalDate date;

	/**
	 * The date must lie in the years 2000 to 2099.
	 */
	public CertificateEffectiveDate(LocalDate date) {
		this.date = date;
	}

	PackedDate toPackedDate() {
		return new PackedDate(date.format(DateTimeFormatter.ofPattern("yyMMdd")));
	}
}
