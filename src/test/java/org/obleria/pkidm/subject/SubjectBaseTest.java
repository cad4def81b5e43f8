/*
 * Checks that committing a Person built from a stored subject row writes the changed name and
 * leaves the stored JSON content as it was.
 */
package org.obleria.pkidm.subject;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.junit.jupiter.api.Test;
import org.obleria.pkidb.dao.SubjectDAO;
import org.obleria.pkidb.dto.SubjectDTO;
import org.obleria.pkidb.jdbi.JdbiFactory;
import org.obleria.pkidb.jdbi.Util;
import org.obleria.pkidm.PKIDMContext;

class SubjectBaseTest {

	@Test
	void personCommitKeepsTheStoredContent() throws Exception {
		Jdbi jdbi = JdbiFactory.getInstance();
		PKIDMContext.setJDBI(jdbi);
		// Recreating the tables gives an empty subject table for this test.
		Util.recreateTables(jdbi);
		SubjectDTO dto = new SubjectDTO();
		dto.setType(Person.TYPE);
		dto.setName("alice");
		dto.setContent("{\"a\":1}");
		try (Handle handle = jdbi.open()) {
			handle.attach(SubjectDAO.class).create(dto);
		}
		dto.setName("bob");
		// The name is changed only on the DTO before commit, so the stored row must take it while
		// content stays {"a":1}.
		new Person(dto).commit();
		try (Handle handle = jdbi.open()) {
			SubjectDTO stored = handle.attach(SubjectDAO.class).getSubject(dto.getId());
			assertEquals("bob", stored.getName());
			assertEquals("{\"a\":1}", stored.getContent());
		}
	}
}
