package org.obleria.pkidm.action;

import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequest;

/**
 * The interface defining the behavior of a service action. The goal of the
 * service request is to step by step update the service request's content.
 *
 *
 */
public interface ServiceRequestAction {

	/**
	 *
	 * @return the service key associated with this action
	 */
	public String getKey();

	/**
	 *
	 * @return the service request associated with the action
	 */
	public ServiceRequest getServiceRequest();

	/**
	 * execute the action
	 *
	 * @return the ActionResult of the action
	 */
	public JSONActionResult execute();

	/**
	 *
	 * The key extended by a context, as distinguished from getKey().
	 *
	 * By default this function returns getKey() since the context is empty
	 *
	 * @return the service key with the context associated with the action
	 */
	public default String getKeyWithContext() {
		// With no context both keys are equal. ServiceRequestActionBase overrides this to append
		// its context.
		return getKey();
	}

}
