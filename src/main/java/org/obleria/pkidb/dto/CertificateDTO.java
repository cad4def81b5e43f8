/*
 * Mutable bean carrying one certificate row between JDBI and callers. CertificateDAO binds its
 * getters into the insert and maps query rows back through the setters by property name. The id
 * stays null until CertificateDAO.create sets the generated key.
 */
package org.obleria.pkidb.dto;

import java.sql.Timestamp;
import java.util.Arrays;

/**
 * One property per column of the Certificate table.
 */
public class CertificateDTO {
	private Long id;
	private Long holderId;
	private Long serviceRequestId;
	private Long expiry;
	/**
	 * status and linkDir are primitives, so an unset value is 0 and the insert writes 0. linkDir
	 * also selects the row in the three-argument getCertificateBySerial.
	 */
	private int status;
	private Timestamp revocationDate;
	private Timestamp invalidityDate;
	private String serial;
	private int linkDir;
	/**
	 * The byte arrays are held by reference: setters keep the caller's array and getters hand out
	 * that same array, so changing it afterwards changes this DTO.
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

	public Long getServiceRequestId() {
		return serviceRequestId;
	}

	public void setServiceRequestId(Long serviceRequestId) {
		this.serviceRequestId = serviceRequestId;
	}

	public Long getExpiry() {
		return expiry;
	}

	public void setExpiry(Long expiry) {
		this.expiry = expiry;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Timestamp getRevocationDate() {
		return revocationDate;
	}

	public void setRevocationDate(Timestamp revocationDate) {
		this.revocationDate = revocationDate;
	}

	public Timestamp getInvalidityDate() {
		return invalidityDate;
	}

	public void setInvalidityDate(Timestamp invalidityDate) {
		this.invalidityDate = invalidityDate;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public int getLinkDir() {
		return linkDir;
	}

	public void setLinkDir(int linkDir) {
		this.linkDir = linkDir;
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
		// Arrays.toString prints every byte as a decimal number, so the text grows with the size
		// of the encoded certificate in bytes.
		return "CertificateDTO [" + "id=" + id
				+ ", holderId=" + holderId
				+ ", serviceRequestId=" + serviceRequestId
				+ ", expiry=" + expiry
				+ ", status=" + status
				+ ", revocationDate=" + revocationDate
				+ ", invalidityDate=" + invalidityDate
				+ ", serial=" + serial
				+ ", linkDir=" + linkDir
				+ ", keyId=" + Arrays.toString(keyId)
				+ ", bytes=" + Arrays.toString(bytes) + "]";
	}
}
