package org.obleria.pkidm.servicerequest;

/*
 * A ServiceRequest has different states. Each state may have a state specific context content.
 */
public interface ServiceRequestStateContent {

}
