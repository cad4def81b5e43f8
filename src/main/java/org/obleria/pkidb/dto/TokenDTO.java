/*
 * Holds one Token row as a mutable bean, with a getter and setter per column and a toString for
 * logging. It does no checking or conversion of its own.
 */
package org.obleria.pkidb.dto;

import java.sql.Timestamp;
import java.util.Arrays;

/**
 * One property per column of the Token table.
 */
public class TokenDTO {
	private Long id;
	private String path;
	private Long subjectId;
	private Timestamp lastSeen;
	/**
	 * The getter and setter pass the array itself, not a copy, so a caller that changes its bytes
	 * changes this bean too.
	 */
	private byte[] keyDomain;
	private Long serviceRequestId;
	/**
	 * A string column kept beside the lastSeen timestamp; neither is derived from the other here.
	 */
	private String lastSeenAt;
	private Long type;
	private Long certId;
	/**
	 * An int, so it reads 0 when never set, while the Long fields stay null.
	 */
	private int online;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Long getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(Long subjectId) {
		this.subjectId = subjectId;
	}

	public Timestamp getLastSeen() {
		return lastSeen;
	}

	public void setLastSeen(Timestamp lastSeen) {
		this.lastSeen = lastSeen;
	}

	public byte[] getKeyDomain() {
		return keyDomain;
	}

	public void setKeyDomain(byte[] keyDomain) {
		this.keyDomain = keyDomain;
	}

	public Long getServiceRequestId() {
		return serviceRequestId;
	}

	public void setServiceRequestId(Long serviceRequestId) {
		this.serviceRequestId = serviceRequestId;
	}

	public String getLastSeenAt() {
		return lastSeenAt;
	}

	public void setLastSeenAt(String lastSeenAt) {
		this.lastSeenAt = lastSeenAt;
	}

	public Long getType() {
		return type;
	}

	public void setType(Long type) {
		this.type = type;
	}

	public Long getCertId() {
		return certId;
	}

	public void setCertId(Long certId) {
		this.certId = certId;
	}

	public int getOnline() {
		return online;
	}

	public void setOnline(int online) {
		this.online = online;
	}

	@Override
	public String toString() {
		// Arrays.toString prints the key domain as its byte values, or null, instead of the
		// array's identity hash.
		return "TokenDTO [" + "id=" + id
				+ ", path=" + path
				+ ", subjectId=" + subjectId
				+ ", lastSeen=" + lastSeen
				+ ", keyDomain=" + Arrays.toString(keyDomain)
				+ ", serviceRequestId=" + serviceRequestId
				+ ", lastSeenAt=" + lastSeenAt
				+ ", type=" + type
				+ ", certId=" + certId
				+ ", online=" + online + "]";
	}
}
