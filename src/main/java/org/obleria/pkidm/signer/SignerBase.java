/*
 * Wraps a signer database record and gives access to its id, name, key domain and JSON content.
 * parseContent reads that JSON into a given content class, and setContent writes a content object
 * back as indented JSON. commit stores the whole record with an update, so changes made by
 * setContent reach the database only after commit.
 */
package org.obleria.pkidm.signer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.SignerDAO;
import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidm.PKIDMContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * A Signer represents some entity that creates signatures.
 * 
 * A Signer is represented through some credential, stored in a key store that can be some software store
 * or a smartcard.
 */
public class SignerBase implements Signer {
	final Logger logger = LoggerFactory.getLogger(SignerBase.class);
	/**
	 * A shared mapper used for reading; setContent builds its own mapper with indented output.
	 */
	static final ObjectMapper om = new ObjectMapper();
	protected SignerDTO dto;

	public SignerBase(SignerDTO dto) {
		this.dto = dto;
	}
	
	public Long getId() {
		return dto.getId();
	}
	
	public String getName() {
		return dto.getName();
	}
	
	public byte[] getKeyDomain() {
		return dto.getKeyDomain();
	}
	
	protected <T extends SignerContent> T parseContent(Class<T> clazz) {
		try {
			// Parses the stored string on every call; nothing is cached, so each call returns a
			// new object.
			return om.readValue(dto.getContent(), clazz);
		} catch (JsonProcessingException e) {
			logger.error("Failed to parse content field", e);
			throw new RuntimeException("Failed to parse content field", e);
		}
	}
	
	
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
	
	public void commit() {
		Jdbi jdbi = PKIDMContext.getJDBI();
		try (Handle handle = jdbi.open()) {
			SignerDAO dao = handle.attach(SignerDAO.class);
			dao.update(dto);
		}
	}


}
