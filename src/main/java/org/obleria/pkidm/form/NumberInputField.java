/*
 * Integer input of type "number" with size 0, no initial value, not required, and optional min and
 * max bounds.
 */
package org.obleria.pkidm.form;

public class NumberInputField extends InputField<Integer> {

	public NumberInputField(String id, String label, boolean editable) {
		this(id, label, editable, null, null);
	}

	public NumberInputField(String id, String label, boolean editable, Integer min, Integer max) {
		super(id, label, TYPE_NUMBER, 0, editable, null, false, min, max, null);
	}
}
