/*
 * Stand-in for the smart card framework's card terminal exception. The software token has no
 * terminal, so the stand-in never raises it; callers catch it.
 */
package opencard.core.terminal;

import opencard.core.OpenCardException;

public class CardTerminalException extends OpenCardException {

	public CardTerminalException(String message) {
		super(message);
	}
}
