/*
 * Data access for Request rows: inserts one and returns its generated id, finds one by id or by
 * holder and key id, and updates one in place.
 */
package org.obleria.pkidb.dao;

import org.jdbi.v3.sqlobject.SqlObject;
import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.RequestDTO;

@RegisterBeanMapper(RequestDTO.class)
public interface RequestDAO extends SqlObject {
	
	@SqlUpdate("INSERT INTO Request (holderId, keyId, bytes) VALUES(:holderId, :keyId, :bytes)")
	@GetGeneratedKeys("id")
	Long insert (@BindBean RequestDTO request);
		
	@SqlQuery ("SELECT * FROM Request WHERE id = ?")
	RequestDTO getRequest (Long id);

	@SqlQuery ("SELECT * FROM Request WHERE holderId = ? AND keyId = ?")
	RequestDTO getRequestByKeyId (Long holderId, byte[] keyId);

	/**
	 * Rewrites holderId, keyId and bytes from the DTO for the row matching its id, so every field
	 * must be filled, not only the changed ones.
	 */
	@SqlUpdate("UPDATE Request SET holderId = :holderId, keyId = :keyId, bytes = :bytes WHERE id = :id")
	void update (@BindBean RequestDTO request);
}
