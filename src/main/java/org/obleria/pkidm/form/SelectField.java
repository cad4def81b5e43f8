/*
 * Single-choice select holding the id of the chosen option; its options are flat SelectValue
 * entries or OptionGroupValue groups. Each option's selected flag and the value field are kept in
 * step: add derives one from the other, setValue updates both, and isValid and getSelection read
 * the flags and ids across groups.
 */
package org.obleria.pkidm.form;

import java.util.LinkedList;
import java.util.List;

public class SelectField extends ValueField<Long> {
	public static String TYPE = "select";
	public List<SelectFieldValue> options = new LinkedList<>();
	public boolean multiSelect = false;
	public boolean postOnChange;

	public SelectField() {
		this(null, null, false, false);
	}

	public SelectField(String id, String label, boolean editable, boolean required) {
		this(id, label, editable, null, required);
	}

	public SelectField(String id, String label, boolean editable, Long value, boolean required) {
		super(id, label, TYPE, editable, value, required);
	}

	/**
	 * With no value yet, the first option flagged selected supplies it; adding id 1 selected and
	 * then id 2 selected sets value 1 and then throws unless multiSelect is set. With a value,
	 * each option's flag is rewritten to match it.
	 */
	private void updateSelection(SelectValue sv) {
		if (value == null) {
			// If value is not set, select the options with sv.selected=true
			if (sv.selected) {
				value = sv.id;
			}
		} else {
			if (!multiSelect && sv.selected && sv.id != value) {
				throw new RuntimeException("Double selected option in single select field");
			}
			// If value is set, check whether the current object is contained
			sv.selected = sv.id == value;
		}
	}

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

	/**
	 * True only if some option, inside a group or not, has this id; null or an empty option list
	 * gives false.
	 */
	@Override
	public boolean isValid(Long value) {
		boolean result = false;
		if (value == null) {
			return false;
		}
		for (SelectFieldValue option : options) {
			if (option instanceof SelectValue) {
				SelectValue sv = (SelectValue) option;
				if (sv.id == value) {
					result = true;
				}
				continue;
			}
			OptionGroupValue og = (OptionGroupValue) option;
			for (SelectValue sv : og.value) {
				if (sv.id == value) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Null is ignored. Otherwise every flag is rewritten, and value changes only when some option
	 * matches.
	 */
	@Override
	public void setValue(Long value) {
		if (value == null) {
			return;
		}
		for (SelectFieldValue option : options) {
			if (option instanceof SelectValue) {
				SelectValue sv = (SelectValue) option;
				sv.selected = sv.id == value;
				if (sv.selected) {
					this.value = value;
				}
				continue;
			}
			OptionGroupValue og = (OptionGroupValue) option;
			for (SelectValue sv : og.value) {
				sv.selected = sv.id == value;
				if (sv.selected) {
					this.value = value;
				}
			}
		}
	}

	/**
	 * Returns the selected value of the select field.
	 * 
	 * @return selection
	 */
	public String getSelection() {
		for (SelectFieldValue option : options) {
			if (option instanceof SelectValue) {
				SelectValue sv = (SelectValue) option;
				if (sv.selected) {
					return sv.value;
				}
				continue;
			}
			OptionGroupValue og = (OptionGroupValue) option;
			for (SelectValue sv : og.value) {
				if (sv.selected) {
					return sv.value;
				}
			}
		}
		return null;
	}
}
