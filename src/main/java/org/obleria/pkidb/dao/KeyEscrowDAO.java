/*
 * Data access for KeyEscrow rows: inserts an escrow record, looks it up by id or by signer and key
 * id, or lists all of a signer's records, mapping rows to KeyEscrowDTO through the registered bean
 * mapper.
 */
package org.obleria.pkidb.dao;

import java.util.List;

import org.jdbi.v3.sqlobject.SqlObject;
import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.KeyEscrowDTO;

@RegisterBeanMapper(KeyEscrowDTO.class)
public interface KeyEscrowDAO extends SqlObject {

	@SqlUpdate("INSERT INTO KeyEscrow (signerId, keyId, name, keyblob) VALUES(:signerId, :keyId, :name, :keyblob)")
	@GetGeneratedKeys("id")
	Long insert (@BindBean KeyEscrowDTO keyEscrow);
	
	/**
	 * Inserts the DTO, writes the generated id back into that same object and returns it.
	 */
	default KeyEscrowDTO create (final KeyEscrowDTO key) {
		Long id = insert (key);
		key.setId (id);
		
		return key;
	}
		
	@SqlQuery ("SELECT * FROM KeyEscrow WHERE id = ?")
	KeyEscrowDTO getKeyEscrow (Long id);

	@SqlQuery ("SELECT * FROM KeyEscrow WHERE signerId = ? AND keyId = ?")
	KeyEscrowDTO getKeyEscrowBySignerAndKeyId (Long signerId, byte[] keyId);

	@SqlQuery ("SELECT * FROM KeyEscrow WHERE signerId = ?")
	List<KeyEscrowDTO> getKeyEscrowBySigner (Long signerId);
}
