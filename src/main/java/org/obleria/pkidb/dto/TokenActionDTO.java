/*
 * Holds one TokenAction row as a mutable bean that ties a token to a service request by their ids.
 * All three properties are boxed Longs and may be null.
 */
package org.obleria.pkidb.dto;

/**
 * One property per column of the TokenAction table.
 */
public class TokenActionDTO {
	private Long id;
	private Long tokenId;
	private Long serviceRequestId;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getTokenId() {
		return tokenId;
	}

	public void setTokenId(Long tokenId) {
		this.tokenId = tokenId;
	}

	public Long getServiceRequestId() {
		return serviceRequestId;
	}

	public void setServiceRequestId(Long serviceRequestId) {
		this.serviceRequestId = serviceRequestId;
	}

	@Override
	public String toString() {
		// Ids print as plain numbers, or as null when unset.
		return "TokenActionDTO [" + "id=" + id
				+ ", tokenId=" + tokenId
				+ ", serviceRequestId=" + serviceRequestId + "]";
	}
}
