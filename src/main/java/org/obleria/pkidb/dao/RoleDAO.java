/*
 * Data access for Role and AssignedRole, with a bean mapper registered for each DTO: the
 * overloaded getRole finds a role by numeric id or by name, and the overloaded insert stores
 * either a role or a role assignment and returns the generated id.
 */
package org.obleria.pkidb.dao;

import org.jdbi.v3.sqlobject.SqlObject;
import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.config.RegisterBeanMappers;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.AssignedRoleDTO;
import org.obleria.pkidb.dto.RoleDTO;

@RegisterBeanMappers({
	@RegisterBeanMapper(RoleDTO.class),
	@RegisterBeanMapper(AssignedRoleDTO.class)
})
public interface RoleDAO extends SqlObject {

	@SqlQuery("SELECT * FROM Role WHERE id = ?")
	RoleDTO getRole (long id);

	@SqlQuery("SELECT * FROM Role WHERE name = ?")
	RoleDTO getRole (String name);

	@SqlUpdate("INSERT INTO Role (name, managingRoleId, requiresApproval) VALUES(:name, :managingRoleId, :requiresApproval)")
	@GetGeneratedKeys("id")
	Long insert (@BindBean RoleDTO role);

	
	// Looks up the assignment linking one subject to one role; both keys are primitive long, so
	// null cannot be passed.
	@SqlQuery("SELECT * FROM AssignedRole WHERE subjectId = ? AND roleId = ?")
	AssignedRoleDTO getAssignedRole (long subjectId, long roleId);

	@SqlUpdate("INSERT INTO AssignedRole (subjectId, roleId, serviceRequestId) VALUES(:subjectId, :roleId, :serviceRequestId)")
	@GetGeneratedKeys("id")
	Long insert (@BindBean AssignedRoleDTO assignedRole);
}
