/*
 * Contract for a service request: access to its id, DTO, originator and recipient, lookup of the
 * action for an incoming JSON action, reading and updating its JSON content, setting state fields,
 * and committing a lifecycle transition.
 */
package org.obleria.pkidm.servicerequest;

import com.fasterxml.jackson.databind.JsonNode;

import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.json.JSONAction;

/**
 * Service request interface
 */
public interface ServiceRequest {

	Long getId();

	ServiceRequestDTO getDTO();

	Long getOriginatorId();

	Long getRecipientId();

	ServiceRequestAction getActionFor(JSONAction action);

	JsonNode getContentTree();

	void updateContent(ServiceRequestContentView view);

	void updateDetails(String details);

	void setStatusInfo(String info);

	void setRoleId(Long roleId);

	int getLifeCycle();

	void setLifeCycle(int lifecycle);

	void setUserId(Long userId);

	void commit(ServiceRequestStateContent content);

}
