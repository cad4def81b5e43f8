/*
 * Checked exception carrying only a message, with no cause attached.
 */
package org.obleria.pkidb.dao;

public class FilteredQueryException extends Exception {

	public FilteredQueryException(final String message) {
		super (message);
	}
}
