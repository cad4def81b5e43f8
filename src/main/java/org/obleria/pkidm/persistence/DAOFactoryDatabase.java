/*
 * Reference-counted session that opens one JDBI handle on the first open() and closes it on the
 * matching last close(), handing out store wrappers built lazily on that handle. Wrappers are
 * cached for the session and dropped when the handle closes, so the next session rebuilds them on
 * its new handle. open() must come before any getter, and it returns this so it can feed a
 * try-with-resources block.
 */
package org.obleria.pkidm.persistence;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidm.PKIDMContext;

public class DAOFactoryDatabase implements DAOFactory {

	private DBHolders holders;

	private DBCertificates certs;

	private DBSigners signers;

	private DBRequests requests;

	private Handle handle;

	private int openConnections = 0;

	@Override
	public DAOFactory open() {
		if (openConnections == 0) {
			Jdbi jdbi = PKIDMContext.getJDBI();
			handle = jdbi.open();
		}
		openConnections++;
		return this;
	}

	@Override
	public void close() throws Exception {
		if (openConnections == 0) {
			return;
		}
		// Two opens followed by one close keep the handle; only the second close releases it.
		if (--openConnections == 0) {
			handle.close();
			holders = null;
			certs = null;
			signers = null;
			requests = null;
		}
	}

	@Override
	public Holders getHolders() {
		if (holders == null) {
			holders = new DBHolders(handle);
		}
		return holders;
	}

	@Override
	public Certificates getCertificates() {
		if (certs == null) {
			certs = new DBCertificates(handle);
		}
		return certs;
	}

	@Override
	public Signers getSigners() {
		if (signers == null) {
			signers = new DBSigners(handle);
		}
		return signers;
	}

	@Override
	public Requests getRequests() {
		if (requests == null) {
			requests = new DBRequests(handle);
		}
		return requests;
	}
}
