/*
 * Extends HolderBase unchanged; CVCertificateHolder builds on it.
 */
package org.obleria.pkidm.holder;

import org.obleria.pkidb.dto.HolderDTO;

public class CertificateHolder extends HolderBase {
    public CertificateHolder(HolderDTO dto) {
        super(dto);
    }
}
