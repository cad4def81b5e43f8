package org.obleria.pkidm.form;

import java.util.LinkedList;
import java.util.List;

/**
 * Value is the list of selected option ids.
 */
public class MultiSelectField extends ValueField<List<Long>> {
	public static String TYPE = "select";
	public List<SelectFieldValue> options = new LinkedList<>();
	public boolean multiselect = true;
	public boolean postOnChange;

	public MultiSelectField() {
		this(null, null, false, false);
	}

	public MultiSelectField(String id, String label, boolean editable, boolean required) {
		this(id, label, editable, null, required);
	}

	public MultiSelectField(String id, String label, boolean editable, List<Long> value, boolean required) {
		super(id, label, TYPE, editable, value, required);
	}

	/**
	 * The first option added creates the value list. After that, the option's selected flag is
	 * recalculated from the list.
	 */
	private void updateSelection(SelectValue sv) {
		if (value == null) {
			// If value is not set, select the options with sv.selected=true in value list
			value = new LinkedList<>();
			if (sv.selected) {
				value.add(sv.id);
			}
		} else {
			// In single-select mode, a preselected option whose id is not in the value list
			// throws.
			if (!multiselect && sv.selected && !value.contains(sv.id)) {
				throw new RuntimeException("Double selected option in single select field");
			}
			// If value is set, check whether the current object is contained
			sv.selected = value.contains(sv.id);
		}
	}

	/**
	 * Each option in a group goes through updateSelection before the group is stored.
	 */
	public void add(SelectFieldValue sfv) {
		if (sfv instanceof OptionGroupValue) {
			OptionGroupValue opt = (OptionGroupValue) sfv;
			for (SelectValue sv : opt.value) {
				updateSelection(sv);
			}
		} else {
			updateSelection((SelectValue) sfv);
		}
		options.add(sfv);
	}

	@Override
	public boolean isValid(List<Long> valueList) {
		boolean result = false;
		if (valueList == null) {
			return false;
		}
		for (Long value : valueList) {
			for (SelectFieldValue option : options) {
				if (!(option instanceof SelectValue)) {
					OptionGroupValue og = (OptionGroupValue) option;
					for (SelectValue sv : og.value) {
						if (sv.id == value) {
							result = true;
							break;
						}
					}
					continue;
				}
				SelectValue sv = (SelectValue) option;
				if (sv.id == value) {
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
	public void setValue(List<Long> value) {
		if (value == null) {
			return;
		}
		// Select the id where a value exists in the input list, replacing the ids selected before
		this.value = new LinkedList<>();
		for (SelectFieldValue option : options) {
			if (option instanceof SelectValue) {
				SelectValue sv = (SelectValue) option;
				sv.selected = value.contains(sv.id);
				if (sv.selected) {
					// add only selected value
					this.value.add(sv.id);
				}
				continue;
			}
			OptionGroupValue og = (OptionGroupValue) option;
			for (SelectValue sv : og.value) {
				sv.selected = value.contains(sv.id);
				if (sv.selected) {
					// add only selected value
					this.value.add(sv.id);
				}
			}
		}
	}

	/**
	 * Returns the selected values of the select field as list of strings.
	 * 
	 * @return selection as list of strings
	 */
	public List<String> getSelection() {
		LinkedList<String> selectedValues = new LinkedList<String>();
		for (SelectFieldValue option : options) {
			if (option instanceof SelectValue) {
				SelectValue sv = (SelectValue) option;
				if (sv.selected) {
					selectedValues.add(sv.value);
				}
				continue;
			}
			OptionGroupValue og = (OptionGroupValue) option;
			for (SelectValue sv : og.value) {
				if (sv.selected) {
					selectedValues.add(sv.value);
				}
			}
		}
		return selectedValues;
	}
}
