/*
 * Marker for partial content that is merged into existing content rather than replacing it.
 */
package org.obleria.pkidm.servicerequest;

public interface ServiceRequestContentView extends ServiceRequestContent {

}
