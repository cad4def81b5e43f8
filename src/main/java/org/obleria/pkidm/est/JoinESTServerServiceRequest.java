/*
 * Service request for joining an EST server. It parses its JSON content once, caches it, and
 * exposes the trusted CA certificate ids, issuer ids, auto-enrolment flag and retry delay through
 * small readers.
 */
package org.obleria.pkidm.est;

import java.util.List;

import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.servicerequest.ServiceRequestBase;

public class JoinESTServerServiceRequest extends ServiceRequestBase {

  public static final String PROCESS = "JoinESTServerServiceRequest";

  private JoinESTServerServiceRequestContent content;

  public JoinESTServerServiceRequest(ServiceRequestDTO dto) {
    super(dto);
  }

  @Override
  public JoinESTServerServiceRequestContent getContent() {
    if ( content == null ) {
      content = getContentView(JoinESTServerServiceRequestContent.class);
    }
    return content;
  }

  public boolean isTrustedESTCACert(Long certid) {
    return getContent().trustedCA.contains(certid);
  }

  /**
   * A missing flag counts as false.
   */
  public boolean doAutoEnroll() {
    Boolean autoEnroll = getContent().autoEnroll;
    return autoEnroll != null && autoEnroll;
  }

  public List<Long> getIssuerIds() {
    return getContent().issuer;
  }

  /**
   * Returns 0 when the content has no retryAfter property.
   */
  public int getRetryAfter() {
    return getContent().retryAfter;
  }
}
