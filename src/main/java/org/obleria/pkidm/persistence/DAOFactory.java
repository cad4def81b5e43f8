/*
 * Contract for a closable session that hands out the four persistence stores.
 */
package org.obleria.pkidm.persistence;

public interface DAOFactory extends AutoCloseable {

	public DAOFactory open();

	public Holders getHolders();

	public Certificates getCertificates();

	public Signers getSigners();

	public Requests getRequests();

}
