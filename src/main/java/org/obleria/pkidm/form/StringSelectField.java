/*
 * Holds a select form field whose string value has to match one of its options. Each option is
 * either a single SelectValue or an OptionGroupValue that holds several of them. add keeps each
 * new option's selected flag in line with the current value. setValue and setValueFromId walk
 * every option, including the members of each group, to reset the flags and take the matching
 * value. isValid checks whether a string belongs to any option.
 */
package org.obleria.pkidm.form;

import java.util.LinkedList;
import java.util.List;

public class StringSelectField extends ValueField<String> {
    /**
     * Every constructor here passes this as the field type; being public and non-final, a
     * reassignment affects fields built afterwards.
     */
    public static String TYPE = "select";
    
    /**
     * Top-level entries; the loops below cast every entry that is not a SelectValue to
     * OptionGroupValue, so no other kind may be put here.
     */
    public List<SelectFieldValue> options = new LinkedList<SelectFieldValue>();
    public boolean multiSelect = false;
    
    public String onchange;
    
    public StringSelectField() {
        this(null, null, false, false);
    }
    
    public StringSelectField(String id, String label, boolean editable, boolean required) {
        this(id, label, editable, null, required);
    }
    
    public StringSelectField(String id, String label, boolean editable, String value, boolean required) {
        super(id, label, TYPE, editable, value, required);
    }
    
    /**
     * With no value yet, a selected option supplies it; otherwise the option's flag is overwritten
     * to match the value. Example: value "b", adding "a" flagged selected throws in a single
     * select, while in a multi select it is kept with selected set to false.
     */
    public void add(SelectValue sv) {
        if (value == null) {
            if (sv.selected) {
                value = sv.value;
            }
        } else {
            if (!multiSelect && sv.selected && !sv.value.equals(value)) {
                throw new RuntimeException("Double selected option in single select field");
            }
            sv.selected = sv.value.equals(value);
        }
        
        options.add(sv);
    }
    
    /**
     * Resets the flag of every option and group member, marking those whose id equals the
     * argument; returns true if any matched, and with no match value keeps its old content while
     * all flags end up false.
     */
    public boolean setValueFromId(Long value) {
        boolean result = false;
        for (SelectFieldValue option: options) {
            if (option instanceof SelectValue) {
                SelectValue sv = (SelectValue) option;
                sv.selected = sv.id == value;
                if (sv.selected) {
                    this.value = sv.value;
                    result = true;
                }
            } else {
                OptionGroupValue og = (OptionGroupValue) option;
                for (SelectValue sv: og.value) {
                    sv.selected = sv.id == value;
                    if (sv.selected) {
                        this.value = sv.value;
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public boolean isValid(String value) {
        // Null is never valid; otherwise true when any option or group member carries exactly this
        // string, and the loop keeps scanning after a match.
        boolean result = false; 
        if (value == null) {
            return false;
        }

        for (SelectFieldValue option: options) {
            if (option instanceof SelectValue) {
                SelectValue sv = (SelectValue) option;
                if (sv.value.equals(value)) {
                    result = true;
                }
            } else {
                OptionGroupValue og = (OptionGroupValue) option;
                for (SelectValue sv: og.value) {
                    if (sv.value.equals(value)) {
                        result = true;
                    }
                }
            }
        }
        return result; 
    }

    @Override
    public void setValue(String value) {
        // A null argument leaves both the flags and the value untouched, unlike a non-matching
        // string, which clears every flag.
        if (value == null) {
            return;
        }
       
        for (SelectFieldValue option: options) {
            if (option instanceof SelectValue) {
                SelectValue sv = (SelectValue) option;
                sv.selected = sv.value.equals(value);
                if (sv.selected) {
                    this.value = value;
                }
            } else {
                OptionGroupValue og = (OptionGroupValue) option;
                for (SelectValue sv: og.value) {
                    sv.selected = sv.value.equals(value);
                    if (sv.selected) {
                        this.value = value;
                    }
                }
            }
        }
    }
}
