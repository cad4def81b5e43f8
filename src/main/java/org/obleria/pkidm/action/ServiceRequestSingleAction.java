package org.obleria.pkidm.action;

import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequest;

/**
 * The implementation of the generic ServiceRequestAction as a SingleAction. To
 * be short: an action is done in a single step and if fails, the action has to
 * be re-executed completely.
 *
 */
public abstract class ServiceRequestSingleAction extends ServiceRequestActionBase {

	/**
	 *
	 * @param key            the name of the key describing the action
	 * @param serviceRequest the service request associated to the action
	 */
	public ServiceRequestSingleAction(String key, ServiceRequest serviceRequest) {
		super(key, serviceRequest);
	}

	public ServiceRequestSingleAction(ServiceRequest serviceRequest) {
		super("action.ServiceRequestSingleAction", serviceRequest);
	}

	/**
	 * Report a failure by throwing ServiceRequestActionException; its message becomes the result
	 * message.
	 */
	protected abstract void executeImpl();

	@Override
	public JSONActionResult execute() {
		// Only ServiceRequestActionException becomes a FAILED result. Any other runtime exception
		// reaches the caller.
		try {
			executeImpl();
		} catch (ServiceRequestActionException e) {
			return new JSONActionResult(ServiceRequestActionStates.FAILED.toString(), e.getMessage());
		}
		// A normal return always reports COMPLETED with "No error".
		return new JSONActionResult(ServiceRequestActionStates.COMPLETED.toString(), "No error");
	}

}
