/*
 * Maps process names to factories and turns stored service request rows into typed objects:
 * getById loads the DTO, its process picks the factory, and the factory builds the object. setJDBI
 * must be called before getById.
 */
package org.obleria.pkidm.servicerequest;

import java.util.HashMap;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.ServiceRequestDAO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceRequestFactoryRegistry {

	final Logger logger = LoggerFactory.getLogger(ServiceRequestFactoryRegistry.class);

	private Jdbi jdbi;

	HashMap<String, ServiceRequestFactory> registry = new HashMap<>();

	public void setJDBI(Jdbi jdbi) {
		this.jdbi = jdbi;
	}

	public void addServiceRequestFactory(String process, ServiceRequestFactory factory) {
		// A later registration for the same process replaces the earlier one, with only a warning.
		if (registry.containsKey(process)) {
			logger.warn("Overwriting factory " + registry.get(process) + " for " + process + " with " + factory);
		}
		registry.put(process, factory);
	}

	public void addServiceRequestFactory(ServiceRequestFactory factory) {
		addServiceRequestFactory(factory.getProcess(), factory);
	}

	public ServiceRequestFactory getFactoryForProcess(String process) {
		// An unknown process is logged and yields null, which isSupported turns into false and
		// getByDTO into an exception.
		if (!registry.containsKey(process)) {
			logger.warn("No factory found for process " + process);
		}
		return registry.get(process);
	}

	/**
	 * Returns true if dto.getProcess() is supported by this installation.
	 */
	public boolean isSupported(ServiceRequestDTO dto) {
		String process = dto.getProcess();
		if (process == null) {
			return false;
		}
		ServiceRequestFactory factory = getFactoryForProcess(process);
		if (factory == null) {
			return false;
		}
		return true;
	}

	public ServiceRequest getByDTO(ServiceRequestDTO dto) {
		String process = dto.getProcess();
		if (process == null) {
			throw new RuntimeException("process can not be null");
		}
		ServiceRequestFactory factory = getFactoryForProcess(process);
		if (factory == null) {
			throw new RuntimeException("No factory found for " + process);
		}
		return factory.getByDTO(dto);
	}

	public <T extends ServiceRequest> T getById(final Long id, Class<T> type) {

		ServiceRequestDTO dto;
		// The handle is closed before the object is built, so the factory never sees it.
		try (Handle handle = jdbi.open()) {
			ServiceRequestDAO dao = handle.attach(ServiceRequestDAO.class);
			dto = dao.getServiceRequest(id);
		}
		if (dto == null) {
			throw new RuntimeException("ServiceRequest with id " + id + " not found");
		}
		ServiceRequest serviceRequest = getByDTO(dto);
		// Throws ClassCastException if the process's factory built a different class than the one
		// asked for.
		return type.cast(serviceRequest);
	}

}
