/*
 * Builds subjects of one class from database records by reflection, under a type name that is
 * either given directly or read from the class's public static TYPE field.
 */
package org.obleria.pkidm.subject;

import java.lang.reflect.InvocationTargetException;

import org.obleria.pkidb.dto.SubjectDTO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubjectFactoryBase implements SubjectFactory {
	final Logger logger = LoggerFactory.getLogger(SubjectFactoryBase.class);
	
	private Class<? extends Subject> clazz;
	private String type;
	
	public SubjectFactoryBase(Class<? extends Subject> clazz) {
		this.clazz = clazz;
		try {
			// getField finds only public fields; for Person this yields "Person". A class without
			// TYPE fails here, at construction, rather than later.
			type = clazz.getField("TYPE").get(clazz).toString();
		} catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
			throw new RuntimeException("Can not locate TYPE field in class", e);
		}
	}

	public SubjectFactoryBase(String type, Class<? extends Subject> clazz) {
		this.clazz = clazz;
		this.type = type;
	}
	
	@Override
	public String getType() {
		return type;
	}
	
	@Override
	public Subject getByDTO(SubjectDTO dto) {
		try {
			// The class needs a constructor that takes a SubjectDTO; Person, System and
			// TrustCenter each declare one.
			return clazz.getDeclaredConstructor(SubjectDTO.class).newInstance(dto);
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | NoSuchMethodException | SecurityException e) {
			logger.error("Failed to construct subject object", e);
			throw new RuntimeException("Failed to construct subject object", e);
		}
	}

}
