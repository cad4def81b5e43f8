/*
 * Wraps a subject database record whose content is a JSON string, and keeps a parsed tree of it
 * that is read once and then reused. Subclasses read typed views from that tree. commit writes
 * back whatever getContent returns: a full content object replaces the JSON, while a partial view
 * is merged into the tree field by field before the record is updated. setContent and
 * updateContent change only the in-memory record; the database sees them at commit.
 */
package org.obleria.pkidm.subject;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.Map;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.SubjectDAO;
import org.obleria.pkidb.dto.SubjectDTO;
import org.obleria.pkidm.PKIDMContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SubjectBase implements Subject {
	final Logger logger = LoggerFactory.getLogger(SubjectFactoryBase.class);
	static final ObjectMapper om = new ObjectMapper();
	protected SubjectDTO dto;
	/**
	 * The parsed content is filled lazily by getContentTree or replaced by setContent, and
	 * updateContent edits it in place.
	 */
	private JsonNode contentTree;

	protected SubjectBase(SubjectDTO dto) {
		this.dto = dto;
	}

	public Long getId() {
		return dto.getId();
	}
	
	public String getName() {
		return dto.getName();
	}
	
	protected JsonNode getContentTree() {
		if (contentTree == null) {
			try {
				contentTree = om.readTree(dto.getContent());
			} catch (JsonProcessingException e) {
				logger.error("Failed to parse content field", e);
				throw new RuntimeException("Failed to parse content field", e);
			}
		}
		return contentTree;
	}

	protected <T extends SubjectContentView> T getContentView(Class<T> clazz) {
		try {
			JsonNode ct = getContentTree();
			// Converts the cached tree, so a view also reflects merges that have not been
			// committed yet.
			return om.treeToValue(ct, clazz);
		} catch (JsonProcessingException e) {
			logger.error("Failed to parse content field", e);
			throw new RuntimeException("Failed to parse content field", e);
		}
	}

	@Deprecated
	protected <T extends SubjectContent> T parseContent(Class<T> clazz) {
		try {
			return om.readValue(dto.getContent(), clazz);
		} catch (JsonProcessingException e) {
			logger.error("Failed to parse content field", e);
			throw new RuntimeException("Failed to parse content field", e);
		}
	}

	public void setContent(SubjectContent content) {
		ObjectMapper om = new ObjectMapper();
		om.enable(SerializationFeature.INDENT_OUTPUT);
		String jsonstr;
		try {
			// Keeping the tree in step with the string lets later views and merges see this
			// content.
			contentTree = om.valueToTree(content);
			jsonstr = om.writeValueAsString(contentTree);
		} catch (JsonProcessingException e) {
			logger.error("Error setting content", e);
			throw new RuntimeException("Error setting content", e);
		}
		dto.setContent(jsonstr);
	}

	public void updateContent(SubjectContentView view) {
		ObjectMapper om = new ObjectMapper();
		om.enable(SerializationFeature.INDENT_OUTPUT);
		String jsonstr;
		try {
			JsonNode update = om.valueToTree(view);
			Iterator<Map.Entry<String, JsonNode>> fields = update.fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> field = fields.next();
				// A field that is already present is replaced, even by null; a new field is added
				// only when it is non-null. For example, stored {a:1} merged with view
				// {a:null,b:null,c:2} gives {a:null,c:2}.
				if (contentTree.has(field.getKey()))
					((ObjectNode) contentTree).replace(field.getKey(), field.getValue());
				else if (field.getValue().isNull() == false)
					((ObjectNode) contentTree).set(field.getKey(), field.getValue());
			}
			jsonstr = om.writeValueAsString(contentTree);
		} catch (JsonProcessingException e) {
			logger.error("Error setting content", e);
			throw new RuntimeException("Error setting content", e);
		}
		dto.setContent(jsonstr);
	}

	public abstract SubjectContentView getContent();

	/**
	 * A full content object replaces the stored JSON. A partial view is merged, so fields it does
	 * not map survive. No content, as for a person, leaves the stored JSON as it is.
	 */
	public void commit() {
		Jdbi jdbi = PKIDMContext.getJDBI();
		// The content is folded into the record before the update, so the stored row carries it.
		SubjectContentView cv = getContent();
		if (cv instanceof SubjectContent)
			setContent((SubjectContent)cv);
		else if (cv != null)
			updateContent(cv);
		try (Handle handle = jdbi.open()) {
			SubjectDAO dao = handle.attach(SubjectDAO.class);
			dao.update(dto);
		}
	}

}
