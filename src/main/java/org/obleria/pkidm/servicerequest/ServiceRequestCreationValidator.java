package org.obleria.pkidm.servicerequest;

public interface ServiceRequestCreationValidator {

	/*
	 * Validates whether ServiceRequest object for parsed content can be created.
	 */
	boolean validateCreation();
}
