/*
 * Contract for building service requests of one named process from DTOs.
 */
package org.obleria.pkidm.servicerequest;

import org.obleria.pkidb.dto.ServiceRequestDTO;

public interface ServiceRequestFactory {

	String getProcess();

	ServiceRequest getByDTO(ServiceRequestDTO dto);

	boolean validateDTO(ServiceRequestDTO dto);
}
