package org.obleria.pkidm.cvc.path;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.eac.cvc.CVCertificate;
import de.cardcontact.opencard.eac.cvc.CVCertificateGenerator;
import de.cardcontact.opencard.eac.cvc.CVCertificateRequestGenerator;
import de.cardcontact.opencard.eac.cvc.CertificateEffectiveDate;
import de.cardcontact.opencard.eac.cvc.CertificateExpirationDate;
import de.cardcontact.opencard.eac.cvc.CertificateHolderReference;
import de.cardcontact.opencard.eac.cvc.CertificationAuthorityReference;
import de.cardcontact.opencard.eac.cvc.ECPublicKeyTLV;
import de.cardcontact.opencard.eac.cvc.PublicKeyTLV;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;
import java.time.LocalDate;
import java.util.LinkedList;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.obleria.pkidb.dto.CertificateDTO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidm.cvc.CVCCAPolicy;
import org.obleria.pkidm.cvc.CryptoProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A CVC CA representation
 *
 */
public class CVCCA {

  private final Logger logger = LoggerFactory.getLogger(CVCCA.class);

  private LinkedList<CardVerifiableCertificate> caChain;

  private CVCertificateStore store;

  private CryptoProvider provider;

  private String path;

  /**
   * Create CVC CA for a given path, CVC store and CryptoProvider
   * 
   * @param store
   * @param path
   * @param provider
   */
  public CVCCA(CVCertificateStore store, String path, CryptoProvider provider) {
    this.store = store;
    this.path = path;
    this.provider = provider;
  }

  /**
   * Set Provider for CA
   * 
   * @param provider
   */
  public void setProvider(CryptoProvider provider) {
    this.provider = provider;
  }

  /**
   * Get the CV CA certificate
   * 
   * It may be null if not available
   * 
   * @return CardVerifiableCertificate
   * @throws Exception
   */
  public CardVerifiableCertificate getCACert() throws Exception {
    // Null only when not even the root level has a current certificate; otherwise the last entry
    // of the chain.
    if (getCertificateChain().isEmpty()) {
      return null;
    }
    return getCertificateChain().getLast();
  }

  /**
   * Get the CV Certificate chain.
   * 
   * If a complete chain is returned the CA is operational
   * 
   * @return LinkedList of CardVerifiableCertificate
   * @throws Exception
   */
  public LinkedList<CardVerifiableCertificate> getCertificateChain()
      throws Exception {
    // The chain is cached only once every level of the path has a current certificate. A partial
    // chain is returned uncached, so later calls repeat the lookup.
    if (caChain == null) {
      LinkedList<CardVerifiableCertificate> chain =
          new LinkedList<CardVerifiableCertificate>();
      // A path such as /A/B/C splits into "", A, B, C; the loop builds /A, /A/B and /A/B/C, one
      // certificate per level, root first.
      String[] paths = this.path.split("/");
      String path = "";
      for (int i = 1; i < paths.length; i++) {
        path += "/" + paths[i];
        CertificateDTO dto = store.getCurrentCertificate(path);
        if (dto == null) {
          logger.warn("CVCCA " + this.path + " is not operational");
          return chain;
        }
        CardVerifiableCertificate cvc = new CardVerifiableCertificate(dto.getBytes());
        PublicKey pub;
        // The root is verified with its own key; each lower level with the key of the certificate
        // added just before it (index i - 2).
        if (i == 1) {
          pub = cvc.getPublicKey();
        } else {
          pub = chain.get(i - 2).getPublicKey();
        }
        cvc.verify(pub, "SHA256withECDSA", "BC");
        chain.add(cvc);
      }
      caChain = chain;
    }
    return caChain;
  }

  /**
   * get Path of this CA instance
   * 
   * @return String
   */
  public String getPath() {
    return path;
  }

  /**
   * Get the path of a child certificate from the certificate
   * 
   * @param cvc
   * @return String
   */
  private String getPath(CardVerifiableCertificate cvc) {
    return this.path + "/" + cvc.getCertificateHolderReference().getHolder();
  }

  /**
   * get private key for holder using CA signing key for path
   * 
   * @param chr
   * @return PrivateKey
   * @throws Exception
   */
  private PrivateKey getPrivateKey(CertificateHolderReference chr) throws Exception {
    SignerDTO signer = store.getSigner(path, chr);
    // A stored key blob takes precedence; otherwise the key is addressed by key id and domain.
    if (signer.getKeyblob() != null) {
      return provider.getPrivateKey(signer.getKeyblob());
    } else {
      return provider.getPrivateKey(signer.getKeyId(), signer.getKeyDomain(), signer.getKeyblob());
    }
  }

  /**
   * generate a CVC request method.
   * 
   * @param car
   * @param params
   * @return CardVerifiableCertificate
   * @throws Exception
   */
  public CardVerifiableCertificate generateRequest(CertificationAuthorityReference car,
      AlgorithmParameterSpec params)
      throws Exception {
    // The CHR string serves as key alias and, as bytes, as key id for both the signer and the
    // request records.
    CertificateHolderReference chr = new CertificateHolderReference(getHolder().getName() + "00000");
    String alias = chr.toString();
    KeyPair kp = provider.generateKeyPair(params, alias);
    byte[] keyblob = null;
    // When the provider exposes no encoded private key, no key blob is stored and the signer is
    // referenced by its alias bytes only.
    if (kp.getPrivate().getEncoded() != null) {
      PrivateKeyInfo privateKeyInfo = PrivateKeyInfo.getInstance(kp.getPrivate().getEncoded());
      keyblob = privateKeyInfo.getEncoded();
    }
    byte[] keyId = alias.getBytes();
    store.storeSigner(path, chr.getHolder(), keyId, null, keyblob);

    CVCertificateRequestGenerator reqGen =
        new CVCertificateRequestGenerator(provider.getProvider());
    reqGen.setCertificateHolderReference(chr);
    reqGen.setCertificationAuthorityReference(car);
    reqGen.setPublicKey(kp.getPublic());
    CVCertificate asn1Req = reqGen.generate(kp.getPrivate());
    CardVerifiableCertificate req = new CardVerifiableCertificate(asn1Req.getBytes());
    store.storeRequest(path, asn1Req.getBytes(), keyId);
    return req;
  }

  /**
   * Check whether this CA is a root CA
   * 
   * @return boolean
   */
  private boolean isRoot() {
    // Root when no slash follows the leading one: /A is a root, /A/B is not.
    return path.indexOf("/", 1) == -1;
  }

  /**
   * generate CERT from request and policy
   * 
   * @param req
   * @param policy
   * @return CardVerifiableCertificate
   * @throws Exception
   */
  private CardVerifiableCertificate generateCertificate(CardVerifiableCertificate req,
      CVCCAPolicy policy) throws Exception {
    CVCertificateGenerator gen = new CVCertificateGenerator(provider.getProvider());
    // Valid from today until today plus the policy's validity days.
    CertificateEffectiveDate notBefore = new CertificateEffectiveDate(LocalDate.now());
    gen.setCertificateEffectiveDate(notBefore);
    LocalDate notAfter = LocalDate.now().plusDays(policy.getCertificateValidityDays());
    CertificateExpirationDate cxd = new CertificateExpirationDate(notAfter);
    gen.setCertificateExpirationDate(cxd);
    CertificationAuthorityReference car;
    PublicKey verifyingKey;
    // An operational CA uses its own CHR as CAR. A root without a certificate self-signs with the
    // request's CHR and key. A subordinate CA without a certificate cannot issue.
    if (getCACert() != null) {
      car = new CertificationAuthorityReference(getCACert().getCertificateHolderReference().toString());
      verifyingKey = getCACert().getPublicKey();
    } else {
      if (isRoot()) {
        logger.debug("Generate self-signed CVC");
        car = new CertificationAuthorityReference(req.getCertificateHolderReference().toString());
        verifyingKey = req.getPublicKey();
      } else {
        throw new Exception("CA Certificate not found");
      }
    }
    gen.setCertificationAuthorityReference(car);
    gen.setCertificateHolderReference(req.getCertificateHolderReference());
    gen.setCertificateHolderAuthorizationTemplate(policy.getChat());
    PublicKeyTLV pubKeyTLV = req.getCVCertificate().getCertificateBody().getPublicKeyTLV();
    PublicKey pubKey = null;
    // A request key without domain parameters is completed with those of the root certificate, the
    // first in the chain.
    if (pubKeyTLV instanceof ECPublicKeyTLV) {
      ECPublicKeyTLV ecPub = (ECPublicKeyTLV) pubKeyTLV;
      if (!ecPub.hasDomainParameter()) {
        ECParameterSpec domain = getCertificateChain().getFirst().getECParameterSpec();
        pubKey = req.getPublicKey(domain);
      }
    }
    if (pubKey == null) {
      pubKey = req.getPublicKey();
    }
    gen.setPublicKey(pubKey, policy.getPublicKeyOID());
    gen.withDomainParameter(policy.isIncludeDomainParameter());
    // The signing key is looked up by the CAR, so it must be stored as a signer for this CA's path
    // under that CHR.
    CertificateHolderReference signingKeyCHR = new CertificateHolderReference(car.toString());
    PrivateKey prk = getPrivateKey(signingKeyCHR);
    String signAlgo = CardVerifiableCertificate.signAlgoForOID(policy.getPublicKeyOID());
    CVCertificate tlv;
    // The signature algorithm follows the policy's key OID; if none maps, the generator's default
    // is used.
    if (signAlgo != null) {
      tlv = gen.generate(prk, signAlgo);
    } else {
      tlv = gen.generate(prk);
    }
    CardVerifiableCertificate cvc = new CardVerifiableCertificate(tlv.getBytes());
    // Checks the new certificate against the expected CA key, or the request key when
    // self-signing, before it is returned or stored.
    cvc.verify(verifyingKey);
    return cvc;
  }

  /**
   * Get the Holder of this CA
   * 
   * @return HolderDTO
   * @throws Exception
   */
  private HolderDTO getHolder() throws Exception {
    return store.getOrCreateHolder(path);
  }

  /**
   * Get the next CHR for this CA instance with a given prefix
   * 
   * @param offset
   * @param prefix
   * @return CertificateHolderReference of the next child CHR
   * @throws Exception
   */
  public CertificateHolderReference getNextCHR(long offset, String prefix)
      throws Exception {
    return store.getNextCHR(getHolder(), offset, prefix);
  }

  /**
   * Issue a certificate from a signing request using a given policy.
   * 
   * The certificate is stored below the path of this CA.
   * 
   * @param req
   * @param policy
   * @param srId
   * @return CardVerifiableCertificate
   * @throws Exception
   */
  public CardVerifiableCertificate issueCertificate(CardVerifiableCertificate req,
      CVCCAPolicy policy, Long srId)
      throws Exception {
    CardVerifiableCertificate cvc = generateCertificate(req, policy);
    // Stored as the current certificate under this CA's path plus the holder name.
    String path = getPath(cvc);
    store.storeCertificate(path, cvc, true, srId);
    return cvc;
  }

  /**
   * Issue a self signed certificate from a request
   * 
   * @param req
   * @param policy
   * @param srId
   * @return CardVerifiableCertificate
   * @throws Exception
   */
  public CardVerifiableCertificate issueSelfSignedCertificate(CardVerifiableCertificate req,
      CVCCAPolicy policy, Long srId) throws Exception {
    CardVerifiableCertificate cvc = generateCertificate(req, policy);
    // Stored at top level under its own holder name, regardless of this CA's path.
    String path = "/" + cvc.getCertificateHolderReference().getHolder();
    store.storeCertificate(path, cvc, true, srId);
    return cvc;
  }

}
