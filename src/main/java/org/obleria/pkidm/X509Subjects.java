package org.obleria.pkidm;

import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidm.est.ESTServer;
import org.obleria.pkidm.subject.SubjectFactoryBase;
import org.obleria.pkidm.subject.SubjectFactoryRegistry;
import org.obleria.pkidm.subject.TrustCenter;

/**
 * This class provides an entry point to add the subjects for the trust center
 *
 */
public class X509Subjects {

	/**
	 * Registers the TrustCenter and ESTServer subject factories on the registry shared through
	 * PKIDMContext.
	 */
	public static void addSubjectFactories(Jdbi jdbi) {
		final SubjectFactoryRegistry registry = PKIDMContext.getSubjectFactoryRegistry();

		registry.addSubjectFactory( new SubjectFactoryBase(TrustCenter.class));
		registry.addSubjectFactory( new SubjectFactoryBase(ESTServer.class));
	}
}
