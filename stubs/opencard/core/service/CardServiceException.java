/*
 * Stand-in for the smart card framework's card service exception, raised when a card service
 * (here: the software token) refuses or fails an operation.
 */
package opencard.core.service;

import opencard.core.OpenCardException;

public class CardServiceException extends OpenCardException {

	public CardServiceException(String message) {
		super(message);
	}

	public CardServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
