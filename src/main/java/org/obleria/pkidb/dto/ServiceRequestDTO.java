/*
 * Mutable bean for one ServiceRequest row and the unit that ServiceRequestDAO reads and writes.
 * create inserts it and stores the generated id here. addLifeCycleTransition writes its state
 * fields and copies them into a history row. The request classes take one of these DTOs in their
 * constructors, and each accessor only reads or writes one field.
 */
package org.obleria.pkidb.dto;

import java.sql.Timestamp;

/**
 * One property per column of the ServiceRequest table.
 */
public class ServiceRequestDTO {
	/**
	 * Stays null until ServiceRequestDAO.create sets it. insertState reads it as sr.id, so a
	 * transition needs a request that is already stored.
	 */
	private Long id;
	private Long parentServiceRequestId;
	private String process;
	private String title;
	private String details;
	/**
	 * state, lifecycle, content and assignedToRole are the fields ServiceRequestDAO.updateState
	 * writes back. lifecycle is an int, so an unset one is 0.
	 */
	private String state;
	private int lifecycle;
	private Long originatorId;
	private Long recipientId;
	/**
	 * A lookup by message id returns the highest-id request that carries it, so an id shared by
	 * several requests resolves to the newest one.
	 */
	private String messageId;
	private Long assignedToRole;
	/**
	 * No insert or update in ServiceRequestDAO writes created; it gets a value only when a query
	 * maps it from a row.
	 */
	private Timestamp created;
	private Timestamp due;
	/**
	 * Kept apart from the state content that addLifeCycleTransition stores with each history row.
	 */
	private String content;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getParentServiceRequestId() {
		return parentServiceRequestId;
	}

	public void setParentServiceRequestId(Long parentServiceRequestId) {
		this.parentServiceRequestId = parentServiceRequestId;
	}

	public String getProcess() {
		return process;
	}

	public void setProcess(String process) {
		this.process = process;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public int getLifecycle() {
		return lifecycle;
	}

	public void setLifecycle(int lifecycle) {
		this.lifecycle = lifecycle;
	}

	public Long getOriginatorId() {
		return originatorId;
	}

	public void setOriginatorId(Long originatorId) {
		this.originatorId = originatorId;
	}

	public Long getRecipientId() {
		return recipientId;
	}

	public void setRecipientId(Long recipientId) {
		this.recipientId = recipientId;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public Long getAssignedToRole() {
		return assignedToRole;
	}

	public void setAssignedToRole(Long assignedToRole) {
		this.assignedToRole = assignedToRole;
	}

	public Timestamp getCreated() {
		return created;
	}

	public void setCreated(Timestamp created) {
		this.created = created;
	}

	public Timestamp getDue() {
		return due;
	}

	public void setDue(Timestamp due) {
		this.due = due;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String toString() {
		return "ServiceRequestDTO [" + "id=" + id
				+ ", parentServiceRequestId=" + parentServiceRequestId
				+ ", process=" + process
				+ ", title=" + title
				+ ", details=" + details
				+ ", state=" + state
				+ ", lifecycle=" + lifecycle
				+ ", originatorId=" + originatorId
				+ ", recipientId=" + recipientId
				+ ", messageId=" + messageId
				+ ", assignedToRole=" + assignedToRole
				+ ", created=" + created
				+ ", due=" + due
				+ ", content=" + content + "]";
	}
}
