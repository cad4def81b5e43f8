/*
 * Wraps a ServiceRequestDTO whose content field holds JSON, parsed lazily into a cached tree that
 * typed views are read from. Content is written back either by full replacement (setContent) or by
 * merging a view (updateContent), both as indented JSON into the DTO. commit() first writes the
 * subclass's current content that way, then records a lifecycle transition with the state content
 * through its own short-lived JDBI handle. Setters change only the in-memory DTO, while
 * updateDetails writes to the database at once.
 */
package org.obleria.pkidm.servicerequest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.Map;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.ServiceRequestDAO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.json.JSONAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ServiceRequestBase implements ServiceRequest {

	final Logger logger = LoggerFactory.getLogger(ServiceRequestBase.class);

	/**
	 * Shared reader for parsing; the writing methods use their own mappers with indented output.
	 */
	static final ObjectMapper om = new ObjectMapper();

	protected ServiceRequestDTO dto;

	protected Long userId;

	protected Long roleId;

	/**
	 * Cache of the parsed content, null until the first read; setContent keeps it in step, and
	 * updateContent edits this same tree in place.
	 */
	private JsonNode contentTree;

	protected ServiceRequestBase(ServiceRequestDTO dto) {
		this.dto = dto;
	}

	@Override
	public Long getId() {
		return dto.getId();
	}

	@Override
	public ServiceRequestDTO getDTO() {
		return dto;
	}

	@Override
	public void setUserId(Long userId) {
		this.userId = userId;
	}

	@Override
	public JsonNode getContentTree() {
		// The cache is set only on a successful parse, so after a failure each call tries again
		// and rethrows unchecked.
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

	protected <T extends ServiceRequestContent> T getContentView(Class<T> clazz) {
		try {
			JsonNode ct = getContentTree();
			// Maps the cached tree onto the given content class; a mismatch surfaces as a
			// RuntimeException.
			return om.treeToValue(ct, clazz);
		} catch (JsonProcessingException e) {
			logger.error("Failed to parse content field", e);
			throw new RuntimeException("Failed to parse content field", e);
		}
	}

	public void setContent(ServiceRequestContent content) {
		String jsonstr;
		ObjectMapper om = new ObjectMapper();
		om.enable(SerializationFeature.INDENT_OUTPUT);
		try {
			// The tree is cached first, so later reads see this content without reparsing the
			// stored string.
			contentTree = om.valueToTree(content);
			jsonstr = om.writeValueAsString(contentTree);
		} catch (JsonProcessingException e) {
			logger.error("Error setting content", e);
			throw new RuntimeException("Error setting content", e);
		}
		dto.setContent(jsonstr);
	}

	@Override
	public void updateContent(ServiceRequestContentView view) {
		String jsonstr;
		ObjectMapper om = new ObjectMapper();
		om.enable(SerializationFeature.INDENT_OUTPUT);
		try {
			// Merge rule: existing keys are replaced, even by null; new keys are added only when
			// not null. Content {a:1} with view {a:null,b:null,c:2} gives {a:null,c:2}.
			// contentTree is loaded if need be and must be a JSON object.
			JsonNode contentTree = getContentTree();
			JsonNode update = om.valueToTree(view);
			Iterator<Map.Entry<String,JsonNode>> fields = update.fields();
			while (fields.hasNext()) {
				Map.Entry<String,JsonNode> field = fields.next();
				if (contentTree.has(field.getKey()))
					((ObjectNode)contentTree).replace(field.getKey(), field.getValue());
				else {
					if (!field.getValue().isNull())
						((ObjectNode)contentTree).set(field.getKey(), field.getValue());
				}
			}
			jsonstr = om.writeValueAsString(contentTree);
		} catch (JsonProcessingException e) {
			logger.error("Error setting content", e);
			throw new RuntimeException("Error setting content", e);
		}
		dto.setContent(jsonstr);
	}

	public abstract ServiceRequestContent getContent();

	@Override
	public void setStatusInfo(String info) {
		dto.setState(info);
	}

	@Override
	public void updateDetails(String details) {
		Jdbi jdbi = PKIDMContext.getJDBI();
		try (Handle handle = jdbi.open()) {
			ServiceRequestDAO dao = handle.attach(ServiceRequestDAO.class);
			dao.updateDetails(details, getId());
		}
	}

	@Override
	public int getLifeCycle() {
		return dto.getLifecycle();
	}

	@Override
	public void setLifeCycle(int state) {
		dto.setLifecycle(state);
	}

	@Override
	public void setRoleId(Long roleId) {
		dto.setAssignedToRole(roleId);
	}

	@Override
	public Long getOriginatorId() {
		return dto.getOriginatorId();
	}

	@Override
	public Long getRecipientId() {
		return dto.getRecipientId();
	}

	@Override
	public ServiceRequestAction getActionFor(JSONAction action) {
		/*
		 * No action allowed in this state
		 */
		return null;
	}

	/**
	 * Serializes the state content, or uses "{}" when it is null, before touching the request
	 * content, so a serialization error leaves the DTO unchanged.
	 */
	public void commit(Long subjectId, ServiceRequestStateContent content) {
		String jsonstr;
		if (content != null) {
			ObjectMapper om = new ObjectMapper();
			om.enable(SerializationFeature.INDENT_OUTPUT);
			try {
				jsonstr = om.writeValueAsString(content);
			} catch (JsonProcessingException e) {
				logger.error("Error setting content", e);
				throw new RuntimeException("Error setting content", e);
			}
		} else {
			jsonstr = "{}";
		}
		// Views are merged into the stored content, and any other content replaces it whole; this
		// runs before the transition is stored, so the DTO passed to the DAO carries it.
		ServiceRequestContent cv = getContent();
		if (cv instanceof ServiceRequestContentView) {
			updateContent((ServiceRequestContentView) cv);
		} else {
			setContent(cv);
		}
		Jdbi jdbi = PKIDMContext.getJDBI();
		try (Handle handle = jdbi.open()) {
			ServiceRequestDAO dao = handle.attach(ServiceRequestDAO.class);
			dao.addLifeCycleTransition(dto, subjectId, jsonstr);
		}
	}

	@Override
	public void commit(ServiceRequestStateContent content) {
		commit(userId, content);
	}
}
