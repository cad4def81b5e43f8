/*
 * Factory that builds holders reflectively from one given class and reports a type string under
 * which a registry can file it.
 */
package org.obleria.pkidm.holder;

import java.lang.reflect.InvocationTargetException;

import org.obleria.pkidb.dto.HolderDTO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HolderFactoryBase implements HolderFactory {
    final Logger logger = LoggerFactory.getLogger(HolderFactoryBase.class);

    private Class<? extends Holder> clazz;
    private String type;
    
    /**
     * Reads the type from the class's public static TYPE field, so a class without one fails here
     * at construction rather than at first use.
     */
    public HolderFactoryBase(Class<? extends Holder> clazz) { 
        this.clazz = clazz;
        try {
            type = clazz.getField("TYPE").get(clazz).toString();
        } catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
            throw new RuntimeException("Can not locate TYPE field in class", e);
        }
    }
    
    /**
     * Takes the type explicitly, for classes that do not declare a TYPE field.
     */
    public HolderFactoryBase(Class<? extends Holder> clazz, String type) {
        this.clazz = clazz;
        this.type = type;
    }
    
    public String getType() {
        return type;
    }
    
    @Override
    public Holder getByDTO(HolderDTO dto) {
        try {
            // Needs a constructor taking exactly a HolderDTO; every reflective failure is logged
            // and rethrown unchecked.
            return clazz.getDeclaredConstructor(HolderDTO.class).newInstance(dto);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
                | NoSuchMethodException | SecurityException e) {
            logger.error("Failed to construct holder object", e);
            throw new RuntimeException("Failed to construct holder object", e);
        }
    }
}
