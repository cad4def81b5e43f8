/*
 * Maps a subject type name to code that builds subjects from records.
 */
package org.obleria.pkidm.subject;

import org.obleria.pkidb.dto.SubjectDTO;

public interface SubjectFactory {
	public String getType();
	public Subject getByDTO(SubjectDTO dto);
}
