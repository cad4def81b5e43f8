/*
 * Data access for Signer rows: create inserts a signer and stores the generated id on the DTO,
 * update rewrites every column for a given id, and the queries find signers by id or by holder
 * with name or key id, list a holder's signers, or count them.
 */
package org.obleria.pkidb.dao;

import java.util.List;

import org.jdbi.v3.sqlobject.SqlObject;
import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.SignerDTO;

@RegisterBeanMapper(SignerDTO.class)
public interface SignerDAO extends SqlObject {
	
	@SqlUpdate("INSERT INTO Signer (holderId, name, keyId, keyDomain, keyblob, content) VALUES(:holderId, :name, :keyId, :keyDomain, :keyblob, :content)")
	@GetGeneratedKeys("id")
	Long insert (@BindBean SignerDTO signer);

	default SignerDTO create (final SignerDTO signer) {
		Long id = insert (signer);
		signer.setId(id);
		
		return signer;
	}

	/**
	 * Sets all six columns from the DTO, so fields left null on it are written as null.
	 */
	@SqlUpdate("UPDATE Signer SET holderId = :holderId, name = :name, keyId = :keyId, keyDomain = :keyDomain, keyblob = :keyblob, content = :content WHERE id = :id")
	void update (@BindBean SignerDTO signer);
	
	@SqlQuery("SELECT * FROM Signer WHERE id = ?")
	SignerDTO getSigner (Long id);

	@SqlQuery("SELECT * FROM Signer WHERE holderId = ? AND name = ?")
	SignerDTO getSignerByHolderAndName (Long holderId, String name);

	@SqlQuery("SELECT * FROM Signer WHERE holderId = ? AND keyId = ?")
	SignerDTO getSignerByHolderAndKeyId (Long holderId, byte[] keyId);

	@SqlQuery("SELECT * FROM Signer WHERE holderId = ?")
	List<SignerDTO> getSignerByHolderId (Long holderId);

	/**
	 * count(1) returns a number for every holder, 0 when no row matches.
	 */
	@SqlQuery("SELECT count(1) FROM Signer WHERE holderId = ?")
	Long countSigner (Long holderId);	
}
