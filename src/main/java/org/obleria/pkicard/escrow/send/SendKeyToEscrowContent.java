package org.obleria.pkicard.escrow.send;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import org.obleria.pkidm.servicerequest.ServiceRequestContent;

/**
 * The sending token, the key escrow holder and the aliases of the keys that can go to escrow.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SendKeyToEscrowContent implements ServiceRequestContent {
	public String tokenPath;
	public List<String> aliases;
	public Long keyEscrowHolderId;

	public String getTokenPath() {
		return tokenPath;
	}
}
