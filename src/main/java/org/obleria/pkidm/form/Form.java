/*
 * Fills a form's editable fields from a JSON request object. setFields walks the sections and
 * their fields in order, and for each editable field whose id appears in the input, setField
 * parses the node according to the field's class and stores it. A failing field makes the result
 * false but does not stop the remaining fields from being filled.
 */
package org.obleria.pkidm.form;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.obleria.pkidm.json.JSONByteString;

public class Form {
	public String id;
	public String legend;
	public List<Section> sections = new LinkedList<>();

	public List<Section> getSections() {
		return sections;
	}

	/**
	 * Returns false on unparsable or invalid input; field classes not matched below, and
	 * FileUpload input with no bytes, are accepted without change.
	 */
	private boolean setField(ValueField field, JsonNode n) {
		if (field instanceof StringInputField) {
			StringInputField f = (StringInputField) field;
			String val = n.asText();
			f.setValue(val);
			if (!f.isValid(val)) {
				return false;
			}
		} else if (field instanceof NumberInputField) {
			NumberInputField f = (NumberInputField) field;
			String val = n.asText();
			// Empty text means no input: the old value stays, and only a required field fails.
			if (!val.isEmpty()) {
				int value;
				try {
					value = Integer.parseInt(val);
				} catch (NumberFormatException e) {
					return false;
				}
				f.setValue(value);
				if (!f.isValid(value)) {
					return false;
				}
			} else if (f.required) {
				return false;
			}
		} else if (field instanceof SelectField) {
			SelectField f = (SelectField) field;
			// Jackson's asLong yields 0 for text it cannot convert, so such input fails isValid
			// unless an option has id 0.
			Long val = n.asLong();
			if (!f.isValid(val)) {
				return false;
			}
			f.setValue(val);
		} else if (field instanceof StringSelectField) {
			StringSelectField f = (StringSelectField) field;
			if (!f.setValueFromId(n.asLong())) {
				return false;
			}
		} else if (field instanceof StringMultiSelectField) {
			StringMultiSelectField f = (StringMultiSelectField) field;
			if (!f.setValueFromId(n.asLong())) {
				return false;
			}
		} else if (field instanceof MultiSelectField) {
			MultiSelectField f = (MultiSelectField) field;
			if (!(n instanceof TextNode)) {
				return false;
			}
			TextNode tn = (TextNode) n;
			// A text node such as "3,7" becomes [3, 7]; any non-numeric part, as in "3,x", rejects
			// the whole list.
			String[] values = tn.asText().split(",");
			List<Long> valueList;
			try {
				valueList = Arrays.stream(values).map(Long::valueOf).collect(Collectors.toList());
			} catch (NumberFormatException e) {
				return false;
			}
			if (!f.isValid(valueList)) {
				return false;
			}
			f.setValue(valueList);
		} else if (field instanceof FileUpload) {
			FileUpload f = (FileUpload) field;
			ObjectMapper om = new ObjectMapper();
			JSONByteString bs;
			try {
				bs = om.treeToValue(n, JSONByteString.class);
			} catch (Exception e) {
				return false;
			}
			// Empty uploads leave the previously stored file in place.
			if (bs != null && bs.asByteArray().length > 0) {
				f.setValue(bs);
			}
		}
		return true;
	}

	public boolean setFields(JsonNode input) {
		boolean isValid = true;
		for (Section section : sections) {
			for (Field field : section.fields) {
				if (field instanceof ValueField) {
					ValueField<?> valueField = (ValueField<?>) field;
					// Read-only fields and ids missing from the input keep their current values.
					if (valueField.editable) {
						// try to parse user input from JSON request
						String id = field.id;
						JsonNode n = input.get(id);

						// got input for the field?
						if (n != null) {
							if (!setField(valueField, n)) {
								isValid = false;
							}
						}
					}
				}
			}
		}
		return isValid;
	}
}
