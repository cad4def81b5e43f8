/*
 * Service request for receiving escrowed keys onto a token, loading the trust center, the escrow
 * holder and the typed request content once and caching them on first access. It reports whether
 * the request's token is online by returning the backend it was last seen at, maps action names to
 * the save, generate-exchange-key and receive-from-escrow actions, and decodes the hex exchange
 * certificate chain stored in the content. Role checks look for an assignment of the current user
 * to the trust center's CA role.
 */
package org.obleria.pkicard.escrow.receive;

import de.cardcontact.tlv.HexString;
import de.cardcontact.tlv.TLVEncodingException;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkicard.escrow.SmartCardHSMCertificateChainTLV;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.RoleDAO;
import org.obleria.pkidb.dao.TokenDAO;
import org.obleria.pkidb.dto.AssignedRoleDTO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidb.dto.TokenDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.action.ServiceRequestSaveAction;
import org.obleria.pkidm.holder.escrow.KeyEscrow;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.servicerequest.ServiceRequestBase;
import org.obleria.pkidm.subject.TrustCenter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiveKeyFromEscrowSharedServiceRequest extends ServiceRequestBase {
	public static final String PROCESS = "ReceiveKeyFromEscrow"; /* name of workflow to be executed */
	
	private final Logger logger = LoggerFactory.getLogger(ReceiveKeyFromEscrowSharedServiceRequest.class);
	
	private TrustCenter trustCenter;
	private KeyEscrow keyEscrowHolder;

	private ReceiveKeyFromEscrowContent content;

	public ReceiveKeyFromEscrowSharedServiceRequest(ServiceRequestDTO dto) {
		super(dto);
	}

	public TrustCenter getTrustCenter() {
		// Cached after the first lookup; a null result is looked up again on the next call.
		if(trustCenter == null) {
			Long tId = getRecipientId();
			
			trustCenter = PKIDMContext.getSubjectFactoryRegistry().getById(tId, TrustCenter.class);
		}
		
		return trustCenter;
	}

	public KeyEscrow getKeyEscrowHolder() {
		// The holder ID comes from the request content; the holder is read once and cached.
		if(keyEscrowHolder == null) {
			try(Handle handle = PKIDMContext.getJDBI().open()) {
				HolderDAO dao = handle.attach(HolderDAO.class);
				
				HolderDTO holder = dao.getHolder(getContent().keyEscrowHolderId);
				keyEscrowHolder = new KeyEscrow(holder);
			}
		}
		
		return keyEscrowHolder;
	}

	/**
	 * Checks if the calling user has a specific role
	 * 
	 * @param roleId The roleId for which to check
	 * @return True, if a role assignment exists
	 */
	public boolean hasRole(Long roleId) {
		AssignedRoleDTO roleAssignment;
		
		try(Handle handle = PKIDMContext.getJDBI().open()) {
			RoleDAO dao = handle.attach(RoleDAO.class);
		
			// userId is the calling user held by the base request; any assignment row counts.
			roleAssignment = dao.getAssignedRole(userId, roleId);
		}
		
		return roleAssignment != null;
	}
	
	public boolean isCAOfficer() {
		return hasRole(getTrustCenter().getCaRoleId());
	}

	/**
	 * Sets the request's role to the trust center's CA role.
	 */
	public void assigntToCAOfficer() {
		setRoleId(getTrustCenter().getCaRoleId());
	}

	@Override
	public ReceiveKeyFromEscrowContent getContent() {
		// Parsed once from the stored content and reused; later calls return the same object.
		if(content == null) {
			content = getContentView(ReceiveKeyFromEscrowContent.class);
		}

		return content;
	}
	
	public String getBackendConnectedTo() {
		Jdbi jdbi = PKIDMContext.getJDBI();

		/**
		 * Check if token is currently attached to a PKI backend.
		 */
		try(Handle handle = jdbi.open()) {
			TokenDAO dao = handle.attach(TokenDAO.class);
			
			TokenDTO dto = dao.getToken(getContent().getTokenPath());

			// Only the value 0 counts as offline; any other value returns the last-seen backend.
			if(dto.getOnline() == 0) {
				/* Token is offline. This service request will not be shown in the UI */
				return null;
			}

			return dto.getLastSeenAt();
		}
	}
	
	/**
	 * Unknown action names return null, so callers must handle a missing action.
	 */
	public ServiceRequestAction getActionFor(JSONAction action) {
		if (action.action.equals("action.save"))
			return new ServiceRequestSaveAction(this);
		
		if (action.action.equals(GenerateExchangeKeyAction.ACTION))
			return new GenerateExchangeKeyAction(this);

		if (action.action.equals(ReceiveKeyFromEscrowAction.ACTION))
			return new ReceiveKeyFromEscrowAction(this);

		return null;
	}

	public SmartCardHSMCertificateChainTLV getExchangeChain() {
		try {
			// The content holds the chain as a hex string; decoding failures are logged and
			// rethrown as ServiceRequestActionException.
			return new SmartCardHSMCertificateChainTLV(HexString.parseHexString(getContent().exchangeChainTLV));
		} catch (TLVEncodingException e) {
			logger.error("Invalid exchange certificate chain", e);
			throw new ServiceRequestActionException("Invalid exchange certificate chain", e);
		}
	}
}
