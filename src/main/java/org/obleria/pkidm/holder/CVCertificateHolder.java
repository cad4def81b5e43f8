/*
 * Reads, stores and links card-verifiable certificates for a holder row through JDBI DAOs, opening
 * a short handle per operation. An issuer is looked up among the parent holder's certificates by
 * its certification authority reference, which matches the serial that toCertificateDTO stores
 * from each holder reference. getCertificateChain repeats that lookup upward through the
 * ancestors. storeCertificate converts a certificate into a DTO and can make it the holder's
 * current one. Signers are found by the current certificate's key id and labelled with the
 * parent's path.
 */
package org.obleria.pkidm.holder;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.eac.cvc.CertificateExpirationDate;
import de.cardcontact.opencard.eac.cvc.CertificationAuthorityReference;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.CertificateDAO;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dto.CertificateDTO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.cvc.CVCSigner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CVCertificateHolder extends CertificateHolder {
    final Logger logger = LoggerFactory.getLogger(CVCertificateHolder.class);
    
    public CVCertificateHolder(HolderDTO dto) {
        super(dto);
        
    }
    
    public CVCertificateHolder getParent() {
        return super.getParent(CVCertificateHolder.class);
    }
    
    public CardVerifiableCertificate getCurrentCertificate() {
        CertificateDTO certDTO = getCurrentCertificateDTO();
        if (certDTO == null) {
            return null;
        }
        
        try {
            return new CardVerifiableCertificate(certDTO.getBytes());
        } catch (CertificateException e) {
            throw new RuntimeException("Invalid certificate in database", e);
        }
    }
    
    /**
     * A root holder searches its own certificates, so a self-signed root certificate can be found;
     * returns null on no match and throws when several of the holder's certificates share the
     * reference.
     */
    public CardVerifiableCertificate getIssuingCertificate(CertificationAuthorityReference car) {
        CVCertificateHolder parent = getParent();
        
        if (parent == null) {
            parent = this;
        }
            
        List<CertificateDTO> certs;
        try (final Handle handle = PKIDMContext.getJDBI().open()) { 
            CertificateDAO dao = handle.attach(CertificateDAO.class);
            certs = dao.getCertificateBySerial(parent.getId(), car.toString());
            if (certs.size() > 1) {
                throw new RuntimeException("Certificate chain is not distinct for holder " + parent.getName());
            } else if (certs.size() != 1) { 
                return null;
            }
        }
       
        try {
            return new CardVerifiableCertificate(certs.get(0).getBytes());
        } catch (CertificateException e) {
            throw new RuntimeException("Invalid certificate in database", e);
        }
    }
    
    /**
     * The holder reference becomes the serial, which is what issuer lookups compare with an
     * authority reference; requests get no expiry, and the link direction is 1 when authority and
     * holder references are equal, otherwise 0.
     */
    private static CertificateDTO toCertificateDTO(CardVerifiableCertificate cvc) {
        CertificateDTO certDTO = new CertificateDTO();
        try {
            certDTO.setBytes(cvc.getEncoded());
        } catch (CertificateEncodingException e) {
            
        }
        String chr = cvc.getCertificateHolderReference().toString();
        certDTO.setKeyId(cvc.getSubjectPublicKeyIdentifier());
       
        if (!cvc.isRequest()) {
            CertificateExpirationDate cxd = cvc.getCVCertificate().getCertificateBody().getCertificateExpirationDate();
            // The expiration date has only day precision, so noon UTC on that day is stored as
            // epoch milliseconds.
            Instant expiration = cxd.getLocalDate().atTime(12, 0, 0).atZone(ZoneId.of("Z")).toInstant();
            certDTO.setExpiry(expiration.toEpochMilli());
        }
        if (cvc.getCertificationAuthorityReference().toString().equals(cvc.getCertificateHolderReference().toString())) {
            // Self-signed
            certDTO.setLinkDir(1);
        } else {
            certDTO.setLinkDir(0);
        }
        certDTO.setSerial(chr);
        return certDTO;
    }
    
    public void switchCertificate(Long certId) {
        
        try (final Handle handle = PKIDMContext.getJDBI().open()) {
            HolderDAO holderDAO = handle.attach(HolderDAO.class);
            holderDAO.updateCurrentCertificate(certId, getId());
            // Drops the cached certificate DTO after the holder row is pointed at the new
            // certificate.
            currentCertificateDTO = null;
        } 
    }
    
    /**
     * The certificate row and, with makeCurrent, the holder update run on one handle; the returned
     * id is read from the DTO after create.
     */
    public Long storeCertificate(CardVerifiableCertificate cvc, boolean makeCurrent, Long srId) {
        CertificateDTO certDTO = toCertificateDTO(cvc);
        certDTO.setHolderId(getId());
        certDTO.setServiceRequestId(srId);
        
        try (final Handle handle = PKIDMContext.getJDBI().open()) { 
            CertificateDAO certDAO = handle.attach(CertificateDAO.class);
            certDAO.create(certDTO);
           
            if (makeCurrent) {
                HolderDAO holderDAO = handle.attach(HolderDAO.class);
                holderDAO.updateCurrentCertificate(certDTO.getId(), getId());            
            }
        } 
        
        return certDTO.getId();
    }
    
    /**
     * Example: a parent with path "/pki/ca" yields "pki/ca/" plus the signer name, such as
     * "pki/ca/key1"; substring(1) drops the leading slash, and a root holder yields the bare
     * signer name.
     */
    public String generateLabel(String signerName) {
        String path = "";
        
        CVCertificateHolder parent = getParent();
        if (parent != null) {
            path = parent.getPath().substring(1) + "/";
        }
        
        return path + signerName;
    }
    
    public CVCSigner getSigner() {
        return getSigner(getCurrentKeyId());
    }
    
    /**
     * The signer is labelled with generateLabel, so its label carries the parent holder's path.
     */
    public CVCSigner getSigner(byte[] keyId) {
        CVCSigner signer = getSigner(keyId, CVCSigner.class);
        signer.setLabel(generateLabel(signer.getName()));
        return signer;
    }
    
    /**
     * Builds the chain leaf first: the current certificate, then one issuer certificate per
     * ancestor up to the root; a root holder gets a one-element list without a query.
     */
    public LinkedList<CardVerifiableCertificate> getCertificateChain() {
        LinkedList<CardVerifiableCertificate> chain = new LinkedList<CardVerifiableCertificate>();
        
        CardVerifiableCertificate cvc = getCurrentCertificate();
        chain.add(cvc);
        
        CVCertificateHolder parent = getParent();
        
        if (parent == null) {
            return chain;
        }
        
        try (final Handle handle = PKIDMContext.getJDBI().open()) {
            CertificateDAO certDAO = handle.attach(CertificateDAO.class);
            while (parent != null) {
                CertificationAuthorityReference car;
                // For an authenticated request the outer authority reference names the actual
                // signer, so that one is looked up instead of the inner reference.
                if (cvc.getAuthenticatedRequest() != null) { 
                    car = cvc.getOuterCertificationAuthorityReference();
                } else {
                    car = cvc.getCertificationAuthorityReference();
                }
    
                // The issuer found here becomes cvc, so the next round looks up its authority
                // reference among the grandparent's certificates; a missing or ambiguous issuer
                // aborts the whole chain.
                List<CertificateDTO> certs = certDAO.getCertificateBySerial(parent.getId(), car.toString());
                if (certs.size() > 1) {
                    throw new RuntimeException("Certificate chain is not distinct for holder " + getParent());
                } else if (certs.size() != 1) {
                    throw new RuntimeException("Issuer certificate " + car.toString() + " not found");
                }
    
                CertificateDTO cert = certs.get(0);
    
                try {
                    cvc = new CardVerifiableCertificate(cert.getBytes());
                    chain.add(cvc);
                } catch (CertificateException e) {
                    throw new RuntimeException("Invalid certificate in database", e); 
                } 
                
                parent = parent.getParent();
            }
        }
        
        return chain;
    }
    
    /**
     * Recomputes the subject public key identifier from the current certificate and rewrites the
     * stored key id when they differ; getCurrentCertificate fills currentCertificateDTO, which the
     * comparison reads.
     */
    public void checkAndFixKeyIdentifier() {
        CardVerifiableCertificate cvc = getCurrentCertificate();
        byte[] spki = cvc.getSubjectPublicKeyIdentifier();
        if (!Arrays.equals(spki, currentCertificateDTO.getKeyId())) {
            logger.info("Repairing key identifier for certificate " + currentCertificateDTO.getId());
            try (final Handle handle = PKIDMContext.getJDBI().open()) {
                CertificateDAO certDAO = handle.attach(CertificateDAO.class);
                certDAO.updateKeyId(spki, currentCertificateDTO.getId());
            } 
        }
    }
}
