package org.obleria.pkicard;

import opencard.core.OpenCardException;
import opencard.core.service.SmartCard;

import org.obleria.pkidm.action.ServiceRequestActionBase;
import org.obleria.pkidm.action.ServiceRequestActionStates;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequest;

/**
 * Base of actions that run on a smart card. The action keeps its state and detail, which
 * getStatus() reports.
 */
public abstract class ServiceRequestCardAction extends ServiceRequestActionBase {

    private ServiceRequestActionStates state = ServiceRequestActionStates.PENDING;

    private String detail;

    public ServiceRequestCardAction(String key, ServiceRequest serviceRequest) {
        super(key, serviceRequest);
    }

    /**
     * Runs the action on the card presented in a session.
     */
    public abstract void execute(SmartCard card) throws OpenCardException;

    /**
     * A card action waits for its card, so it is pending until one is presented.
     */
    @Override
    public JSONActionResult execute() {
        updateState(ServiceRequestActionStates.PENDING);
        return getStatus();
    }

    public void updateState(ServiceRequestActionStates state) {
        this.state = state;
    }

    public void updateState(ServiceRequestActionStates state, String detail) {
        this.state = state;
        this.detail = detail;
    }

    public JSONActionResult getStatus() {
        return new JSONActionResult(state, detail);
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getDetail() {
        return detail;
    }
}
