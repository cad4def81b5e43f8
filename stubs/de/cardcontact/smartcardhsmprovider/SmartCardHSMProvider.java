/*
 * Stand-in for the JCA provider of the SmartCard-HSM: it gives access to the card service of one
 * token.
 */
package de.cardcontact.smartcardhsmprovider;

import java.security.Provider;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;

public class SmartCardHSMProvider extends Provider {

	private SmartCardHSMCardService service;

	public SmartCardHSMProvider(String name, boolean register) {
		super("SmartCardHSM-" + name, "1.0", "SmartCard-HSM stand-in");
	}

	public void setSmartCardHSMCardService(SmartCardHSMCardService service) {
		this.service = service;
	}

	public SmartCardHSMCardService getSmartCardHSMCardService() {
		return service;
	}
}
