/*
 * Mutable bean for one Signer row: a holder id, a name, a key identifier, a key domain and a key
 * blob as bytes, plus a content string. It can be created empty and filled through its setters, or
 * filled at once by the seven-argument constructor.
 */
package org.obleria.pkidb.dto;

import java.util.Arrays;

/**
 * One property per column of the Signer table.
 */
public class SignerDTO {
	private Long id;
	private Long holderId;
	private String name;
	private byte[] keyId;
	private byte[] keyDomain;
	private byte[] keyblob;
	private String content;

	/**
	 * The no-argument constructor is what setter-based bean mapping, such as JDBI's bean mapper,
	 * needs to create an instance.
	 */
	public SignerDTO() {
	}

	/**
	 * Arguments follow the field order. The arrays are stored as passed, not copied, so the caller
	 * and this DTO share them.
	 */
	public SignerDTO(Long id, Long holderId, String name, byte[] keyId, byte[] keyDomain, byte[] keyblob, String content) {
		this.id = id;
		this.holderId = holderId;
		this.name = name;
		this.keyId = keyId;
		this.keyDomain = keyDomain;
		this.keyblob = keyblob;
		this.content = content;
	}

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getKeyId() {
		return keyId;
	}

	public void setKeyId(byte[] keyId) {
		this.keyId = keyId;
	}

	public byte[] getKeyDomain() {
		return keyDomain;
	}

	public void setKeyDomain(byte[] keyDomain) {
		this.keyDomain = keyDomain;
	}

	public byte[] getKeyblob() {
		return keyblob;
	}

	public void setKeyblob(byte[] keyblob) {
		this.keyblob = keyblob;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String toString() {
		// All three byte arrays, keyblob included, are printed byte by byte.
		return "SignerDTO [" + "id=" + id
				+ ", holderId=" + holderId
				+ ", name=" + name
				+ ", keyId=" + Arrays.toString(keyId)
				+ ", keyDomain=" + Arrays.toString(keyDomain)
				+ ", keyblob=" + Arrays.toString(keyblob)
				+ ", content=" + content + "]";
	}
}
