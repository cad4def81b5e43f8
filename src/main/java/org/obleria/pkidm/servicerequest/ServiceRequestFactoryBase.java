/*
 * Generic factory that builds a given ServiceRequest class from a ServiceRequestDTO by reflection
 * and names the process it serves.
 */
package org.obleria.pkidm.servicerequest;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceRequestFactoryBase implements ServiceRequestFactory {

	final Logger logger = LoggerFactory.getLogger(ServiceRequestFactoryBase.class);

	Class<? extends ServiceRequest> clazz;

	String process;

	public ServiceRequestFactoryBase(Class<? extends ServiceRequest> clazz) {
		this.clazz = clazz;
		try {
			// Reads a public static PROCESS field of the class; the argument to get is ignored for
			// static fields, and a missing or non-public field fails construction unchecked.
			process = clazz.getField("PROCESS").get(clazz).toString();
		} catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
			throw new RuntimeException("Can not locate PROCESS field in class", e);
		}
	}

	public ServiceRequestFactoryBase(String process, Class<? extends ServiceRequest> clazz) {
		this.process = process;
		this.clazz = clazz;
	}

	@Override
	public String getProcess() {
		return process;
	}

	@Override
	public ServiceRequest getByDTO(ServiceRequestDTO dto) {
		try {
			// The class needs a constructor taking a ServiceRequestDTO that this class can call;
			// any failure, including one thrown inside that constructor, is wrapped unchecked.
			Constructor<? extends ServiceRequest> constr = clazz.getDeclaredConstructor(ServiceRequestDTO.class);
			return constr.newInstance(dto);
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | NoSuchMethodException | SecurityException e) {
			logger.error("Failed to construct service request object", e);
			throw new RuntimeException("Failed to construct service request object", e);
		}
	}

	@Override
	public boolean validateDTO(ServiceRequestDTO dto) {
		return false;
	}

}
