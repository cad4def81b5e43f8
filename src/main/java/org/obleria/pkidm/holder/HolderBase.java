/*
 * Wraps a holder DTO and loads related rows lazily through JDBI: the parent holder, the current
 * certificate and signers, each query on its own short-lived handle. The cached fields parent,
 * path and currentCertificateDTO are filled on first use. setCurrentCertificate updates the row
 * and the DTO's certificate id and then clears the certificate cache, so the next read loads the
 * new one. Content is a JSON string in the DTO, parsed with the shared mapper and written back by
 * setContent.
 */
package org.obleria.pkidm.holder;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.lang.reflect.Constructor;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.CertificateDAO;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.SignerDAO;
import org.obleria.pkidb.dto.CertificateDTO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.signer.Signer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HolderBase implements Holder {
    final Logger logger = LoggerFactory.getLogger(HolderBase.class);
    /**
     * Shared static mapper, used only for reading; setContent builds its own with indented output.
     */
    static final ObjectMapper om = new ObjectMapper();

    protected HolderDTO dto;
    protected CertificateDTO currentCertificateDTO;
    /**
     * Typed as Holder so getParent can keep whichever subtype it last loaded.
     */
    protected Holder parent;
    /**
     * Computed once by getPath and not cleared by any method here.
     */
    protected String path;
    
    public HolderBase(HolderDTO dto) {
        this.dto = dto;
    }

    public Long getId() {
        return dto.getId();
    }
    
    public String getName() {
        return dto.getName();
    }

    /**
     * Recurses up to the root. Example: a root named "pki" gives "/pki", and its child "ca" gives
     * "/pki/ca"; each ancestor is requested as HolderBase.
     */
    public String getPath() {
        if (path == null) {
            if (dto.getParentId() == null) {
                path = "/" + dto.getName();
            } else {
                path = getParent(HolderBase.class).getPath() + "/" + dto.getName();
            }
        }
        return path;
    }

    /**
     * Loaded on first call and cached; a root holder yields null. A cached parent that is not of
     * the requested type, as getPath leaves it, is loaded again as that type.
     */
    protected <T extends Holder> T getParent(Class<T> type) {
        if (parent == null || !type.isInstance(parent)) {
            if (dto.getParentId() != null) {
                parent = PKIDMContext.getHolderFactoryRegistry().getById(dto.getParentId(), type);
            }
        }
        return type.cast(parent);
    }

    /**
     * Returns the DAO's sub-holder count for this holder's id.
     */
    public long countChilds() {
        try (final Handle handle = PKIDMContext.getJDBI().open()) {
            HolderDAO dao = handle.attach(HolderDAO.class);
            return dao.countSubHolder(this.getId());
        }
    }
    
    /**
     * Returns null when the DTO has no certificate id; once loaded the result stays cached until
     * setCurrentCertificate or a subclass clears it.
     */
    protected CertificateDTO getCurrentCertificateDTO() {
        if (currentCertificateDTO == null) {
            if (dto.getCertId() != null) {
                try (final Handle handle = PKIDMContext.getJDBI().open()) {
                    CertificateDAO dao = handle.attach(CertificateDAO.class);
                    currentCertificateDTO = dao.getCertificate(dto.getCertId());
                }
            }
        }
        
        return currentCertificateDTO;
    }

    protected byte[] getCurrentKeyId() {
        // Called only to fill the cache; the field is read directly afterwards.
        getCurrentCertificateDTO();
        if (currentCertificateDTO == null) {
            throw new RuntimeException("Holder does not have an active certificate");
        }
        
        return currentCertificateDTO.getKeyId();
    }
    
    /**
     * Requires an active certificate, then asks the DAO for the certificate following the DTO's
     * current one; the result is not cached.
     */
    protected CertificateDTO getNextCertificateDTO() {
        getCurrentCertificateDTO();
        if (currentCertificateDTO == null) {
            throw new RuntimeException("Holder does not have an active certificate");
        }
      
        CertificateDTO nextCertificateDTO;
        try (final Handle handle = PKIDMContext.getJDBI().open()) {
            CertificateDAO dao = handle.attach(CertificateDAO.class);
            nextCertificateDTO = dao.getNextCertificate(dto.getId(), dto.getCertId());
        }
        
        return nextCertificateDTO;
    }
    
    protected void setCurrentCertificate(Long certId) {
        try (final Handle handle = PKIDMContext.getJDBI().open()) {
            HolderDAO dao = handle.attach(HolderDAO.class);
            dao.updateCurrentCertificate(certId, dto.getId());
        }
        // Updating the DTO's certificate id as well as clearing the cache makes
        // getCurrentCertificateDTO load the new certificate rather than the old one.
        dto.setCertId(certId);
        currentCertificateDTO = null;
    }

    /**
     * Returns null when this holder has no signer with that key id; otherwise builds the type
     * through its public constructor taking a SignerDTO, wrapping any reflective failure
     * unchecked.
     */
    protected <T extends Signer> T getSigner(byte[] keyId, Class<T> type) {
        SignerDTO signerDTO;
        try (final Handle handle = PKIDMContext.getJDBI().open()) { 
            SignerDAO dao = handle.attach(SignerDAO.class);
            signerDTO = dao.getSignerByHolderAndKeyId(getId(), keyId);
        }

        if (signerDTO == null) {
            return null;
        }

        try {
            Constructor<T> cons = type.getConstructor(SignerDTO.class);
            return cons.newInstance(signerDTO);
        } catch (Exception e) {
            throw new RuntimeException("Can not construct signer for type " + type.descriptorString(), e);
        }
    }

    public int countSigner() {
        Long cnt;
        
        try (final Handle handle = PKIDMContext.getJDBI().open()) { 
            SignerDAO dao = handle.attach(SignerDAO.class);
            cnt = dao.countSigner(getId());
        }
        // Narrows the DAO's Long count to int.
        return cnt.intValue();
    }

    /**
     * Maps the DTO's JSON content onto clazz; parse errors are logged and rethrown unchecked.
     */
    protected <T extends HolderContent> T parseContent(Class<T> clazz) {
        try {
            return om.readValue(dto.getContent(), clazz);
        } catch (JsonProcessingException e) {
            logger.error("Failed to parse content field", e);
            throw new RuntimeException("Failed to parse content field", e);
        }
    }
    
    /**
     * Serializes first, so a failure leaves both the DTO and the database unchanged; on success
     * the DTO is updated before the row.
     */
    public void setContent(HolderContent content) {
        String jsonstr;
        ObjectMapper om = new ObjectMapper();
        om.enable(SerializationFeature.INDENT_OUTPUT);
        
        try {
            jsonstr = om.writeValueAsString(content);
        } catch (JsonProcessingException e) {
            logger.error("Error setting content", e);
            throw new RuntimeException("Error setting content", e);
        }
        
        dto.setContent(jsonstr);
        
        try (final Handle handle = PKIDMContext.getJDBI().open()) { 
            HolderDAO dao = handle.attach(HolderDAO.class);
            dao.updateContent(jsonstr, getId());
        }
    }
    
   
}
