package org.obleria.pkidm;

import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidm.est.ESTServiceRequest;
import org.obleria.pkidm.est.JoinESTServerServiceRequest;
import org.obleria.pkidm.servicerequest.ServiceRequestFactoryBase;
import org.obleria.pkidm.servicerequest.ServiceRequestFactoryRegistry;

/**
 * This class provides an entry point to add the service requests list for the PKIDM
 *
 */
public class X509ServiceRequests {

	/**
	 * Registers one factory each for ESTServiceRequest and JoinESTServerServiceRequest on the
	 * registry shared through PKIDMContext.
	 */
	public static void addServiceRequestFactories (Jdbi jdbi) {
		final ServiceRequestFactoryRegistry registry = PKIDMContext.getServiceRequestFactoryRegistry();
		registry.addServiceRequestFactory(
				new ServiceRequestFactoryBase(ESTServiceRequest.class));
		registry.addServiceRequestFactory(
				new ServiceRequestFactoryBase(JoinESTServerServiceRequest.class));
	}
}
