/*
 * Mutable bean for one Role row, with plain accessors and a toString that lists every field.
 */
package org.obleria.pkidb.dto;

/**
 * One property per column of the Role table.
 */
public class RoleDTO {
	private Long id;
	private String name;
	/**
	 * A Long, so it can be null. requiresApproval is an int instead, so it reads 0 when nothing
	 * sets it.
	 */
	private Long managingRoleId;
	private int requiresApproval;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getManagingRoleId() {
		return managingRoleId;
	}

	public void setManagingRoleId(Long managingRoleId) {
		this.managingRoleId = managingRoleId;
	}

	public int getRequiresApproval() {
		return requiresApproval;
	}

	public void setRequiresApproval(int requiresApproval) {
		this.requiresApproval = requiresApproval;
	}

	@Override
	public String toString() {
		return "RoleDTO [" + "id=" + id
				+ ", name=" + name
				+ ", managingRoleId=" + managingRoleId
				+ ", requiresApproval=" + requiresApproval + "]";
	}
}
