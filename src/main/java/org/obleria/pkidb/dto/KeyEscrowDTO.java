/*
 * Mutable bean for one KeyEscrow row. It pairs a named key identifier and key blob with a signer
 * id, and its accessors only read and write fields.
 */
package org.obleria.pkidb.dto;

import java.util.Arrays;

/**
 * One property per column of the KeyEscrow table.
 */
public class KeyEscrowDTO {
	private Long id;
	private Long signerId;
	/**
	 * Both byte arrays are stored and returned by reference, without copying.
	 */
	private byte[] keyId;
	private String name;
	private byte[] keyblob;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getSignerId() {
		return signerId;
	}

	public void setSignerId(Long signerId) {
		this.signerId = signerId;
	}

	public byte[] getKeyId() {
		return keyId;
	}

	public void setKeyId(byte[] keyId) {
		this.keyId = keyId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getKeyblob() {
		return keyblob;
	}

	public void setKeyblob(byte[] keyblob) {
		this.keyblob = keyblob;
	}

	@Override
	public String toString() {
		// toString prints keyblob in full as a list of decimal byte values.
		return "KeyEscrowDTO [" + "id=" + id
				+ ", signerId=" + signerId
				+ ", keyId=" + Arrays.toString(keyId)
				+ ", name=" + name
				+ ", keyblob=" + Arrays.toString(keyblob) + "]";
	}
}
