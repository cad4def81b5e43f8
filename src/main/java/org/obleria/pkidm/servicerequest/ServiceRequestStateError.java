/*
 * Request state content that carries an error message for the current state.
 */
package org.obleria.pkidm.servicerequest;

public class ServiceRequestStateError implements ServiceRequestStateContent {
	public String message;
	
	public ServiceRequestStateError(String message) {
		this.message = message;
	}
	
}
