/*
 * Holds one Subject row as a mutable bean, with a getter and setter pair per column and no checks
 * on any value. DAOs create rows from it, and JDBI bean mapping fills it back by matching column
 * names to these property names.
 */
package org.obleria.pkidb.dto;

/**
 * One property per column of the Subject table.
 */
public class SubjectDTO {
	/**
	 * Type string for trust center subjects. JDBIExampleTest stores one subject of this type
	 * beside one of another type.
	 */
	public static final String TYPE_TRUST_CENTER = "TrustCenter";

	/**
	 * Boxed, so a bean that was never stored can carry no id. The other Long columns may also be
	 * null, while the int ones read 0 when unset.
	 */
	private Long id;
	private String email;
	private String name;
	private String type;
	private int assuranceLevel;
	private Long managedByRoleId;
	private int lifecycle;
	private Long serviceRequestId;
	private String content;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getAssuranceLevel() {
		return assuranceLevel;
	}

	public void setAssuranceLevel(int assuranceLevel) {
		this.assuranceLevel = assuranceLevel;
	}

	public Long getManagedByRoleId() {
		return managedByRoleId;
	}

	public void setManagedByRoleId(Long managedByRoleId) {
		this.managedByRoleId = managedByRoleId;
	}

	public int getLifecycle() {
		return lifecycle;
	}

	public void setLifecycle(int lifecycle) {
		this.lifecycle = lifecycle;
	}

	public Long getServiceRequestId() {
		return serviceRequestId;
	}

	public void setServiceRequestId(Long serviceRequestId) {
		this.serviceRequestId = serviceRequestId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String toString() {
		// Every field is printed as is, content included, so a long content gives a long string.
		return "SubjectDTO [" + "id=" + id
				+ ", email=" + email
				+ ", name=" + name
				+ ", type=" + type
				+ ", assuranceLevel=" + assuranceLevel
				+ ", managedByRoleId=" + managedByRoleId
				+ ", lifecycle=" + lifecycle
				+ ", serviceRequestId=" + serviceRequestId
				+ ", content=" + content + "]";
	}
}
