/*
 * Wraps a subject record of type "ESTServer". On first use it parses the JSON content view and
 * resolves the owning trust center through the subject factory registry, then caches both in
 * fields for later calls.
 */
package org.obleria.pkidm.est;

import org.obleria.pkidb.dto.SubjectDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.subject.SubjectBase;
import org.obleria.pkidm.subject.TrustCenter;

public class ESTServer extends SubjectBase {

	public static final String TYPE = "ESTServer";
	private ESTServerContent content;
	private TrustCenter owningTrustCenter;

	public ESTServer(SubjectDTO dto) {
		super(dto);
	}

	@Override
	public ESTServerContent getContent() {
		if (content == null) {
			content = getContentView(ESTServerContent.class);
		}
		return content;
	}

	public TrustCenter getOwningTrustCenter() {
		if (owningTrustCenter == null) {
			// the trustcenterid is of type int, but we need Long for
			// the getById method.
			Long id = Long.valueOf(getContent().trustCenter);
			owningTrustCenter = PKIDMContext.getSubjectFactoryRegistry().getById(id, TrustCenter.class);
		}
		return owningTrustCenter;
	}
}
