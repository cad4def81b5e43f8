/*
 * JDBI SQL object for the Subject table. create inserts a subject and stores its generated id on
 * the DTO, and update rewrites every column except id. The queries find subjects by id, by type
 * and name, or by a list of types.
 */
package org.obleria.pkidb.dao;

import java.util.List;

import org.jdbi.v3.sqlobject.SqlObject;
import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.customizer.BindList;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.SubjectDTO;

@RegisterBeanMapper(SubjectDTO.class)
public interface SubjectDAO extends SqlObject {

	@SqlUpdate("INSERT INTO Subject (email, name, type, assuranceLevel, managedByRoleId, lifecycle, serviceRequestId, content) "
			+ "VALUES(:email, :name, :type, :assuranceLevel, :managedByRoleId, :lifecycle, :serviceRequestId, :content)")
	@GetGeneratedKeys("id")
	Long insert (@BindBean SubjectDTO subject);

	/**
	 * Writes the generated id back into the passed DTO and returns the same instance.
	 */
	default SubjectDTO create (final SubjectDTO subject) {
		Long id = insert (subject);
		subject.setId (id);

		return subject;
	}

	/**
	 * Every listed column is written from the DTO, so a field left null clears that column. The
	 * row is chosen by id.
	 */
	@SqlUpdate("UPDATE Subject SET email = :email, name = :name, type = :type, assuranceLevel = :assuranceLevel, managedByRoleId = :managedByRoleId, "
			+ "lifecycle = :lifecycle, serviceRequestId = :serviceRequestId, content = :content WHERE id = :id")
	void update (@BindBean SubjectDTO subject);

	@SqlQuery("SELECT * FROM Subject WHERE id = ?")
	SubjectDTO getSubject (long id);

	@SqlQuery("SELECT * FROM Subject WHERE type = ? AND name = ?")
	SubjectDTO getSubject (String type, String name);

	@SqlQuery("SELECT * FROM Subject WHERE type IN (<types>) ORDER BY id")
	List<SubjectDTO> listSubjects (@BindList("types") String... types);
}
