package org.obleria.pkidm.cvc.importer;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;

import java.security.cert.CertPathBuilderException;
import java.util.List;

import opencard.core.OpenCardException;
import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.CertificateDAO;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.TokenDAO;
import org.obleria.pkidb.dto.CertificateDTO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.TokenDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.holder.CVCertificateHolder;

/**
 * The device importer class
 * 
 * Use this class to import a card enabled device into the PKI DM Server's PKI
 * database.
 *
 */
public class TokenCertificateImporter {

  /**
   * The LastSeenAt string
   */
  private String seenAt;

  /**
   * Create a new importer with a seenAt string
   * 
   * @param seenAt
   */
  public TokenCertificateImporter(String seenAt) {
    this.seenAt = seenAt;
  }

  /**
   * Determine the type value of this token
   * 
   * @param type
   * @param version
   * @param platform
   * @return long value for token type
   * @throws CardTerminalException
   * @throws CardServiceException
   */
  public static long determineType(int type, int version, int platform) throws CardTerminalException, CardServiceException {
    // Packs the values into one long: type from bit 24, platform from bit 16, version in the low
    // bits. With type 1, platform 2 and version 0x0305 the result is 0x01020305.
    long tokenType = type << 24;
    tokenType += platform << 16;
    tokenType += version;
    return tokenType;
  }


  /**
   * Update the devices certificate chain stored in the database. If not exists
   * insert a new device entry into the Token table
   * 
   * @param chain
   * @param type
   * @throws OpenCardException
   * @throws CertPathBuilderException
   */
  public void importDeviceChain(CardVerifiableCertificate[] chain, Long type)
      throws OpenCardException, CertPathBuilderException {
    // The chain is expected in device, DICA, SRCA order. The token path joins the holder names
    // root first, as in /R/D/T.
    CardVerifiableCertificate srcaCert = chain[2];
    CardVerifiableCertificate dicaCert = chain[1];
    CardVerifiableCertificate deviceCert = chain[0];
    String path = "/" + srcaCert.getCertificateHolderReference().getHolder() + "/"
        + dicaCert.getCertificateHolderReference().getHolder() + "/"
        + deviceCert.getCertificateHolderReference().getHolder();
    TokenDTO token = findTokenDTO(path);
    // A token already linked to a certificate only gets its last-seen value and type refreshed;
    // its chain is not imported again.
    if (token != null) {
      if (token.getCertId() != null) {
        updateToken(path, token.getCertId(), type);
        return;
      }
    }
    // Import root first, because each level needs the holder ID of its parent. Every call opens
    // its own handle, so a failure midway leaves the earlier entries stored; a rerun finds and
    // reuses them.
    CertificateDTO srca = importCertificate(srcaCert, null, "SRCA");
    CertificateDTO dica = importCertificate(dicaCert, srca.getHolderId(), "DICA");
    CertificateDTO deviceCertDTO = importCertificate(deviceCert, dica.getHolderId(), null);
    // A token row that exists without a certificate is updated, not inserted a second time.
    if (token == null) {
      insertToken(path, deviceCertDTO.getId(), type);
    } else {
      updateToken(path, deviceCertDTO.getId(), type);
    }
  }

  /**
   * Find token by path
   * 
   * @param path
   * @return TokenDTO
   */
  private TokenDTO findTokenDTO(String path) {

    try (Handle handle = PKIDMContext.getJDBI().open()) {
      TokenDAO tokenDAO = handle.attach(TokenDAO.class);
      return tokenDAO.getToken(path);
    }
  }


  /**
   * Find certificate for holder ID and serial number
   * 
   * @param holderId
   * @param cvc
   * @return CertificateDTO
   */
  private CertificateDTO findCertificateDTO(Long holderId, CardVerifiableCertificate cvc) {
    try (Handle handle = PKIDMContext.getJDBI().open()) {
      CertificateDAO certDAO = handle.attach(CertificateDAO.class);
      List<CertificateDTO> certs =
          certDAO.getCertificateBySerial(holderId, cvc.getCertificateHolderReference().toString());
      // More than one certificate with this CHR under one holder is an error rather than a choice
      // between them.
      if (certs.size() > 1) {
        throw new RuntimeException("Certificate chain is not distinct for holder " + holderId);
      }
      if (certs.isEmpty()) {
        return null;
      }
      return certs.get(0);
    }
  }

  /**
   * Import Holder chain and certificates
   * 
   * @param cvc
   * @param parentId
   * @param holderType
   * @return CertificateDTO of imported certificate
   */
  public CertificateDTO importCertificate(CardVerifiableCertificate cvc, Long parentId, String holderType) {
    try (Handle handle = PKIDMContext.getJDBI().open()) {
      HolderDAO holderDAO = handle.attach(HolderDAO.class);
      String name = cvc.getCertificateHolderReference().getHolder();
      Long holderId;
      // Certificate type 1 denotes card verifiable certificates
      if (parentId == null) {
        // Without a parent the holder is a root and is looked up by name alone.
        holderId = holderDAO.getRootHolderId(1, name);
      } else {
        holderId = holderDAO.getHolderId(1, parentId, name);
      }
      // A new holder gets this certificate as its current one. For an existing holder, a stored
      // certificate with the same CHR is returned as is, and a new one is stored without becoming
      // current.
      boolean makeCurrent = false;
      HolderDTO holderDTO;
      if (holderId == null) {
        holderDTO = new HolderDTO();
        if (parentId != null) {
          holderDTO.setParentId(parentId);
        }
        holderDTO.setCertificateType(1);
        if (holderType != null) {
          holderDTO.setType(holderType);
        }
        holderDTO.setName(name);
        holderDAO.create(holderDTO);
        makeCurrent = true;
      } else {
        CertificateDTO certDTO = findCertificateDTO(holderId, cvc);
        if (certDTO != null) {
          return certDTO;
        }
        holderDTO = holderDAO.getHolder(holderId);
      }
      CVCertificateHolder holder = new CVCertificateHolder(holderDTO);
      Long certId = holder.storeCertificate(cvc, makeCurrent, null);
      CertificateDAO certDAO = handle.attach(CertificateDAO.class);
      return certDAO.getCertificate(certId);
    }
  }

  /**
   * Update Token
   * 
   * @param path
   * @param certId
   * @param type
   * @throws OpenCardException
   * @throws CertPathBuilderException
   */
  public void updateToken(String path, Long certId, Long type)
      throws OpenCardException, CertPathBuilderException {
    try (Handle handle = PKIDMContext.getJDBI().open()) {
      TokenDAO tokenDAO = handle.attach(TokenDAO.class);
      TokenDTO token = new TokenDTO();
      token.setPath(path);
      // The last-seen value is the string given to this importer's constructor.
      token.setLastSeenAt(seenAt);
      token.setType(type);
      token.setCertId(certId);
      tokenDAO.updateMetaData(token);
    }
  }

  /**
   * Insert Token
   * 
   * @param path
   * @param certId
   * @param type
   * @throws OpenCardException
   * @throws CertPathBuilderException
   */
  public void insertToken(String path, Long certId, Long type)
      throws OpenCardException, CertPathBuilderException {
    try (Handle handle = PKIDMContext.getJDBI().open()) {
      TokenDAO tokenDAO = handle.attach(TokenDAO.class);
      TokenDTO token = new TokenDTO();
      token.setPath(path);
      token.setLastSeenAt(seenAt);
      token.setType(type);
      token.setCertId(certId);
      tokenDAO.create(token);
    }
  }

}
