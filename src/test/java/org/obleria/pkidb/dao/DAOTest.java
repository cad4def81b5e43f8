/*
 * Checks two DAO features against tables set up once for the class. HolderDAO.determineId resolves
 * a slash-separated path holder by holder, and FilteredQuery.getQuery appends filters, ordering,
 * limit and offset to a base SELECT.
 */
package org.obleria.pkidb.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obleria.pkidb.Filter;
import org.obleria.pkidb.Order;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.SubjectDTO;
import org.obleria.pkidb.jdbi.JdbiFactory;
import org.obleria.pkidb.jdbi.Util;

class DAOTest {
	static Jdbi jdbi;

	/**
	 * Declares nothing of its own; it lets JDBI attach FilteredQuery so that getQuery can be
	 * called.
	 */
	interface SubjectQuery extends FilteredQuery {
	}

	@BeforeAll
	static void schema() throws Exception {
		jdbi = JdbiFactory.getInstance();
		Util.recreateTables(jdbi);
	}

	static Long holder(HolderDAO dao, Long parentId, int certType, String name) {
		HolderDTO dto = new HolderDTO();
		dto.setParentId(parentId);
		dto.setCertificateType(certType);
		dto.setName(name);
		return dao.create(dto).getId();
	}

	@Test
	void determineIdResolvesAPathHolderByHolder() {
		try (Handle handle = jdbi.open()) {
			HolderDAO dao = handle.attach(HolderDAO.class);
			Long a = holder(dao, null, 1, "A");
			Long b = holder(dao, a, 1, "B");
			// C has certificate type 2, so a type 1 lookup below A misses it.
			holder(dao, a, 2, "C");
			assertEquals(a, dao.determineId("/A", 1));
			assertEquals(b, dao.determineId("/A/B", 1));
			assertNull(dao.determineId("/A/C", 1));
			assertNull(dao.determineId("/A/X", 1));
			// B exists only below A, so /B as a top-level path finds nothing.
			assertNull(dao.determineId("/B", 1));
		}
	}

	@Test
	void getQueryAppendsFiltersOrderLimitAndOffset() {
		try (Handle handle = jdbi.open()) {
			SubjectDAO subjects = handle.attach(SubjectDAO.class);
			for (String name : new String[] { "s1", "s2", "s3", "s4" }) {
				SubjectDTO dto = new SubjectDTO();
				dto.setType(name.equals("s4") ? "Person" : "System");
				dto.setName(name);
				subjects.create(dto);
			}
			SubjectQuery query = handle.attach(SubjectQuery.class);
			List<Filter> filters = List.of(new Filter("type = ?", "System"), new Filter("name <> ?", "s2"));
			// Trace: type System keeps s1, s2 and s3; name <> s2 leaves s1 and s3; name DESC sorts
			// them s3, s1; a limit of 1 and an offset of 1 skip one row and take one, giving s1.
			List<String> names = query.getQuery(handle, "SELECT * FROM Subject", filters, List.of(new Order("name DESC")), 1L, 1L)
					.mapToBean(SubjectDTO.class).list().stream().map(SubjectDTO::getName).collect(Collectors.toList());
			assertEquals(List.of("s1"), names);
			// With null filters, order, limit and offset, the base query runs unchanged and
			// returns all four subjects.
			assertEquals(4, query.getQuery(handle, "SELECT * FROM Subject", null, null, null, null).mapToMap().list().size());
		}
	}
}
