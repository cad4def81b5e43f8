package org.obleria.pkidm.form;

import java.util.LinkedList;
import java.util.List;

/**
 * Value is the list of selected display texts, not ids.
 */
public class StringMultiSelectField extends ValueField<List<String>> {
	public static String TYPE = "select";
	public List<SelectFieldValue> options = new LinkedList<>();
	public boolean multiselect = true;
	public String onchange;

	public StringMultiSelectField() {
		this(null, null, false, false);
	}

	public StringMultiSelectField(String id, String label, boolean editable, boolean required) {
		this(id, label, editable, null, required);
	}

	public StringMultiSelectField(String id, String label, boolean editable, List<String> value, boolean required) {
		super(id, label, TYPE, editable, value, required);
	}

	/**
	 * Only takes plain options, so options added here are never grouped.
	 */
	public void add(SelectValue sv) {
		if (value == null) {
			// If value is not set, select the options with sv.selected=true in value list
			value = new LinkedList<>();
			if (sv.selected) {
				value.add(sv.value);
			}
		} else {
			if (!multiselect && sv.selected && !value.contains(sv.value)) {
				throw new RuntimeException("Double selected option in single select field");
			}
			// If value is set, check whether the current object is contained
			sv.selected = value.contains(sv.value);
		}
		options.add(sv);
	}

	/**
	 * Selects only the option with this id and clears every other flag, then makes its text the
	 * value. Returns false if no option has the id.
	 */
	public boolean setValueFromId(Long value) {
		boolean result = false;
		this.value = new LinkedList<>();
		// Set multiple select field option with specific id to true
		for (SelectFieldValue option : options) {
			if (option instanceof SelectValue) {
				SelectValue sv = (SelectValue) option;
				sv.selected = sv.id == value;
				if (sv.selected) {
					this.value.add(sv.value);
					result = true;
				}
				continue;
			}
			OptionGroupValue og = (OptionGroupValue) option;
			for (SelectValue sv : og.value) {
				sv.selected = sv.id == value;
				if (sv.selected) {
					this.value.add(sv.value);
					result = true;
				}
			}
		}
		return result;
	}

	@Override
	public boolean isValid(List<String> valueList) {
		boolean result = false;
		if (valueList == null) {
			return false;
		}
		for (String value : valueList) {
			for (SelectFieldValue option : options) {
				if (!(option instanceof SelectValue)) {
					OptionGroupValue og = (OptionGroupValue) option;
					for (SelectValue sv : og.value) {
						if (sv.value.equals(value)) {
							result = true;
							break;
						}
					}
					continue;
				}
				SelectValue sv = (SelectValue) option;
				if (sv.value.equals(value)) {
					result = true;
					break;
				}
			}
			if (!result) {
				return false;
			}
			result = false;
		}
		return true;
	}

	@Override
	public void setValue(List<String> value) {
		if (value == null) {
			return;
		}
		for (SelectFieldValue option : options) {
			if (option instanceof SelectValue) {
				SelectValue sv = (SelectValue) option;
				sv.selected = value.contains(sv.value);
				if (sv.selected) {
					this.value = value;
				}
				continue;
			}
			OptionGroupValue og = (OptionGroupValue) option;
			for (SelectValue sv : og.value) {
				sv.selected = value.contains(sv.value);
				if (sv.selected) {
					this.value = value;
				}
			}
		}
	}
}
