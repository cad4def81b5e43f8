/*
 * Stand-in for the TLV library's checked exception for malformed TLV data.
 */
package de.cardcontact.tlv;

public class TLVEncodingException extends Exception {

	public TLVEncodingException(String message) {
		super(message);
	}

	public TLVEncodingException(String message, Throwable cause) {
		super(message, cause);
	}
}
