/*
 * Keeps one subject factory per type name and uses it to turn subject records into typed subject
 * objects. Records are loaded by id, or by type and name, through the database handle set with
 * setJDBI. Each lookup reads the record's type, picks the factory, builds the subject and casts it
 * to the requested class. setJDBI must be called before getById or getByName.
 */
package org.obleria.pkidm.subject;

import java.util.HashMap;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.SubjectDAO;
import org.obleria.pkidb.dto.SubjectDTO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubjectFactoryRegistry {
	final Logger logger = LoggerFactory.getLogger(SubjectFactoryRegistry.class);

	private Jdbi jdbi;

	HashMap<String, SubjectFactory> registry = new HashMap<>();

	public void setJDBI(Jdbi jdbi) {
		this.jdbi = jdbi;
	}

	public void addSubjectFactory(String type, SubjectFactory factory) {
		// A second factory for the same type replaces the first; the warning is the only trace of
		// this.
		if (registry.containsKey(type))
			logger.warn("Overwriting factory " + registry.get(type) + " for " + type + " with " + factory);
		registry.put(type, factory);
	}

	public void addSubjectFactory(SubjectFactory factory) {
		addSubjectFactory(factory.getType(), factory);
	}

	public SubjectFactory getFactoryForType(String type) {
		// For an unknown type, this logs a warning and returns null; the callers below check for
		// that.
		if (registry.containsKey(type) == false)
			logger.warn("No factory found for type " + type);
		return registry.get(type);
	}

	public boolean isSupported(SubjectDTO dto) {
		String type = dto.getType();
		if (type == null)
			return false;
		SubjectFactory factory = getFactoryForType(type);
		if (factory == null)
			return false;
		return true;
	}

	public Subject getByDTO(SubjectDTO dto) {
		String type = dto.getType();
		if (type == null)
			throw new RuntimeException("type can not be null");

		SubjectFactory factory = getFactoryForType(type);
		if (factory == null)
			throw new RuntimeException("No factory found for type " + type);

		return factory.getByDTO(dto);
	}

	public <T extends Subject> T getByDTO(SubjectDTO dto, Class<T> type) {
		Subject subject = getByDTO(dto);
		// Class.cast throws ClassCastException if the built subject is not of the requested class.
		return type.cast(subject);
	}

	public <T extends Subject> T getById(Long id, Class<T> type) {
		SubjectDTO dto;
		try (Handle handle = jdbi.open()) {
			SubjectDAO dao = handle.attach(SubjectDAO.class);
			// The record is read in its own short-lived handle, which is closed before the subject
			// is built.
			dto = dao.getSubject(id.longValue());
		}
		if (dto == null)
			throw new RuntimeException("Subject with id " + id + " not found");
		Subject subject = getByDTO(dto);
		return type.cast(subject);
	}

	public <T extends Subject> T getByName(String name, String type, Class<T> clazz) {
		SubjectDTO dto;
		try (Handle handle = jdbi.open()) {
			SubjectDAO dao = handle.attach(SubjectDAO.class);
			dto = dao.getSubject(type, name);
		}
		if (dto == null)
			throw new RuntimeException("Subject with name " + name + " and type " + type + " not found");
		Subject subject = getByDTO(dto);
		return clazz.cast(subject);
	}

}
