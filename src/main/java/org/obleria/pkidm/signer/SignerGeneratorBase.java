/*
 * Base for creating a new signer: subclasses fill a fresh record, with content serialized here as
 * indented JSON, and generate returns the signer.
 */
package org.obleria.pkidm.signer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.obleria.pkidb.dto.SignerDTO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SignerGeneratorBase {
	final Logger logger = LoggerFactory.getLogger(SignerGeneratorBase.class);

	/**
	 * Each generator starts with a new, empty record that setContent and subclasses fill before
	 * generate.
	 */
	protected SignerDTO dto = new SignerDTO();

	public void setContent(SignerContent content) {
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

	public abstract Signer generate();
}
