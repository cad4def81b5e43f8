/*
 * Plain mutable bean linking a subject to a role, together with a service request id. Each
 * accessor reads or writes one field, and toString lists all three.
 */
package org.obleria.pkidb.dto;

/**
 * One property per column of the AssignedRole table.
 */
public class AssignedRoleDTO {
	/**
	 * All three fields are Long, so null stands for a value that is not set.
	 */
	private Long subjectId;
	private Long roleId;
	private Long serviceRequestId;

	public Long getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(Long subjectId) {
		this.subjectId = subjectId;
	}

	public Long getRoleId() {
		return roleId;
	}

	public void setRoleId(Long roleId) {
		this.roleId = roleId;
	}

	public Long getServiceRequestId() {
		return serviceRequestId;
	}

	public void setServiceRequestId(Long serviceRequestId) {
		this.serviceRequestId = serviceRequestId;
	}

	@Override
	public String toString() {
		return "AssignedRoleDTO [" + "subjectId=" + subjectId
				+ ", roleId=" + roleId
				+ ", serviceRequestId=" + serviceRequestId + "]";
	}
}
