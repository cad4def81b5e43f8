/*
 * Stores an action's key, optional context suffix and service request, leaving execute to
 * subclasses.
 */
package org.obleria.pkidm.action;

import org.obleria.pkidm.servicerequest.ServiceRequest;

public abstract class ServiceRequestActionBase implements ServiceRequestAction {

    protected ServiceRequest serviceRequest;

    protected String key = "";
    protected String context = "";

    public ServiceRequestActionBase(String key, ServiceRequest serviceRequest) {
        this.key = key;
        this.serviceRequest = serviceRequest;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getKeyWithContext() {
        // Example: key "action.save" with the default empty context gives "action.save".
        return key + context;
    }

    @Override
    public ServiceRequest getServiceRequest() {
        return serviceRequest;
    }


}
