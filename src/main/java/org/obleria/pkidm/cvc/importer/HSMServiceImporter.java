package org.obleria.pkidm.cvc.importer;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.TokenDAO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkihsmsrv.HSMServiceEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Import events from an HSMService instance
 * 
 * Upon attached event the method
 * {@code SCHSMTokenCertificateImporter.importDeviceChain} will be automatically
 * called and the token is marked online. Upon detached event the token is
 * marked offline.
 *
 */
public class HSMServiceImporter implements HSMServiceEventListener {

  private final Logger logger = LoggerFactory.getLogger(HSMServiceImporter.class);

  private SCHSMTokenCertificateImporter importer;

  /**
   * Create a new importer with a seenAt string
   * 
   * @param seenAt String
   */
  public HSMServiceImporter(String seenAt) {
    importer = new SCHSMTokenCertificateImporter(seenAt);
  }

  /**
   * Marks the token online only after the chain import succeeds. Any failure is logged and the
   * status stays unchanged, so the event source never receives an exception.
   */
  @Override
  public void attached(SmartCardHSMProvider provider) {
    try {

      importer.importDeviceChain(provider.getSmartCardHSMCardService());

      try (Handle handle = PKIDMContext.getJDBI().open()) {
        TokenDAO tokenDAO = handle.attach(TokenDAO.class);
        // 1 = online
        tokenDAO.updateOnlineStatus(provider.getSmartCardHSMCardService().getId(), 1);
      }

    } catch (Exception e) {
      logger.error("Import device certificate chain failed", e);
    }

  }

  /**
   * On detach only the online flag is cleared; the stored chain and last-seen value stay as they
   * are. Failures are logged, not rethrown.
   */
  @Override
  public void detached(SmartCardHSMProvider provider) {
    try (Handle handle = PKIDMContext.getJDBI().open()) {
      TokenDAO tokenDAO = handle.attach(TokenDAO.class);
      // 0 = offline
      tokenDAO.updateOnlineStatus(provider.getSmartCardHSMCardService().getId(), 0);
    } catch (Exception e) {
      logger.error("Recording disconnect failed", e);
    }

  }


}
