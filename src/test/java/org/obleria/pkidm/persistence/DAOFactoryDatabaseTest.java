/*
 * Checks that after open fails against an unreachable database, the same DAOFactoryDatabase opens
 * once PKIDMContext points to a working Jdbi again.
 */
package org.obleria.pkidm.persistence;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.jdbi.v3.core.ConnectionException;
import org.jdbi.v3.core.Jdbi;
import org.junit.jupiter.api.Test;
import org.obleria.pkidb.jdbi.JdbiFactory;
import org.obleria.pkidm.PKIDMContext;

class DAOFactoryDatabaseTest {

	@Test
	void openAfterAFailedOpenGetsAHandle() throws Exception {
		DAOFactoryDatabase daof = new DAOFactoryDatabase();
		// Port 1 on localhost refuses the connection, so open fails.
		PKIDMContext.setJDBI(Jdbi.create("jdbc:mariadb://127.0.0.1:1/pkidb_test"));
		try {
			assertThrows(ConnectionException.class, daof::open);
		} finally {
			// Restored in finally so later opens get a working Jdbi.
			PKIDMContext.setJDBI(JdbiFactory.getInstance());
		}
		try (DAOFactory df = daof.open()) {
			assertNotNull(daof.getHolders());
		}
	}
}
