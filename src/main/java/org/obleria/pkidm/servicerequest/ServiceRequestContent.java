/*
 * Marker type for objects serialized as a service request's content.
 */
package org.obleria.pkidm.servicerequest;

public interface ServiceRequestContent {

}
