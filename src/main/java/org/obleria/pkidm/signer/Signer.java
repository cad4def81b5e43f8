package org.obleria.pkidm.signer;

/*
 * A Signer represents some entity that creates signatures.
 */
public interface Signer {
}
