/*
 * Makes the exchange key on the receiving token of a key escrow receive request and records its
 * certificate chain in the request content. Success and failure are both committed. execute()
 * without a provider returns the current status until the request has a backend connection, then
 * runs against the content's token path. The provider overload checks the token, generates the key
 * in the escrow signer's domain and commits.
 */
package org.obleria.pkicard.escrow.receive;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.cardcontact.tlv.HexString;

import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkicard.escrow.XKEKKeyDomain;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.holder.escrow.KeyEscrow;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequestStateError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates the exchange key on the receiving token, in the key domain of the escrow signer, and
 * stores its certificate chain in the request for ReceiveKeyFromEscrowAction.
 */
public class GenerateExchangeKeyAction extends ServiceRequestSmartCardHSMAction {
	/**
	 * The action name that getActionFor matches; the example passes this value to run().
	 */
	public static final String ACTION = "action.kess.generateexchangekey";

	private final Logger logger = LoggerFactory.getLogger(GenerateExchangeKeyAction.class);

	private ReceiveKeyFromEscrowSharedServiceRequest serviceRequest;

	public GenerateExchangeKeyAction(ReceiveKeyFromEscrowSharedServiceRequest serviceRequest) {
		super(ACTION, serviceRequest);
		this.serviceRequest = serviceRequest;
		// When a backend is known at construction, context becomes "@" followed by it.
		String lastSeenAt = serviceRequest.getBackendConnectedTo();
		if (lastSeenAt != null)
			this.context = "@" + lastSeenAt;
	}

	@Override
	public JSONActionResult execute() {
		// Without a backend connection nothing runs and the current status is returned.
		if (serviceRequest.getBackendConnectedTo() == null)
			return getStatus();

		return execute(serviceRequest.getContent().getTokenPath());
	}

	@Override
	public void execute(SmartCardHSMProvider provider) {
		try {
			// A token whose id differs from the request's token path is rejected; the catch below
			// turns this into a committed error.
			if (!provider.getSmartCardHSMCardService().getId().equals(serviceRequest.getContent().getTokenPath()))
				throw new ServiceRequestActionException("Wrong Token presented");

			KeyEscrow keyEscrow = serviceRequest.getKeyEscrowHolder();
			// The key domain comes from the escrow holder's signer, so the exchange key lands in
			// the escrow's domain.
			XKEKKeyDomain xkd = new XKEKKeyDomain(provider, keyEscrow.getSigner().getKeyDomain());
			xkd.generateExchangeKey(keyEscrow.getName());
			// The chain is stored as hex in the content for the steps that follow.
			serviceRequest.getContent().exchangeChainTLV = HexString.hexifyByteArray(xkd.getEphemeralChain().getBytes());
			serviceRequest.setStatusInfo("Exchange key generated");
			serviceRequest.commit(null);
		} catch (Exception e) {
			// Every failure, including a wrong token, is logged, committed as an error state
			// carrying the message, then rethrown wrapped.
			logger.error("Generate exchange key failed", e);
			serviceRequest.setStatusInfo("Generate exchange key failed");
			serviceRequest.commit(new ServiceRequestStateError(e.getMessage()));
			throw new ServiceRequestActionException(e.getMessage(), e);
		}
	}
}
