/*
 * JDBI SQL object for service requests and their state history. A request row is created through
 * create and found by id, by message id or by originator, recipient and process.
 * addLifeCycleTransition moves a request along its life cycle: it overwrites the request's state
 * columns and appends a ServiceRequestState row in one transaction. messageId and details each
 * have their own single-column update.
 */
package org.obleria.pkidb.dao;

import org.jdbi.v3.sqlobject.SqlObject;
import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.jdbi.v3.sqlobject.transaction.Transaction;
import org.obleria.pkidb.dto.ServiceRequestDTO;

@RegisterBeanMapper(ServiceRequestDTO.class)
public interface ServiceRequestDAO extends SqlObject {

	@SqlUpdate("INSERT INTO ServiceRequest (parentServiceRequestId, process, title, details, state, lifecycle, originatorId, recipientId, messageId, assignedToRole, due, content) "
			+ "VALUES(:parentServiceRequestId, :process, :title, :details, :state, :lifecycle, :originatorId, :recipientId, :messageId, :assignedToRole, :due, :content)")
	@GetGeneratedKeys("id")
	Long insert (@BindBean ServiceRequestDTO serviceRequest);

	/**
	 * Writes the generated id back into the passed DTO and returns the same instance.
	 */
	default ServiceRequestDTO create (final ServiceRequestDTO serviceRequest) {
		Long id = insert (serviceRequest);
		serviceRequest.setId (id);

		return serviceRequest;
	}

	@SqlQuery("SELECT * FROM ServiceRequest WHERE id = ?")
	ServiceRequestDTO getServiceRequest (Long id);

	/**
	 * If several requests share the message id, the one with the highest id is returned; null when
	 * none has it.
	 */
	@SqlQuery("SELECT * FROM ServiceRequest WHERE messageId = ? ORDER BY id DESC LIMIT 1")
	ServiceRequestDTO getServiceRequestByMessageId (String messageId);

	/**
	 * The latest request of the process from the originator to the recipient.
	 */
	@SqlQuery("SELECT * FROM ServiceRequest WHERE originatorId = ? AND recipientId = ? AND process = ? ORDER BY id DESC LIMIT 1")
	ServiceRequestDTO getServiceRequestLink (Long originatorId, Long recipientId, String process);

	@SqlUpdate("UPDATE ServiceRequest SET messageId = ? WHERE id = ?")
	void updateMessageId (String messageId, Long id);

	@SqlUpdate("UPDATE ServiceRequest SET details = ? WHERE id = ?")
	void updateDetails (String details, Long id);

	/**
	 * Only these four columns change, matched by id. Title, details, due, messageId and the other
	 * columns keep their stored values.
	 */
	@SqlUpdate("UPDATE ServiceRequest SET state = :state, lifecycle = :lifecycle, content = :content, assignedToRole = :assignedToRole WHERE id = :id")
	void updateState (@BindBean ServiceRequestDTO serviceRequest);

	/**
	 * The sr prefix reads from the request bean, so the request must already carry its id. The
	 * case handler and the state content are bound separately.
	 */
	@SqlUpdate("INSERT INTO ServiceRequestState (serviceRequestId, lifecycle, state, caseHandlerId, content) "
			+ "VALUES(:sr.id, :sr.lifecycle, :sr.state, :caseHandlerId, :content)")
	void insertState (@BindBean("sr") ServiceRequestDTO serviceRequest, @Bind("caseHandlerId") Long caseHandlerId, @Bind("content") String stateContent);

	/**
	 * Writes state, lifecycle, content and role of the request to its row and records the
	 * transition with its state content, in one transaction.
	 */
	@Transaction
	default void addLifeCycleTransition (ServiceRequestDTO serviceRequest, Long subjectId, String stateContent) {
		// @Transaction runs both statements in one transaction, so a failure in either leaves
		// neither the row update nor the history row in place.
		updateState (serviceRequest);
		// The subjectId argument is stored as the caseHandlerId of the history row.
		insertState (serviceRequest, subjectId, stateContent);
	}
}
