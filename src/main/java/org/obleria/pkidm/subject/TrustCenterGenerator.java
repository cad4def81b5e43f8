/*
 * Produces trust-center subjects by passing the type string to the base generator and narrowing
 * its result; the cast throws ClassCastException if the base returns another subject kind.
 */
package org.obleria.pkidm.subject;

public class TrustCenterGenerator extends SubjectGeneratorBase {

	public TrustCenterGenerator(final String type) {
		super(type);
	}

	@Override
	public TrustCenter generate() {
		return (TrustCenter) super.generate();
	}
}
