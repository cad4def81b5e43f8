/*
 * Partial view of trust center content: unknown JSON fields are skipped on read, and null fields
 * are dropped on write.
 */
package org.obleria.pkidm.subject;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TrustCenterContent implements SubjectContentView {
	public int managerRoleId;
	public int raRoleId;
	public int caRoleId;
}
