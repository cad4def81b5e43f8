/*
 * Mutable bean for one Request row: a holder id, a key identifier and the encoded bytes, with
 * simple accessors.
 */
package org.obleria.pkidb.dto;

import java.util.Arrays;

/**
 * One property per column of the Request table.
 */
public class RequestDTO {
	private Long id;
	private Long holderId;
	/**
	 * Arrays are kept by reference, and toString renders both with Arrays.toString, one decimal
	 * number per byte.
	 */
	private byte[] keyId;
	private byte[] bytes;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getHolderId() {
		return holderId;
	}

	public void setHolderId(Long holderId) {
		this.holderId = holderId;
	}

	public byte[] getKeyId() {
		return keyId;
	}

	public void setKeyId(byte[] keyId) {
		this.keyId = keyId;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	@Override
	public String toString() {
		return "RequestDTO [" + "id=" + id
				+ ", holderId=" + holderId
				+ ", keyId=" + Arrays.toString(keyId)
				+ ", bytes=" + Arrays.toString(bytes) + "]";
	}
}
