/*
 * Stand-in for the card holder verification service of the card framework; callers use its
 * password states.
 */
package de.cardcontact.opencard.service.isocard;

public interface CHVCardServiceWithControl {

	/**
	 * The state of a password (PIN) on the card.
	 */
	enum PasswordStatus {
		VERIFIED, NOT_VERIFIED
	}
}
