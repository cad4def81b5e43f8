/*
 * Keeps the application-wide EST server subject and base URL of the processing service; configure
 * must run before the getters, which return null until then.
 */
package org.obleria.est.server;

import org.obleria.pkidm.ApplicationContext;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.est.ESTServer;

public class ESTServerContext implements ApplicationContext
{
	private ESTServer estServer;
	private String pkiaasUrl;

	public void configure(Long id, String url)
	{
		estServer = PKIDMContext.getSubjectFactoryRegistry().getById(id, ESTServer.class);
		pkiaasUrl = url;
	}

	public ESTServer getESTServer()
	{
		return estServer;
	}

	public String getPKIaaSUrl()
	{
		return pkiaasUrl;
	}
}
