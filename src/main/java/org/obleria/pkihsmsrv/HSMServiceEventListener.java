package org.obleria.pkihsmsrv;

import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

/**
 * Told by the HSMService when a token attaches or detaches.
 */
public interface HSMServiceEventListener {

	void attached(SmartCardHSMProvider provider);

	void detached(SmartCardHSMProvider provider);
}
