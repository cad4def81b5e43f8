/*
 * Stand-in for the smart card framework's card object: a card presented in a session. The stand-in
 * card offers the card service it was made with, e.g. one software token.
 */
package opencard.core.service;

public class SmartCard {

	private final Object cardService;

	public SmartCard(Object cardService) {
		this.cardService = cardService;
	}

	/**
	 * Returns the card's service of the given class. Throws ClassNotFoundException when the card
	 * offers no service of that class. The blocking flag is not used.
	 */
	public Object getCardService(Class<?> clazz, boolean block) throws ClassNotFoundException {
		if (!clazz.isInstance(cardService)) {
			throw new ClassNotFoundException("The card has no service " + clazz.getName());
		}
		return cardService;
	}
}
