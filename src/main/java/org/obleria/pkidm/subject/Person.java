/*
 * Person subject without a content object: getContent returns null and setContent ignores its
 * argument, so commit leaves the content JSON unchanged.
 */
package org.obleria.pkidm.subject;

import org.obleria.pkidb.dto.SubjectDTO;

public class Person extends SubjectBase {
	public static final String TYPE = "Person";

	public Person(SubjectDTO dto) {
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
