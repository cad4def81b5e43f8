/*
 * Stand-in for a certificate extension. Callers only keep lists of them in a CA policy; the
 * stand-in generator writes no extensions.
 */
package de.cardcontact.opencard.eac.cvc;

public class Extension {
}
