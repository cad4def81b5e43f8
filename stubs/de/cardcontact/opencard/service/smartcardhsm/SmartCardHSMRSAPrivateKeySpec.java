/*
 * Stand-in for the specification of an RSA private key on the HSM token. Callers only test for
 * this type; the stand-in token makes EC keys only.
 */
package de.cardcontact.opencard.service.smartcardhsm;

public class SmartCardHSMRSAPrivateKeySpec extends SmartCardHSMPrivateKeySpec {
}
