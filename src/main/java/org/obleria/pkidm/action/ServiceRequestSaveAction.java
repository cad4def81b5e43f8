package org.obleria.pkidm.action;

import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequest;

/**
 * Define an action to be done in order to save the service request
 *
 */
public class ServiceRequestSaveAction extends ServiceRequestActionBase {

    public ServiceRequestSaveAction(ServiceRequest serviceRequest) {
        super("action.save", serviceRequest);
    }

    @Override
    public JSONActionResult execute() {
        // Does no work of its own and always reports COMPLETED with a null message.
        return new JSONActionResult(ServiceRequestActionStates.COMPLETED.toString(), null);

    }

}
