/*
 * Mutable bean for one Holder row, read and written by HolderDAO through its property names.
 * parentId links holders into a tree and is null for a root. certificateType, together with the
 * parent and a name or subject, identifies a holder in HolderDAO's lookups.
 */
package org.obleria.pkidb.dto;

/**
 * One property per column of the Holder table. The path is no column; it is filled by callers that resolve it.
 */
public class HolderDTO {
	private Long id;
	private String type;
	/**
	 * Primitive, so an unset certificate type is inserted as 0.
	 */
	private int certificateType;
	private Long parentId;
	private String name;
	private Long subjectId;
	private Long signerNo;
	/**
	 * Points at the holder's current certificate row; HolderDAO.updateCurrentCertificate changes
	 * it.
	 */
	private Long certId;
	private String content;
	/**
	 * HolderDAO.insert names no path column, so a value set here is never stored.
	 */
	private String path;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getCertificateType() {
		return certificateType;
	}

	public void setCertificateType(int certificateType) {
		this.certificateType = certificateType;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(Long subjectId) {
		this.subjectId = subjectId;
	}

	public Long getSignerNo() {
		return signerNo;
	}

	public void setSignerNo(Long signerNo) {
		this.signerNo = signerNo;
	}

	public Long getCertId() {
		return certId;
	}

	public void setCertId(Long certId) {
		this.certId = certId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public String toString() {
		return "HolderDTO [" + "id=" + id
				+ ", type=" + type
				+ ", certificateType=" + certificateType
				+ ", parentId=" + parentId
				+ ", name=" + name
				+ ", subjectId=" + subjectId
				+ ", signerNo=" + signerNo
				+ ", certId=" + certId
				+ ", content=" + content
				+ ", path=" + path + "]";
	}
}
