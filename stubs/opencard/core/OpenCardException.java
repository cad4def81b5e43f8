/*
 * Stand-in for the smart card framework's base exception: the device maker's library is not
 * served, so stubs/ holds the members the project calls.
 */
package opencard.core;

public class OpenCardException extends Exception {

	public OpenCardException(String message) {
		super(message);
	}

	public OpenCardException(String message, Throwable cause) {
		super(message, cause);
	}
}
