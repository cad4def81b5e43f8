/*
 * Mutable bean for one ServiceRequestState row, the history entry that
 * ServiceRequestDAO.insertState appends for each life-cycle transition of a request.
 */
package org.obleria.pkidb.dto;

import java.sql.Timestamp;

/**
 * One property per column of the ServiceRequestState table.
 */
public class ServiceRequestStateDTO {
	private Long id;
	/**
	 * insertState fills serviceRequestId, lifecycle and state from the request, caseHandlerId from
	 * the given subject id and content from the separate state content. It writes neither id nor
	 * transitionTime, so those two have values only when read back from a row.
	 */
	private Long serviceRequestId;
	private int lifecycle;
	private String state;
	private Timestamp transitionTime;
	private Long caseHandlerId;
	private String content;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getServiceRequestId() {
		return serviceRequestId;
	}

	public void setServiceRequestId(Long serviceRequestId) {
		this.serviceRequestId = serviceRequestId;
	}

	public int getLifecycle() {
		return lifecycle;
	}

	public void setLifecycle(int lifecycle) {
		this.lifecycle = lifecycle;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public Timestamp getTransitionTime() {
		return transitionTime;
	}

	public void setTransitionTime(Timestamp transitionTime) {
		this.transitionTime = transitionTime;
	}

	public Long getCaseHandlerId() {
		return caseHandlerId;
	}

	public void setCaseHandlerId(Long caseHandlerId) {
		this.caseHandlerId = caseHandlerId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String toString() {
		return "ServiceRequestStateDTO [" + "id=" + id
				+ ", serviceRequestId=" + serviceRequestId
				+ ", lifecycle=" + lifecycle
				+ ", state=" + state
				+ ", transitionTime=" + transitionTime
				+ ", caseHandlerId=" + caseHandlerId
				+ ", content=" + content + "]";
	}
}
