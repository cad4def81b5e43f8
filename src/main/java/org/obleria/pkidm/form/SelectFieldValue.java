/*
 * Marker for select entries: single SelectValue options or OptionGroupValue groups.
 */
package org.obleria.pkidm.form;

public interface SelectFieldValue {
}
