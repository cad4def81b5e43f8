package org.obleria.pkidb;

/**
 * One term of an ORDER BY clause, such as "name DESC".
 */
public class Order {
	private String value;

	public Order(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
