/*
 * System subject without a content object, so commit stores its record without touching the
 * content JSON.
 */
package org.obleria.pkidm.subject;

import org.obleria.pkidb.dto.SubjectDTO;

public class System extends SubjectBase {
	public static final String TYPE = "System";

	public System(SubjectDTO dto) {
		super(dto);
	}

	@Override
	public SubjectContent getContent() {
		return null;
	}

	@Override
	public void setContent(SubjectContent content) {
	}

}
