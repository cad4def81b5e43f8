/*
 * Creates service requests of the EST process on behalf of the given originator id and casts the
 * base result to ESTServiceRequest.
 */
package org.obleria.pkidm.est;

import org.obleria.pkidm.servicerequest.ServiceRequestGeneratorBase;

public class ESTServiceRequestGenerator extends ServiceRequestGeneratorBase {

  public ESTServiceRequestGenerator(Long originatorId) {
    super(ESTServiceRequest.PROCESS, originatorId);
  }

  @Override
  public ESTServiceRequest generate() {
    return (ESTServiceRequest) super.generate();
  }
}
