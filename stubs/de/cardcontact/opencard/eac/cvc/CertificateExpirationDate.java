/*
 * Stand-in for the expiration date of a card verifiable certificate.
 */
package de.cardcontact.opencard.eac.cvc;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.bouncycastle.asn1.eac.PackedDate;

public class CertificateExpirationDate {

	private final LocalDate date;

	/**
	 * The date must lie in the years 2000 to 2099.
	 */
	public CertificateExpirationDate(LocalDate date) {
		this.date = date;
	}

	/**
	 * The encoded value: six bytes of one digit each, YYMMDD, e.g. {2,5,1,2,3,1} for 2025-12-31.
	 */
	public byte[] getValue() {
		return toPackedDate().getEncoding();
	}

	public LocalDate getLocalDate() {
		return date;
	}

	PackedDate toPackedDate() {
		return new PackedDate(date.format(DateTimeFormatter.ofPattern("yyMMdd")));
	}
}
