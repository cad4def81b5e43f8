/*
 * Holds the JSON body of an X.509 certificate service request; Jackson skips unknown incoming
 * properties and leaves null fields out when writing.
 */
package org.obleria.pkidm.x509;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import org.obleria.pkidm.json.JSONByteString;
import org.obleria.pkidm.json.JSONRelativeDistinguishedName;
import org.obleria.pkidm.servicerequest.ServiceRequestContent;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class X509CertificateServiceRequestContent implements ServiceRequestContent {
	/**
	 * Boxed types let absent values stay null, so they are omitted on output rather than written
	 * as zero or false.
	 */
	public Long issuer;
	public JSONByteString creq;
	public Boolean autoEnroll;

	public String commonName;
	public List<JSONRelativeDistinguishedName> subjectDN;
	public String reviewRemark;

	public int[] certIdList;
}
