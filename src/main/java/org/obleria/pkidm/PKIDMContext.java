/*
 * Holds one process-wide PKIDMContext, created lazily by getInstance, that stores the Jdbi handle,
 * the ApplicationContext, the HSMService and three factory registries behind static getters and
 * setters. Each registry getter hands the currently stored Jdbi to its registry before returning
 * it, so setJDBI should be called before registries are fetched; until then they receive null.
 * Other classes, such as X509CertificateStore, read the Jdbi from here instead of receiving it as
 * a parameter.
 */
package org.obleria.pkidm;

import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidm.holder.HolderFactoryRegistry;
import org.obleria.pkidm.servicerequest.ServiceRequestFactoryRegistry;
import org.obleria.pkidm.subject.SubjectFactoryRegistry;
import org.obleria.pkihsmsrv.HSMService;

/**
 * Context used to store factories related to SubjectFactory, ServiceRequestFactory
 * and HolderFactory and access to the HSMService
 *
 */
public class PKIDMContext {

	/**
	 * Created on the first getInstance call; every static accessor goes through getInstance, so
	 * they all share this one object.
	 */
	private static PKIDMContext instance = null;

	private Jdbi jdbi;


	private ApplicationContext applicationContext;

	/**
	 * The registries are built once with the singleton and never replaced, so factories added
	 * through one fetch remain visible to every later fetch.
	 */
	private ServiceRequestFactoryRegistry serviceRequestFactoryRegistry = new ServiceRequestFactoryRegistry();
	private SubjectFactoryRegistry subjectFactoryRegistry = new SubjectFactoryRegistry();
	private HolderFactoryRegistry holderFactoryRegistry = new HolderFactoryRegistry();

	private HSMService hsmService;

	private PKIDMContext() {
	}

	public static PKIDMContext getInstance() {
		if (instance == null) {
			instance = new PKIDMContext();
		}
		return instance;
	}

	public static void setJDBI(Jdbi jdbi) {
		getInstance().jdbi = jdbi;
	}

	public static Jdbi getJDBI() {
		return getInstance().jdbi;
	}

	public static void setApplicationContext(ApplicationContext applicationContext) {
		getInstance().applicationContext = applicationContext;
	}

	public static ApplicationContext getApplicationContext() {
		return getInstance().applicationContext;
	}

	/**
	 * Pushes the Jdbi on every fetch, so a registry fetched after a later setJDBI sees the new
	 * handle.
	 */
	private ServiceRequestFactoryRegistry getInitializedServiceRequestFactoryRegistry() {
		serviceRequestFactoryRegistry.setJDBI(jdbi);
		return serviceRequestFactoryRegistry;
	}

	public static ServiceRequestFactoryRegistry getServiceRequestFactoryRegistry() {
	    return getInstance().getInitializedServiceRequestFactoryRegistry();
	}

	private SubjectFactoryRegistry getInitializedSubjectFactoryRegistry() {
		subjectFactoryRegistry.setJDBI(jdbi);
		return subjectFactoryRegistry;
	}

	public static SubjectFactoryRegistry getSubjectFactoryRegistry() {
	        return getInstance().getInitializedSubjectFactoryRegistry();
        }

	private HolderFactoryRegistry getInitializedHolderFactoryRegistry() {
		holderFactoryRegistry.setJDBI(jdbi);
		return holderFactoryRegistry;
	}

        public static HolderFactoryRegistry getHolderFactoryRegistry() {
                return getInstance().getInitializedHolderFactoryRegistry();
        }

	/**
	 * set the hsm server access
	 *
	 * @param hsmService the HSM Service
	 */
	public static void setHSMService(HSMService hsmService) {
		// Stored independently of the Jdbi and the registries; getHSMService returns null until
		// this is called.
		getInstance().hsmService = hsmService;
	}

	/**
	 *
	 *
	 * @return the HSM service of the PKIDMContext instance
	 */
	public static HSMService getHSMService() {
		return getInstance().hsmService;
	}

}
