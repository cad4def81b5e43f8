package org.obleria.pkidm;

/**
 * The interface defines the application setup (configuration) for the PKIDM
 * service.
 *
 */
public interface ApplicationContext {

}
