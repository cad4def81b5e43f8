/*
 * Checked exception for crypto provider failures, carrying a message and optionally the underlying
 * cause.
 */
package org.obleria.pkidm.cvc;

public class CryptoProviderException extends Exception {
	public CryptoProviderException(String msg) {
		super(msg);
	}
	public CryptoProviderException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
