/*
 * JSON content of a join request for an EST server; unknown properties are ignored and nulls are
 * omitted on output.
 */
package org.obleria.pkidm.est;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import org.obleria.pkidm.servicerequest.ServiceRequestContent;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JoinESTServerServiceRequestContent implements ServiceRequestContent {
  public List<Long> issuer;
  public List<Long> trustedCA;
  /**
   * Boxed, so a missing value stays null; doAutoEnroll treats null as false.
   */
  public Boolean autoEnroll; 
  /**
   * Primitive, so a missing value reads as 0.
   */
  public int retryAfter; 
}
