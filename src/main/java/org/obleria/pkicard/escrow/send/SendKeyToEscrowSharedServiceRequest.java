package org.obleria.pkicard.escrow.send;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.TokenDAO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidb.dto.TokenDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.action.ServiceRequestSaveAction;
import org.obleria.pkidm.holder.escrow.KeyEscrow;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.servicerequest.ServiceRequestBase;

/**
 * A request to send keys of a token to escrow, the sending twin of
 * ReceiveKeyFromEscrowSharedServiceRequest. The escrow holder and content are loaded on first use.
 */
public class SendKeyToEscrowSharedServiceRequest extends ServiceRequestBase {
	public static final String PROCESS = "SendKeyToEscrow";

	private KeyEscrow keyEscrowHolder;

	private SendKeyToEscrowContent content;

	public SendKeyToEscrowSharedServiceRequest(ServiceRequestDTO dto) {
		super(dto);
	}

	@Override
	public SendKeyToEscrowContent getContent() {
		if (content == null) {
			content = getContentView(SendKeyToEscrowContent.class);
		}
		return content;
	}

	public KeyEscrow getKeyEscrowHolder() {
		if (keyEscrowHolder == null) {
			try (Handle handle = PKIDMContext.getJDBI().open()) {
				keyEscrowHolder = new KeyEscrow(handle.attach(HolderDAO.class).getHolder(getContent().keyEscrowHolderId));
			}
		}
		return keyEscrowHolder;
	}

	/**
	 * The last seen value of the token, or null while the token is offline.
	 */
	public String getBackendConnectedTo() {
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			TokenDTO dto = handle.attach(TokenDAO.class).getToken(getContent().getTokenPath());
			return dto.getOnline() == 0 ? null : dto.getLastSeenAt();
		}
	}

	@Override
	public ServiceRequestAction getActionFor(JSONAction action) {
		if (action.action.equals("action.save"))
			return new ServiceRequestSaveAction(this);

		if (action.action.equals(EnumerateKeysAction.ACTION))
			return new EnumerateKeysAction(this);

		return null;
	}
}
