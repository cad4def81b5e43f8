/*
 * JSON content of an EST server subject; unknown properties are ignored and null values are left
 * out on output.
 */
package org.obleria.pkidm.est;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import org.obleria.pkidm.subject.SubjectContentView;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ESTServerContent implements SubjectContentView {
	/**
	 * Id of the owning trust center. It is 0 when the property is missing.
	 */
	public int trustCenter;
}
