package org.obleria.pkidm.form;

/**
 * One option of a select field: its id, its display value and whether it is selected.
 */
public class SelectValue implements SelectFieldValue {
	public long id;
	public String value;
	public boolean selected;

	public SelectValue(long id, String value) {
		this.id = id;
		this.value = value;
	}
}
