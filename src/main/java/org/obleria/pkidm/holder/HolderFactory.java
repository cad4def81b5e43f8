/*
 * Builds holder objects from holder rows for one type name.
 */
package org.obleria.pkidm.holder;

import org.obleria.pkidb.dto.HolderDTO;

public interface HolderFactory {
    public String getType();
    
    public Holder getByDTO(HolderDTO hdto);
}
