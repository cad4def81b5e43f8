package org.obleria.pkidb;

/**
 * One condition of a WHERE clause: SQL text holding a single "?" and the value bound to it.
 */
public class Filter {
	private String filter;
	private Object value;

	public Filter(String filter, Object value) {
		this.filter = filter;
		this.value = value;
	}

	public String getFilter() {
		return filter;
	}

	public Object getValue() {
		return value;
	}
}
