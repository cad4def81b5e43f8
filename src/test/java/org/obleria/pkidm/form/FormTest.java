/*
 * Checks how Form.setFields spreads one JSON object over the fields of its sections: each field
 * reads its own key, a rejected value makes the call return false without stopping the other
 * fields, and a non-editable field keeps its value. The BeforeEach builds a fresh form for every
 * test with one field of each kind, and all selection fields share option ids 1 and 2 with values
 * v1 and v2.
 */
package org.obleria.pkidm.form;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FormTest {
	Form form;
	StringInputField text;
	NumberInputField number;
	SelectField select;
	StringSelectField stringSelect;
	StringMultiSelectField stringMulti;
	MultiSelectField multi;
	FileUpload file;
	StringInputField readOnly;

	@BeforeEach
	void form() {
		text = new StringInputField("text", "Text", InputField.TYPE_TEXT, 20, true);
		number = new NumberInputField("number", "Number", true);
		// The constructor used here takes no required flag, so it is set on the field directly.
		number.required = true;
		select = new SelectField("select", "Select", true, false);
		stringSelect = new StringSelectField("stringSelect", "String select", true, false);
		stringMulti = new StringMultiSelectField("stringMulti", "String multi", true, false);
		multi = new MultiSelectField("multi", "Multi", true, false);
		for (long id = 1; id <= 2; id++) {
			select.add(new SelectValue(id, "v" + id));
			stringSelect.add(new SelectValue(id, "v" + id));
			stringMulti.add(new SelectValue(id, "v" + id));
			multi.add(new SelectValue(id, "v" + id));
		}
		file = new FileUpload("file", "File", true);
		// Not editable and preset to "kept"; the input "changed" below must be ignored.
		readOnly = new StringInputField("readOnly", "Read only", InputField.TYPE_TEXT, 20, false, "kept");
		Section section = new Section();
		section.fields.addAll(List.of(text, number, select, stringSelect, stringMulti, multi, file, readOnly));
		form = new Form();
		form.sections.add(section);
	}

	/**
	 * Parses the JSON and returns setFields' result, which is false when any supplied value is
	 * rejected.
	 */
	boolean set(String json) throws Exception {
		return form.setFields(new ObjectMapper().readTree(json));
	}

	@Test
	void takesTheInputOfEveryEditableFieldKind() throws Exception {
		// Shows each input shape: a number as a string, a select by id, a string select by id
		// giving its value, a multi select as comma-separated ids, a file as an object with clazz
		// ByteString and a hex value.
		assertTrue(set("{\"text\":\"abc\",\"number\":\"42\",\"select\":2,\"stringSelect\":2,\"stringMulti\":1,"
				+ "\"multi\":\"1,2\",\"file\":{\"clazz\":\"ByteString\",\"value\":\"0102\"},\"readOnly\":\"changed\"}"));
		assertEquals("abc", text.getValue());
		assertEquals(42, number.getValue());
		assertEquals(2L, select.getValue());
		assertEquals("v2", select.getSelection());
		assertEquals("v2", stringSelect.getValue());
		assertEquals(List.of("v1"), stringMulti.getValue());
		assertEquals(List.of(1L, 2L), multi.getValue());
		assertArrayEquals(new byte[] { 1, 2 }, file.getValue().asByteArray());
		assertEquals("kept", readOnly.getValue());

		// A second input replaces multi-select values instead of adding to them, e.g. [1, 2]
		// becomes [2].
		assertTrue(set("{\"stringMulti\":2,\"multi\":\"2\"}"));
		assertEquals(List.of("v2"), stringMulti.getValue());
		assertEquals(List.of(2L), multi.getValue());
	}

	@Test
	void keepsTheRequiredFlagAndAPreselectionThatAgreesWithTheValue() {
		// The long constructor carries the required flag through.
		assertTrue(new StringInputField("t", "T", InputField.TYPE_TEXT, 20, true, null, true, null, null, null).required);
		StringSelectField single = new StringSelectField("s", "S", true, "v1", true);
		assertTrue(single.required);
		single.add(selected(1, "v1"));
		// With the value v1, a preselected v1 option is accepted but a preselected v2 that
		// disagrees throws.
		assertThrows(RuntimeException.class, () -> single.add(selected(2, "v2")));
		StringMultiSelectField several = new StringMultiSelectField("m", "M", true, List.of("v1"), false);
		several.add(selected(1, "v1"));
		// An initial list [v1] keeps the selected flag on the matching option.
		assertTrue(((SelectValue) several.options.get(0)).selected);
	}

	static SelectValue selected(long id, String value) {
		SelectValue sv = new SelectValue(id, value);
		sv.selected = true;
		return sv;
	}

	@Test
	void rejectsInvalidInputAndStillReadsTheOtherFields() throws Exception {
		// The bad number is rejected and left null, yet text is still read from the same object.
		assertFalse(set("{\"number\":\"x\",\"text\":\"abc\"}"));
		assertNull(number.getValue());
		assertEquals("abc", text.getValue());
		assertFalse(set("{\"number\":\"\"}"));
		// Id 9 is not an option, so the select is rejected and stays null.
		assertFalse(set("{\"select\":9}"));
		assertNull(select.getValue());
		assertFalse(set("{\"stringSelect\":9}"));
		assertFalse(set("{\"stringMulti\":9}"));
		// A multi select rejects a list with an unknown id, an empty string and a bare number;
		// after these its value is an empty list, not null.
		assertFalse(set("{\"multi\":\"1,9\"}"));
		assertFalse(set("{\"multi\":\"\"}"));
		assertFalse(set("{\"multi\":1}"));
		assertTrue(multi.getValue().isEmpty());
		// A plain string is not a file object and is rejected; an empty hex value is accepted and
		// leaves the file null.
		assertFalse(set("{\"file\":\"nothex\"}"));
		assertTrue(set("{\"file\":{\"clazz\":\"ByteString\",\"value\":\"\"}}"));
		assertNull(file.getValue());
	}
}
