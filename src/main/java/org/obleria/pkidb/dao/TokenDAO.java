/*
 * JDBI SQL object for the Token table, where reads and updates go by path. It lists tokens by
 * subject and inserts them through create, which puts the generated id on the DTO.
 */
package org.obleria.pkidb.dao;

import java.util.List;

import org.jdbi.v3.sqlobject.SqlObject;
import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.TokenDTO;

@RegisterBeanMapper(TokenDTO.class)
public interface TokenDAO extends SqlObject {

	@SqlUpdate("INSERT INTO Token (path, subjectId, keyDomain, serviceRequestId, lastSeenAt, type, certId, online) "
			+ "VALUES(:path, :subjectId, :keyDomain, :serviceRequestId, :lastSeenAt, :type, :certId, :online)")
	@GetGeneratedKeys("id")
	Long insert (@BindBean TokenDTO token);

	/**
	 * Writes the generated id back into the passed DTO and returns the same instance.
	 */
	default TokenDTO create (final TokenDTO token) {
		Long id = insert (token);
		token.setId (id);

		return token;
	}

	/**
	 * Returns null when no token has this path.
	 */
	@SqlQuery("SELECT * FROM Token WHERE path = ?")
	TokenDTO getToken (String path);

	@SqlQuery("SELECT * FROM Token WHERE subjectId = ? ORDER BY id")
	List<TokenDTO> getTokenList (Long subjectId);

	/**
	 * The token is matched by its path.
	 */
	@SqlUpdate("UPDATE Token SET lastSeenAt = :lastSeenAt, type = :type, certId = :certId WHERE path = :path")
	void updateMetaData (@BindBean TokenDTO token);

	/**
	 * Online status is updated apart from updateMetaData, which leaves online, subjectId,
	 * keyDomain and serviceRequestId untouched. The request classes read online 0 as offline and
	 * then return no last seen value.
	 */
	@SqlUpdate("UPDATE Token SET online = :online WHERE path = :path")
	void updateOnlineStatus (@Bind("path") String path, @Bind("online") int online);
}
