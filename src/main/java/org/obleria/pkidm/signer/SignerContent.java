package org.obleria.pkidm.signer;

/*
 * The signer has a context object that handles signer specific functions to be made available to its users.
 */
public interface SignerContent {
	
}
