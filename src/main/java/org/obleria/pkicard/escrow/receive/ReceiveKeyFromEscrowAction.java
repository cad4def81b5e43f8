/*
 * Runs the step of a receive-from-escrow service request that imports escrowed keys into a
 * SmartCard-HSM token. execute() rejects the request while the token is not online, and otherwise
 * passes the token path on so that execute(SmartCardHSMProvider) runs. That method checks the
 * presented token is the one named in the request and that it is authenticated, reuses the
 * exchange key already on the token as the ephemeral key, derives an XKEK with the escrow holder's
 * certificate chain and unwraps each key blob not yet on the token. On success the request is
 * committed with life cycle 11; on any failure an error state is committed and the exception is
 * rethrown.
 */
package org.obleria.pkicard.escrow.receive;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.service.isocard.CHVCardServiceWithControl;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMPrivateKey;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.cardcontact.tlv.HexString;
import de.cardcontact.tlv.TLVEncodingException;

import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateException;
import java.util.LinkedList;
import java.util.List;

import opencard.core.OpenCardException;
import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;

import org.jdbi.v3.core.Handle;
import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkicard.escrow.SmartCardHSMCertificateChainTLV;
import org.obleria.pkicard.escrow.XKEKKeyDomain;
import org.obleria.pkidb.dao.KeyEscrowDAO;
import org.obleria.pkidb.dto.KeyEscrowDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.holder.escrow.KeyEscrow;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequest;
import org.obleria.pkidm.servicerequest.ServiceRequestStateError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiveKeyFromEscrowAction extends ServiceRequestSmartCardHSMAction {
	private final Logger logger = LoggerFactory.getLogger(ReceiveKeyFromEscrowAction.class);
	
	public static final String ACTION = "action.kess.receivefromescrow";

	private ReceiveKeyFromEscrowSharedServiceRequest serviceRequest;
	private ReceiveKeyFromEscrowContent content; /* Content of service request */
	private String tokenPath;

	public ReceiveKeyFromEscrowAction(ReceiveKeyFromEscrowSharedServiceRequest serviceRequest) {
		super(ACTION, serviceRequest);
		
		this.serviceRequest = serviceRequest;
		
		// A null result means the token is offline; the context is then left unset.
		String lastSeenAt = serviceRequest.getBackendConnectedTo();

		if(lastSeenAt != null)
			this.context = "@" + lastSeenAt;
	}

	public String getKey() {
		return ACTION;
	}

	@Override
	public ServiceRequest getServiceRequest() {
		return serviceRequest;
	}

	/**
	 * Also caches content and tokenPath, which assertReady then compares against the connected
	 * token.
	 */
	public boolean preFlightCheck() {
		/**
		 * Receive keys only if the content of the service request contains a tokenPath
		 */
		content = serviceRequest.getContent();
		tokenPath = content.getTokenPath();
		
		if(tokenPath == null)
			return false;
		
		return true;
	}

	protected void assertReady(SmartCardHSMProvider provider) throws OpenCardException, CertPathBuilderException {
		/** Assert that precondition for this action to run are met */	
		if(!preFlightCheck())
			throw new ServiceRequestActionException("Precondition for service request not fulfilled");
		
		SmartCardHSMCardService service = provider.getSmartCardHSMCardService();

		// The card service ID must equal the token path stored in the request, otherwise keys
		// would land on another token.
		if(!service.getId().equals(tokenPath))
			throw new ServiceRequestActionException("Wrong Token presented");

		try {
			// Only the VERIFIED status passes; any other status, including not yet verified,
			// rejects the action.
			if(provider.getSmartCardHSMCardService().getPasswordStatus(null, 1) != CHVCardServiceWithControl.PasswordStatus.VERIFIED)
				throw new ServiceRequestActionException("Token " + tokenPath + " is not authenticated");

		} catch (CardServiceException | CardTerminalException e) {
			logger.error("Device error", e);
			throw new ServiceRequestActionException("Error while processing token " + tokenPath, e);
		}
	}
	
	/**
	 * Order matters: the exchange key must be set before derivation, and derivation before
	 * unwrapping. If any step throws, the exchange key is not deleted.
	 */
	public void unwrapKeys(SmartCardHSMProvider provider) throws CertificateException {
		KeyEscrow keyEscrow = serviceRequest.getKeyEscrowHolder();
		byte [] keyDomainUID = keyEscrow.getSigner().getKeyDomain();

		XKEKKeyDomain receivingXKD = new XKEKKeyDomain(provider, keyDomainUID);
		// If the exchange key is not found on the token, the ephemeral key becomes null and the
		// later deriveXKEKWith or deleteEphemeralKey throws.
		setExchangeKey(receivingXKD);
		LinkedList<byte[]> importList = getKeysForUnwrap(receivingXKD);
		
		// With nothing to import no XKEK is derived, but the exchange key is still deleted below.
		if(importList.size() > 0) {
			LinkedList<CardVerifiableCertificate> keyEscrowChain = keyEscrow.getCertificateChain();
			receivingXKD.deriveXKEKWith(keyEscrowChain);
			
			for(byte [] wrappedKey : importList)
				receivingXKD.unwrapKey(wrappedKey);
		}
		
		receivingXKD.deleteEphemeralKey();
	}

	/**
	 * keysToImport and keyblobs are parallel lists matched by index; e.g. for ids [7, 9] where key
	 * 7 is already on the token, only keyblobs[1] is decoded and queued.
	 */
	private LinkedList<byte[]> getKeysForUnwrap(XKEKKeyDomain receivingXKD) {
		List<Long> keysToImport = serviceRequest.getContent().keysToImport;
		List<String> keyblobs = serviceRequest.getContent().keyblobs;

		LinkedList<byte []> importList = new LinkedList<>();
		try(Handle handle = PKIDMContext.getJDBI().open()) {
			KeyEscrowDAO escrowDAO = handle.attach(KeyEscrowDAO.class);
			
			for(int i = 0; i < keysToImport.size(); i++) {
				KeyEscrowDTO dto = escrowDAO.getKeyEscrow(keysToImport.get(i));
				// A key with this ID in another key domain counts as absent, so its blob is still
				// imported.
				if(receivingXKD.getKey(dto.getKeyId()) == null) {
					byte [] keyblob = HexString.parseHexString(keyblobs.get(i));
					importList.add(keyblob);
				} else {
					logger.debug("Key " + dto.getName() + " is already on the token");
				}
			}
		}
		return importList;
	}

	private void setExchangeKey(XKEKKeyDomain receivingXKD) {
		CardVerifiableCertificate exchangeCert;
		
		try {
			SmartCardHSMCertificateChainTLV exchangeChain = serviceRequest.getExchangeChain();
			exchangeCert = exchangeChain.getCertificate();
		} catch (TLVEncodingException | CertificateException e) {
			throw new ServiceRequestActionException("Invalid exchange certificate chain", e);
		}

		// The exchange key is found by the subject public key identifier of the exchange
		// certificate; null if absent or in another key domain.
		SmartCardHSMPrivateKey exchangeKey = (SmartCardHSMPrivateKey) receivingXKD.getKey(exchangeCert.getSubjectPublicKeyIdentifier());
		
		receivingXKD.setEphemeralKey(exchangeKey);
	}
	
	@Override
	public JSONActionResult execute() {
		String lastSeenAt = serviceRequest.getBackendConnectedTo();

		if(lastSeenAt == null) {
			/* Return status informing the caller that the action has been rejected */
			return getStatus();
		}

		/* Calling this method will result in ServiceRequestAction#execute(SmartCardHSMProvider) to be called */
		return execute(serviceRequest.getContent().getTokenPath());
	}

	@Override
	public void execute(SmartCardHSMProvider provider) {	
		try {
			assertReady(provider);
			unwrapKeys(provider);
			serviceRequest.setStatusInfo("Received key from escrow");
			// Life cycle value and status are set before commit so they are stored together.
			serviceRequest.setLifeCycle(11);
			serviceRequest.commit(null);
		} catch(Exception e) {
			logger.error("Receive key from escrow failed", e);
			serviceRequest.setStatusInfo("Receive key from escrow failed");
			serviceRequest.commit(new ServiceRequestStateError(e.getMessage()));
			throw new ServiceRequestActionException(e.getMessage(), e);
		}
	}

}
