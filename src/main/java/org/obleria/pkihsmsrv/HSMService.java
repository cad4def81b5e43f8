package org.obleria.pkihsmsrv;

import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import opencard.core.OpenCardException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The registry of connected SmartCard-HSM tokens, keyed by token path. Listeners are told of every
 * token that attaches or detaches.
 */
public class HSMService {

	private final Logger logger = LoggerFactory.getLogger(HSMService.class);

	private final Map<String, SmartCardHSMProvider> providers = new LinkedHashMap<>();

	private final List<HSMServiceEventListener> listeners = new CopyOnWriteArrayList<>();

	public void addEventListener(HSMServiceEventListener listener) {
		listeners.add(listener);
	}

	public void attach(SmartCardHSMProvider provider) {
		synchronized (providers) {
			providers.put(provider.getSmartCardHSMCardService().getId(), provider);
		}
		listeners.forEach(l -> l.attached(provider));
	}

	public void detach(SmartCardHSMProvider provider) {
		synchronized (providers) {
			providers.remove(provider.getSmartCardHSMCardService().getId());
		}
		listeners.forEach(l -> l.detached(provider));
	}

	/**
	 * Returns the provider of the connected token with this path, or null.
	 */
	public SmartCardHSMProvider getProvider(String tokenPath) {
		synchronized (providers) {
			return providers.get(tokenPath);
		}
	}

	/**
	 * Returns the providers of all connected tokens that hold the key domain, the default key
	 * domain included.
	 */
	public List<SmartCardHSMProvider> getProvider(byte[] keyDomainUID) {
		List<SmartCardHSMProvider> list = new ArrayList<>();
		List<SmartCardHSMProvider> connected;
		synchronized (providers) {
			connected = new ArrayList<>(providers.values());
		}
		for (SmartCardHSMProvider provider : connected) {
			SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
			try {
				boolean holds = Arrays.equals(service.getDefaultKeyDomainUID(), keyDomainUID);
				for (KeyDomain kd : service.getKeyDomains()) {
					holds |= Arrays.equals(kd.getKeyDomainUID(), keyDomainUID);
				}
				if (holds) {
					list.add(provider);
				}
			} catch (OpenCardException e) {
				logger.warn("Enumeration of key domains failed for token " + service.getId(), e);
			}
		}
		return list;
	}
}
