/*
 * Required file input of type "file" whose value is a JSON byte string and starts as null.
 */
package org.obleria.pkidm.form;

import org.obleria.pkidm.json.JSONByteString;

public class FileUpload extends ValueField<JSONByteString> {
	public boolean postOnChange;

	public FileUpload(String id, String label, boolean editable) {
		super(id, label, "file", editable, null, true);
	}
}
