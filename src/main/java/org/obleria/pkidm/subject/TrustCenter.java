/*
 * Trust center subject whose role ids live in its JSON content, read once into a cached view,
 * while the operator role comes from the record's managing role id.
 */
package org.obleria.pkidm.subject;

import org.obleria.pkidb.dto.SubjectDTO;

public class TrustCenter extends SubjectBase {
	public static final String TYPE = "TrustCenter";
	TrustCenterContent content;

	public TrustCenter(SubjectDTO dto) {
		super(dto);
	}

	@Override
	public TrustCenterContent getContent() {
		if (content == null)
			content = getContentView(TrustCenterContent.class);
		return content;
	}

	public Long getRaRoleId() {
		// A role id missing from the JSON reads as zero, the default for an int field.
		return Long.valueOf(getContent().raRoleId);
	}

	public Long getCaRoleId() {
		return Long.valueOf(getContent().caRoleId);
	}

	public Long getManagerRoleId() {
		return Long.valueOf(getContent().managerRoleId);
	}

	public Long getOperatorRoleId() {
		return dto.getManagedByRoleId();
	}
}
