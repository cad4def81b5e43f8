/*
 * Runs JDBIExample.main on recreated tables that hold two subjects, and checks the printed output
 * line by line.
 */
package org.obleria.pkidb.jdbi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.jdbi.v3.core.Handle;
import org.junit.jupiter.api.Test;
import org.obleria.pkidb.dao.SubjectDAO;
import org.obleria.pkidb.dto.SubjectDTO;

class JDBIExampleTest {

	@Test
	void printsEveryTableAndTheSubjectsByType() throws Exception {
		Util.recreateTables(JdbiFactory.getInstance());
		try (Handle handle = JdbiFactory.getInstance().open()) {
			for (String type : new String[] { SubjectDTO.TYPE_TRUST_CENTER, "ESTServer" }) {
				SubjectDTO dto = new SubjectDTO();
				dto.setType(type);
				dto.setName("name-" + type);
				handle.attach(SubjectDAO.class).create(dto);
			}
		}
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// System.out is swapped for an autoflushing buffer so every printed line is captured. The
		// finally block restores it even if main throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			JDBIExample.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = buffer.toString().split("\n");
		// Expected shape: 16 lines, with index 12 listing both subjects and index 13 only the
		// TrustCenter one.
		assertEquals(16, lines.length);
		assertTrue(lines[11].contains("title=Request Certificate"));
		assertTrue(lines[12].contains("name=name-TrustCenter") && lines[12].contains("name=name-ESTServer"));
		assertTrue(lines[13].contains("name=name-TrustCenter") && !lines[13].contains("name=name-ESTServer"));
	}
}
