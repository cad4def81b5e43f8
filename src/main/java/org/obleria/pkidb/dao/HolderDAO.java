/*
 * JDBI SQL object for the Holder table, a tree in which each holder points at its parent through
 * parentId. It inserts holders and reads them by id. It finds holders by certificate type plus a
 * parent and a name or subject. determineId resolves slash paths through that tree, and the rest
 * counts children and updates one column at a time by id.
 */
package org.obleria.pkidb.dao;

import org.jdbi.v3.sqlobject.SqlObject;
import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.HolderDTO;

@RegisterBeanMapper(HolderDTO.class)
public interface HolderDAO extends SqlObject {

	@SqlUpdate("INSERT INTO Holder (type, certificateType, parentId, name, subjectId, signerNo, certId, content) "
			+ "VALUES(:type, :certificateType, :parentId, :name, :subjectId, :signerNo, :certId, :content)")
	@GetGeneratedKeys("id")
	Long insert (@BindBean HolderDTO holder);

	/**
	 * Writes the generated id back into the passed DTO and returns the same instance.
	 */
	default HolderDTO create (final HolderDTO holder) {
		Long id = insert (holder);
		holder.setId (id);

		return holder;
	}

	@SqlQuery("SELECT * FROM Holder WHERE id = ?")
	HolderDTO getHolder (Long id);

	/**
	 * Roots need their own query because parentId = ? never matches a NULL parent in SQL.
	 */
	@SqlQuery("SELECT id FROM Holder WHERE certificateType = ? AND parentId IS NULL AND name = ?")
	Long getRootHolderId (int certType, String name);

	@SqlQuery("SELECT id FROM Holder WHERE certificateType = ? AND parentId = ? AND name = ?")
	Long getHolderId (int certType, Long parentId, String name);

	/**
	 * The two getHolderId overloads differ only in the type of their last parameter, so a String
	 * argument always selects the name lookup above.
	 */
	@SqlQuery("SELECT id FROM Holder WHERE certificateType = ? AND parentId = ? AND subjectId = ?")
	Long getHolderId (int certType, Long parentId, Long subjectId);

	/**
	 * Resolves a path such as "/a/b" holder by holder, starting at the root holder "a". Returns
	 * null when any holder on the way does not exist.
	 */
	default Long determineId (String path, int certType) {
		// Example: "/a/b" splits to ["", "a", "b"], so index 0 is skipped. "a" is looked up as a
		// root (say id 5), then "b" under parent 5. A path without a leading slash loses its first
		// name. For "" or "/" the loop never runs, so null comes back. A trailing slash adds
		// nothing, because split drops trailing empty strings.
		String[] names = path.split("/");
		Long id = null;
		for (int i = 1; i < names.length; i++) {
			// Each step after the first looks up the next name under the id found by the step
			// before.
			id = (i == 1) ? getRootHolderId(certType, names[i]) : getHolderId(certType, id, names[i]);
			if (id == null) {
				return null;
			}
		}
		return id;
	}

	@SqlQuery("SELECT count(1) FROM Holder WHERE parentId = ?")
	Long countSubHolder (Long id);

	@SqlUpdate("UPDATE Holder SET certId = ? WHERE id = ?")
	void updateCurrentCertificate (Long certId, Long holderId);

	@SqlUpdate("UPDATE Holder SET subjectId = ? WHERE id = ?")
	void updateSubjectId (Long subjectId, Long id);

	@SqlUpdate("UPDATE Holder SET content = ? WHERE id = ?")
	void updateContent (String content, Long id);

	@SqlUpdate("UPDATE Holder SET type = ? WHERE id = ?")
	void updateType (String type, Long id);

	@SqlUpdate("UPDATE Holder SET signerNo = ? WHERE id = ?")
	void updateSignerNo (Long signerNo, Long id);
}
