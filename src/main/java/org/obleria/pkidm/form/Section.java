/*
 * Labelled, ordered list of fields that Form walks when filling input.
 */
package org.obleria.pkidm.form;

import java.util.LinkedList;
import java.util.List;

public class Section {
	public String id;
	public String legend;
	public List<Field> fields = new LinkedList<>();
}
