/*
 * Runs a service-request action against a SmartCard-HSM reached in one of two ways: by token path
 * through the HSM service held in PKIDMContext, or from an OpenCard SmartCard whose card service
 * is wrapped in a new provider. Both routes end in execute(SmartCardHSMProvider), the hook that
 * subclasses override with the actual card work. Only the token-path route records the outcome in
 * the action state and commits the service request.
 */
package org.obleria.pkicard;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import opencard.core.OpenCardException;
import opencard.core.service.SmartCard;

import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.action.ServiceRequestActionStates;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequest;
import org.obleria.pkidm.servicerequest.ServiceRequestStateError;
import org.obleria.pkihsmsrv.HSMService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceRequestSmartCardHSMAction extends ServiceRequestCardAction {

    private final Logger logger = LoggerFactory.getLogger(ServiceRequestSmartCardHSMAction.class);

    public  ServiceRequestSmartCardHSMAction(ServiceRequest sr) {
        super("action.ServiceRequestCardAction", sr);
    }

    public  ServiceRequestSmartCardHSMAction(String key, ServiceRequest sr) {
        super(key, sr);
    }

    /**
     * Both precondition failures return a FAILED result directly, without updating this action's
     * state or committing the request.
     */
    public JSONActionResult execute(String tokenPath) {
        HSMService hsmService = PKIDMContext.getHSMService();
        SmartCardHSMProvider provider = hsmService.getProvider(tokenPath);
        if (provider == null) {
            return new JSONActionResult(ServiceRequestActionStates.FAILED
                ,"Token " + tokenPath + " is not connected");
        }
        // A connected token is not enough, because the card service must also hold a secure
        // authenticated session before any work starts.
        if (!provider.getSmartCardHSMCardService().isSecureAuthenticatedSession()) {
            return new JSONActionResult(ServiceRequestActionStates.FAILED
                ,"Token " + tokenPath + " is not authenticated");
        }
        try {
            execute(provider);
            updateState(ServiceRequestActionStates.COMPLETED);
            serviceRequest.commit(null);
        } catch (ServiceRequestActionException e) {
            logger.error("Action error", e);
            updateState(ServiceRequestActionStates.FAILED, e.getMessage());
            serviceRequest.commit(new ServiceRequestStateError(e.getMessage()));
        }
        return getStatus();
    }

    public void execute(SmartCardHSMProvider provider) {
    }

    @Override
    public void execute(SmartCard card) throws OpenCardException {
        SmartCardHSMCardService schsm;
        try {
            schsm = (SmartCardHSMCardService) card.getCardService(SmartCardHSMCardService.class, true);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("SmartCardHSMCardService not found", e);
        }
        // The card service is wrapped in a provider so the same provider-based hook serves this
        // route, with no state update or commit here.
        SmartCardHSMProvider provider = new SmartCardHSMProvider("Session", false);
        provider.setSmartCardHSMCardService(schsm);
        execute(provider);
    }
}
