/*
 * Finds a signer's key on one of the hardware security modules registered for its key domain and
 * reports how usable that key is. getKey(boolean) starts at a random provider and tries each in
 * turn, leaving the provider field on the last one tried. The private lookup resolves the key
 * label and keeps it for later calls. getStatus builds on a lookup that does not require a usable
 * key to tell offline, online, expired and ready apart.
 */
package org.obleria.pkidm.signer;

import de.cardcontact.opencard.service.isocard.CHVCardServiceWithControl;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMKey;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.security.Key;
import java.security.KeyStore;
import java.util.List;

import opencard.core.OpenCardException;

import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkihsmsrv.HSMService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HSMSigner extends SignerBase {
	private final Logger logger = LoggerFactory.getLogger(HSMSigner.class);
	
  private String label;

  private SmartCardHSMProvider provider;

  public enum Status {
    OFFLINE, ONLINE, READY, CHANGED, EXPIRED
  }

  public HSMSigner(SignerDTO dto) {
    super(dto);
  }

  public void setLabel(String label) {
    this.label = label;
  }
  
  public String getLabel() {
    return label;
  }
  
  public SmartCardHSMProvider getProvider() {
    return provider;
  }

  private Key getKey(byte []keyId) {
    try {
      KeyStore keyStore = KeyStore.getInstance("SmartCardHSMKeyStore", provider);
      keyStore.load(null, null);
      // Without a preset label, the alias stored on the card for the key id is tried first. If no
      // key exists under that alias, the signer's name becomes the label instead. Either way the
      // label stays set for later lookups.
      if (label == null) {
        SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
        label = service.getAliasForKeyId(keyId);
        Key key = keyStore.getKey(label, null);
        if (key != null)
          return key;
        label = dto.getName();
      }
      return keyStore.getKey(label, null);
    } catch (Exception e) {
      throw new RuntimeException("get key failed with", e);
    } 
  }

  public Key getKey(boolean usable) {
    HSMService hsmService = PKIDMContext.getHSMService();
    List<SmartCardHSMProvider> providers = hsmService.getProvider(dto.getKeyDomain());
    if (providers == null || providers.size() == 0)
      return null;
    // The random start spreads lookups over the providers; with 3 providers and start 2, the order
    // is 2, 0, 1, and the loop ends back at 2.
    int start = (int)(providers.size() * Math.random());
    int i = start;

    do {
      provider = providers.get(i);
      Key key = getKey(dto.getKeyId());
      if (key != null) {
        if (!usable)
          return key;
        SmartCardHSMKey skey = (SmartCardHSMKey)key;
        try {
          // A usable key needs a nonzero use counter and a password status of VERIFIED. Card
          // errors are logged, and the next provider is tried.
          if (skey.getUseCounter() != 0 && skey.getCardService().getPasswordStatus(null, 0x81) == CHVCardServiceWithControl.PasswordStatus.VERIFIED)
            return key;
        } catch (OpenCardException e) {
          logger.error("Could not access token", e);
        }
      }
      i += 1;
      if (i >= providers.size())
        i = 0;
    } while (i != start);
    return null;
  }

  public Key getKey() {
    return getKey(true);
  }

  public Status getStatus() {
    Key key = getKey(false);
    if (key == null)
      return Status.OFFLINE;
    SmartCardHSMKey skey = (SmartCardHSMKey)key;
    // Without a secure authenticated session, the token is reachable but reported only as online.
    if (!skey.getCardService().isSecureAuthenticatedSession())
      return Status.ONLINE;
    // determine if the key is still usable or expired 
    if (skey.getUseCounter() == 0)
      return Status.EXPIRED;
    return Status.READY;
  }
  
}
