/*
 * Labelled group of select options; optgroup marks it as a group.
 */
package org.obleria.pkidm.form;

import java.util.LinkedList;

public class OptionGroupValue implements SelectFieldValue {
	public boolean optgroup = true;
	public String label;
	public LinkedList<SelectValue> value = new LinkedList<>();
}
