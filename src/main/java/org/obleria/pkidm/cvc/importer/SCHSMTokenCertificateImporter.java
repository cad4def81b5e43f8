/*
 * Completes a token's certificate chain for import: takes the device and DICA certificates from
 * the card service, looks up the root that signed the DICA in the card's trust store, and passes
 * the three, with a packed token type, to the inherited chain import.
 */
package org.obleria.pkidm.cvc.importer;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.eac.TrustStore;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;

import java.security.cert.CertPathBuilderException;

import opencard.core.OpenCardException;

public class SCHSMTokenCertificateImporter extends TokenCertificateImporter {

  public SCHSMTokenCertificateImporter(String seenAt) {
    super(seenAt);
  }

  public void importDeviceChain(SmartCardHSMCardService service)
      throws OpenCardException, CertPathBuilderException {
    int type = 1;
    // With type 1, platform 2 and version 0x0300, the packed value is 0x01020300.
    long tokenType = determineType(type, service.getVersion(), service.getPlatform());
    CardVerifiableCertificate[] chain = service.getCertificateChain();
    CardVerifiableCertificate dicaCert = chain[1];
    TrustStore ts = service.getTrustStore();
    // The root is found by the DICA's certification authority reference.
    CardVerifiableCertificate srcaCert = ts
      .getTrustedCertificate(dicaCert.getCertificationAuthorityReference());
    // The order device, DICA, root must match the indices the inherited importDeviceChain reads.
    CardVerifiableCertificate[] fullChain = new CardVerifiableCertificate[3];
    fullChain[0] = chain[0];
    fullChain[1] = chain[1];
    fullChain[2] = srcaCert;
    importDeviceChain(fullChain, tokenType);
  }



}
