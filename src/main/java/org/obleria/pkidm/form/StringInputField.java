/*
 * Text input whose type tag is supplied by the caller, with null members left out of Jackson
 * output.
 */
package org.obleria.pkidm.form;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class StringInputField extends InputField<String> {

	/**
	 * Defaults: no value, not required, and no bounds or placeholder.
	 */
	public StringInputField(String id, String label, String type, int size, boolean editable) {
		this(id, label, type, size, editable, null, false, null, null, null);
	}

	public StringInputField(String id, String label, String type, int size, boolean editable, String value) {
		this(id, label, type, size, editable, value, false, null, null, null);
	}

	public StringInputField(String id, String label, String type, int size, boolean editable, String value,
			boolean required, Integer min, Integer max, String placeholder) {
		super(id, label, type, size, editable, value, required, min, max, placeholder);
	}

	/**
	 * Accepts every string, null included, so Form never rejects text input at the validity check.
	 */
	@Override
	public boolean isValid(String value) {
		return true;
	}
}
