/*
 * Builds a select field listing the key domains held by each connected token of a subject, and
 * reports which token and key domain the user chose. The public constructor reads the subject's
 * tokens through a JDBI handle, asks the HSM service for each token's provider and adds one option
 * group per token, labelled with the token path. Each group starts with an entry for the default
 * key domain, followed by one entry per created key domain, with ids derived from array hash
 * codes.
 */
package org.obleria.pkidm.form;

import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.cardcontact.tlv.HexString;

import java.util.Arrays;
import java.util.List;

import opencard.core.OpenCardException;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.TokenDAO;
import org.obleria.pkidb.dto.TokenDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkihsmsrv.HSMService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A select field containing key domain UIDs.
 */
public class KeyDomainSelectField extends SelectField {
	private final Logger logger = LoggerFactory.getLogger(KeyDomainSelectField.class);

	/**
	 * Builds an empty field without reading tokens, leaving the options to the caller.
	 */
	protected KeyDomainSelectField(String id, String label, boolean editable) {
		super(id, label, editable, true);
	}

	/**
	 * This constructor creates a select field which contains key domain UIDs.
	 * 
	 * @param id        of the field
	 * @param label     of the field
	 * @param editable  false if the field is read only
	 * @param subjectId for filtering the token list
	 */
	public KeyDomainSelectField(String id, String label, boolean editable, Long subjectId) {
		super(id, label, editable, true);
		Jdbi jdbi = PKIDMContext.getJDBI();
		// The handle is closed when the loop ends, including when an exception is thrown.
		try (Handle handle = jdbi.open()) {
			TokenDAO dao = handle.attach(TokenDAO.class);
			List<TokenDTO> list = dao.getTokenList(subjectId);
			for (TokenDTO token : list) {
				HSMService hsmService = PKIDMContext.getHSMService();
				SmartCardHSMProvider provider = hsmService.getProvider(token.getPath());
				if (provider == null) {
					logger.debug("Token " + token.getPath() + " is not connected");
					continue;
				}

				OptionGroupValue opt = new OptionGroupValue();
				opt.label = token.getPath();

				SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
				// A token whose key domains cannot be listed is logged and left out entirely, so
				// no partial group is added.
				try {
					addKeyDomains(service, opt);
				} catch (OpenCardException e) {
					logger.warn("Enumeration of key domains failed for token " + token.getPath(), e);
					continue;
				}
				add(opt);
			}
		}
	}

	protected void addKeyDomains(SmartCardHSMCardService service, OptionGroupValue opt) throws OpenCardException {
		List<KeyDomain> keyDomains = service.getKeyDomains();
		byte[] defaultKDUID = service.getDefaultKeyDomainUID();

		SelectValue defaultKeyDomainSelectValue = createDefaultKeyDomainSelectValue(defaultKDUID);
		// Every id in a group uses the default-domain hash as its base: if that is 100 and a key
		// domain UID hashes to 25, the entry gets id 125; the int sum wraps on overflow.
		int tokenHashCode = (int) defaultKeyDomainSelectValue.id;
		opt.value.add(defaultKeyDomainSelectValue);
		for (KeyDomain kd : keyDomains) {
			if (kd.isCreated()) {
				opt.value.add(createKeyDomainSelectValue(tokenHashCode, kd.getKeyDomainUID()));
			}
		}
	}

	protected SelectValue createDefaultKeyDomainSelectValue(byte[] defaultKDUID) {
		int tokenHashCode = Arrays.hashCode(defaultKDUID);
		return new SelectValue(tokenHashCode, "Default (" + HexString.hexifyByteArray(defaultKDUID, '\0', 3) + "...)");
	}

	/**
	 * Gives the same id as addKeyDomains for the same default UID and key domain UID.
	 */
	protected SelectValue createKeyDomainSelectValue(byte[] defaultKDUID, byte[] kcvOrUID) {
		int tokenHashCode = Arrays.hashCode(defaultKDUID);
		return createKeyDomainSelectValue(tokenHashCode, kcvOrUID);
	}

	protected SelectValue createKeyDomainSelectValue(int tokenHashCode, byte[] kcvOrUID) {
		int kdHashCode = Arrays.hashCode(kcvOrUID);
		return new SelectValue(tokenHashCode + kdHashCode, HexString.hexifyByteArray(kcvOrUID));
	}

	/**
	 * Returns the selected token.
	 */
	public String getSelectedToken() {
		// Expects every option to be a group, as the constructor builds them; returns the label,
		// the token path, of the first group with a selected entry, or null.
		for (SelectFieldValue sfv : options) {
			OptionGroupValue opt = (OptionGroupValue) sfv;
			SelectValue selectedKeyDomain = null;
			for (SelectValue val : opt.value) {
				if (val.selected) {
					selectedKeyDomain = val;
					break;
				}
			}
			if (selectedKeyDomain != null) {
				return opt.label;
			}
		}
		return null;
	}

	/**
	 * Returns the selected key domain.
	 */
	public String getSelectedKeyDomain() {
		for (SelectFieldValue sfv : options) {
			OptionGroupValue opt = (OptionGroupValue) sfv;
			for (SelectValue val : opt.value) {
				if (val.selected) {
					return val.value;
				}
			}

		}
		return null;
	}

}
