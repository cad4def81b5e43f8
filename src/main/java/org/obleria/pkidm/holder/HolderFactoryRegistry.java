/*
 * Maps holder type names to factories and turns holder rows into typed holder objects. getById
 * reads the row with the Jdbi given to setJDBI, so setJDBI has to be called first. getByDTO
 * chooses the factory from the row's type, and when the row has no type the requested class is
 * built through its own constructor.
 */
package org.obleria.pkidm.holder;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dto.HolderDTO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HolderFactoryRegistry {
    final Logger logger = LoggerFactory.getLogger(HolderFactoryRegistry.class);

    private Jdbi jdbi;
    
    public void setJDBI(Jdbi jdbi) {
        this.jdbi = jdbi;
    }
    
    /**
     * A second registration for the same type replaces the first and logs a warning.
     */
    HashMap<String, HolderFactory> registry = new HashMap<>();
    
    public void addHolderFactory(String type, HolderFactory factory) {
        if (registry.containsKey(type)) {
            logger.warn("Overwriting factory " + registry.get(type) + " for " + type + " with " + factory);
        }
        registry.put(type, factory);
    }
    
    public void addHolderFactory(HolderFactory factory) {
        addHolderFactory(factory.getType(), factory);
    }
    
    /**
     * An unknown type is only logged and yields null.
     */
    public HolderFactory getFactoryForType(String type) {
        if (!registry.containsKey(type)) {
            logger.warn("No factory found for type " + type);
        }
        
        return registry.get(type);
    }

    public Holder getByDTO(HolderDTO dto) {
        String type = dto.getType();
        if (type == null) {
            throw new RuntimeException("Holder does not have a type");
        }
        
        HolderFactory factory = getFactoryForType(type);
        return factory.getByDTO(dto);
    }
    
    /**
     * A typed row goes through its registered factory and is then cast to the requested type; an
     * untyped row is built directly through the type's public HolderDTO constructor, with failures
     * wrapped unchecked.
     */
    public <T extends Holder> T getByDTO(HolderDTO dto, Class<T> type) {
        if (dto.getType() != null) {
            Holder holder = getByDTO(dto);
            return type.cast(holder);
        }
        
        try {
            Constructor<T> cons = type.getConstructor(HolderDTO.class);
            return cons.newInstance(dto);
        } catch (Exception e) {
            throw new RuntimeException("Can not construct holder for type " + type.descriptorString(), e);
        } 
    }
    
    /**
     * An unknown id throws instead of returning null.
     */
    public <T extends Holder> T getById(Long id, Class<T> clazz) {
        HolderDTO dto;
        
        try (final Handle handle = jdbi.open()) {
            HolderDAO dao = handle.attach(HolderDAO.class);
            dto = dao.getHolder(id);
        }
        
        if (dto == null) {
            throw new RuntimeException("Holder with id " + id + " not found");
        }
        return getByDTO(dto, clazz);
    }
}
