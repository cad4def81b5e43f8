/*
 * Service request for the "ESTServiceRequest" process, whose getContent parses the JSON again on
 * every call instead of caching it.
 */
package org.obleria.pkidm.est;

import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.servicerequest.ServiceRequestBase;

public class ESTServiceRequest extends ServiceRequestBase {

  public static final String PROCESS = "ESTServiceRequest";

  public ESTServiceRequest(ServiceRequestDTO dto) {
    super(dto);
  }

  @Override
  public ESTServiceRequestContent getContent() {
    return getContentView(ESTServiceRequestContent.class);
  }

}
