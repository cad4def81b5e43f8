/*
 * Lists the keys on a connected SmartCard-HSM that can still be sent to a key escrow, and stores
 * their aliases in the shared service request. When the request records a backend connection,
 * execute hands the request's token path to the inherited execute; otherwise it only reports
 * status. The provider overload checks the token identity, then filters every alias by key domain,
 * use counter, WRAP permission and existing escrow records, and commits the outcome to the
 * request.
 */
package org.obleria.pkicard.escrow.send;

import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMEntry;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMKey;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.util.Arrays;
import java.util.LinkedList;

import org.jdbi.v3.core.Handle;
import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidb.dao.KeyEscrowDAO;
import org.obleria.pkidb.dto.KeyEscrowDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.cvc.CVCSigner;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequestStateError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnumerateKeysAction extends ServiceRequestSmartCardHSMAction {
    
	public static final String ACTION = "action.kess.enumeratekeys";
	
	private final Logger logger = LoggerFactory.getLogger(EnumerateKeysAction.class);

	/**
	 * Kept with the subclass type so the escrow-specific content, signer and backend connection
	 * can be read beyond what the base class offers.
	 */
	private SendKeyToEscrowSharedServiceRequest serviceRequest;
	
	public EnumerateKeysAction(SendKeyToEscrowSharedServiceRequest serviceRequest) {
		super(ACTION, serviceRequest);
		this.serviceRequest = serviceRequest;
		// Setting the actual context
		String lastSeenAt = serviceRequest.getBackendConnectedTo();
		// Without a recorded backend connection the context stays at whatever the base class set.
		if(lastSeenAt!=null) {
			context = "@" + lastSeenAt;
		}
	}
	
	/**
	 * Checks if backend is connected to the token
	 */
	@Override
	public JSONActionResult execute() {
		String lastSeenAt = serviceRequest.getBackendConnectedTo();
		
		// A null connection means no token can be reached, so the current status is returned
		// without touching any card.
		if(lastSeenAt==null) {
			// Backend is not connected
			return getStatus();
		}
		
		// Checking which token is presented
		return execute(serviceRequest.getContent().getTokenPath());
	}
	
	/**
	 * Checks if the token is the right one and collect eligible keys 
	 * for the escrow process
	 */
	@Override
	public void execute(SmartCardHSMProvider provider) {

		try {

			SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
            // A mismatch throws inside the try, so the outer catch commits a state error for the
            // request before rethrowing.
            if(!service.getId().equals(serviceRequest.getContent().getTokenPath())) {
                throw new ServiceRequestActionException("Wrong Token presented");
            }
	
            // The signer's key domain UID and id are the criteria every key is matched against
            // below.
            CVCSigner escrowSigner = serviceRequest.getKeyEscrowHolder().getSigner();
			
			LinkedList<String> result = new LinkedList<String>();
			
			for(String alias : service.getAliases()) {
				SmartCardHSMEntry entry = service.getSmartCardHSMEntry(alias);
				SmartCardHSMKey key = entry.getKey();
				
				if(key==null) {
					logger.debug("Key " + alias + " not found");
					continue;
				}

				// Keydomain check
				KeyDomain kd = key.getKeyDomain();
				if(kd==null) {
					logger.debug("Key " + alias + " is not member of the key domain");
					continue;
				}
				
				// Arrays.equals compares the UIDs byte by byte, so only keys in exactly the
				// signer's key domain pass.
				if(!Arrays.equals(escrowSigner.getKeyDomain(), key.getKeyDomain().getKeyDomainUID())) {
					// Key is in another key domain
					logger.debug("Key " + alias + " is member of another key domain");
					continue;
				}
				
				// Checking keyProperties
				if(key.hasKeyUseCounter()) {
					logger.debug("Key " + alias + " has a use counter");
					continue;
				}
				
				// Checking WRAP in the key's algorithm list
				byte[] algorithmList =  key.getAlgorithms();
				// A key with no algorithm list is not filtered here; an empty array, however,
				// finds no WRAP entry and is skipped.
				if(algorithmList!=null) {
				
					boolean wrapAllowed = false;
					
					for(int i=0; i<algorithmList.length; i++)
					{
						// 146 (0x92) is the WRAP algorithm identifier
						if((algorithmList[i] & 0xFF) == 146)
						{
							wrapAllowed = true;
							break;
						}
					}


					if(!wrapAllowed) {
						logger.debug("WRAP Key is not in the algorithm list for key " + alias);
						continue;
					}
				}

				// Check if key is already in escrow db
				try (Handle handle = PKIDMContext.getJDBI().open()) {
					KeyEscrowDAO dao = handle.attach(KeyEscrowDAO.class);
					// A record for this signer and key id means the key was escrowed before, so
					// running the action again leaves such keys out.
					KeyEscrowDTO dto = dao.getKeyEscrowBySignerAndKeyId(escrowSigner.getId(), key.getKeyId());
					if(dto!=null) {
						logger.debug("Key " + dto.getName() + " already in escrow");
						continue;
					}
				}
				
				// Key is eligible
				result.add(alias);
			}

			// List all the keys in the connected token which can be send to escrow 
			serviceRequest.getContent().aliases = result; 
	
			serviceRequest.setStatusInfo("Keys enumerated");
			serviceRequest.commit(null);
			
			return;
		}
		catch(Exception e) {
			logger.error("Enumerate keys  failed", e);
			serviceRequest.setStatusInfo("Enumerate keys failed");
			serviceRequest.commit(new ServiceRequestStateError(e.getMessage()));
			
			throw new ServiceRequestActionException(e.getMessage(), e);
		}
	}
}
