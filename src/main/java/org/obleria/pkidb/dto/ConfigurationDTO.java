/*
 * Mutable bean for one Configuration row: an id, a name and a content string, with one getter and
 * setter per field and a toString that lists all three.
 */
package org.obleria.pkidb.dto;

/**
 * One property per column of the Configuration table.
 */
public class ConfigurationDTO {
	private Long id;
	private String name;
	private String content;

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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String toString() {
		return "ConfigurationDTO [" + "id=" + id
				+ ", name=" + name
				+ ", content=" + content + "]";
	}
}
