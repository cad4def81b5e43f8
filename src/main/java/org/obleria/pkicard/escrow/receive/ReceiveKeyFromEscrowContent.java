package org.obleria.pkicard.escrow.receive;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import org.obleria.pkidm.servicerequest.ServiceRequestContent;

/**
 * The receiving token, the key escrow holder, the escrowed keys to import (KeyEscrow ids) with
 * their wrapped key blobs (hex, in the same order) and the chain of the exchange key (hex TLV).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ReceiveKeyFromEscrowContent implements ServiceRequestContent {
	public String tokenPath;
	public Long keyEscrowHolderId;
	public List<Long> keysToImport;
	public List<String> keyblobs;
	public String exchangeChainTLV;

	public String getTokenPath() {
		return tokenPath;
	}
}
