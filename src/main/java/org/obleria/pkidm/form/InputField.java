/*
 * Generic input field that adds size, bounds, placeholder and message to a value field; its TYPE_
 * constants are the type tags passed on to the value field.
 */
package org.obleria.pkidm.form;

public class InputField<T> extends ValueField<T> {
	public static String TYPE_TEXT = "text";
	public static String TYPE_NUMBER = "number";
	public static String TYPE_EMAIL = "email";
	public static String TYPE_DATE = "date";

	public int size;
	public Integer min = null;
	public Integer max = null;
	public T placeholder = null;
	public String message = null;

	public InputField() {
	}

	/**
	 * Shorter form: not required, with no min, max or placeholder.
	 */
	public InputField(String id, String label, String type, int size, boolean editable, T value) {
		this(id, label, type, size, editable, value, false, null, null, null);
	}

	public InputField(String id, String label, String type, int size, boolean editable, T value, boolean required,
			Integer min, Integer max, T placeholder) {
		super(id, label, type, editable, value, required);
		this.size = size;
		this.min = min;
		this.max = max;
		this.placeholder = placeholder;
	}
}
