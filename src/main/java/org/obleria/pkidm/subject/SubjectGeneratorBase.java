/*
 * Creates a new subject. The constructor fixes its type, and setContent serializes the given
 * content or view as indented JSON into the record. generate inserts the record and returns the
 * subject the registry builds for that type. If no factory is registered for the type, generate
 * throws a runtime error after the row has already been inserted.
 */
package org.obleria.pkidm.subject;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.SubjectDAO;
import org.obleria.pkidb.dto.SubjectDTO;
import org.obleria.pkidm.PKIDMContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubjectGeneratorBase {
	final Logger logger = LoggerFactory.getLogger(SubjectGeneratorBase.class);

	protected SubjectDTO dto = new SubjectDTO();

	public SubjectGeneratorBase(String type) {
		dto.setType(type);
	}

	public void setContent(SubjectContentView content) {
		ObjectMapper om = new ObjectMapper();
		om.enable(SerializationFeature.INDENT_OUTPUT);
		String jsonstr;
		try {
			jsonstr = om.writeValueAsString(content);
		} catch (JsonProcessingException e) {
			logger.error("Error setting content", e);
			throw new RuntimeException("Error setting content", e);
		}
		dto.setContent(jsonstr);
	}

	public Subject generate() {
		Jdbi jdbi = PKIDMContext.getJDBI();
		try (Handle handle = jdbi.open()) {
			SubjectDAO dao = handle.attach(SubjectDAO.class);
			dao.create(dto);
		}
		return PKIDMContext.getSubjectFactoryRegistry().getByDTO(dto);
	}
}
