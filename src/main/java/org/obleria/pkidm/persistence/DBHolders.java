/*
 * Holder store over a HolderDAO, where holders form a tree addressed by slash-separated paths of
 * names. Path-based creation splits off the last segment as the new name and resolves the rest to
 * a parent id of the same certificate type; id-based creation skips that lookup.
 */
package org.obleria.pkidm.persistence;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dto.CertificateDTO;
import org.obleria.pkidb.dto.HolderDTO;

public class DBHolders implements Holders {

	private HolderDAO holderDAO;

	public DBHolders(Handle handle) {
		holderDAO = handle.attach(HolderDAO.class);
	}

	@Override
	public String getPath(Long holderId) throws Exception {
		String path = "";
		HolderDTO dto = null;
		// Walks up the parent chain, prepending each name; holder c under b under top-level a
		// gives "/a/b/c".
		do {
			dto = holderDAO.getHolder(holderId);
			path = "/" + dto.getName() + path;
			holderId = dto.getParentId();
		} while (holderId != null);
		return path;
	}

	@Override
	public HolderDTO getCVCHolder(String path) throws Exception {
		// certificate type 1 is the CV certificate type
		return getHolder(path, 1);
	}

	@Override
	public HolderDTO getHolder(String path, int certificateType) throws Exception {
		Long holderId = holderDAO.determineId(path, certificateType);
		if (holderId == null) {
			return null;
		}
		return holderDAO.getHolder(holderId);
	}

	@Override
	public HolderDTO newHolder(String path, int certificateType) throws Exception {
		// For "/root/sub" the last slash is at 5, so parentPath is "/root" and holderName "sub";
		// for "/root" parentPath is empty and the holder becomes top-level with a null parent.
		int idx = path.lastIndexOf("/");
		String parentPath = path.substring(0, idx);
		String holderName = path.substring(idx + 1);
		// A trailing slash, as in "/root/", leaves an empty name and is rejected.
		if (holderName.length() == 0)
			throw new Exception("Invalid path " + path + ": missing required holder name");
		Long parentId = null;
		if (parentPath.length() > 0) {
			parentId = holderDAO.determineId(parentPath, certificateType);
			if (parentId == null) {
				throw new Exception("Invalid path " + path + ": parent holder " + parentPath + " does not exist");
			}
		}
		return newHolderForParent(parentId, certificateType, holderName);
	}

	public HolderDTO newHolderForParent(Long parentId, int certificateType, String name) throws Exception {
		HolderDTO holder = new HolderDTO();
		holder.setParentId(parentId);
		holder.setCertificateType(certificateType);
		holder.setName(name);
		return holderDAO.create(holder);

	}

	@Override
	public HolderDTO newHolderForParent(HolderDTO parent, String name) throws Exception {
		// The parent must be locatable by id or by path and have type 1 or 2; the new holder takes
		// that type.
		if ((parent.getId() == null && parent.getPath() == null)
				|| (parent.getCertificateType() != 1 && parent.getCertificateType() != 2)) {
			throw new Exception("Invalid parent " + parent);
		}
		Long parentId = parent.getId();
		// Without an id, the parent is found again by path through newHolder, which also checks
		// that it exists.
		if (parentId == null) {
			return newHolder(parent.getPath() + "/" + name, parent.getCertificateType());
		} else {
			return newHolderForParent(parentId, parent.getCertificateType(), name);
		}
	}

	@Override
	public HolderDTO newCVCHolder(String path) throws Exception {
		return newHolder(path, 1);
	}

	@Override
	public void updateCurrentCertificate(HolderDTO holder, CertificateDTO certificate) {
		holderDAO.updateCurrentCertificate(certificate.getId(), holder.getId());
	}

	@Override
	public Long countSubHolder(HolderDTO holder) throws Exception {
		return holderDAO.countSubHolder(holder.getId());
	}
}
