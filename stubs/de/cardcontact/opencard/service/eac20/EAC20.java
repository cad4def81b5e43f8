/*
 * Stand-in for the EAC 2.0 card service helpers: the domain parameters the project asks for.
 */
package de.cardcontact.opencard.service.eac20;

import java.security.spec.ECParameterSpec;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;

public class EAC20 {

	/**
	 * The brainpoolP256r1 domain parameters, taken from Bouncy Castle.
	 */
	public static ECParameterSpec getECParameterSpecforBrainpoolP256r1() {
		ECNamedCurveParameterSpec p = ECNamedCurveTable.getParameterSpec("brainpoolP256r1");
		return new ECNamedCurveSpec(p.getName(), p.getCurve(), p.getG(), p.getN(), p.getH());
	}
}
