/*
 * Part of the stand-in provider of the HSM token: the KeyStore "SmartCardHSMKeyStore". Aliases
 * are key labels; the entries live on the token, so load and store do nothing.
 */
package de.cardcontact.smartcardhsmprovider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMEntry;

class TokenKeyStore extends KeyStoreSpi {

	private final SmartCardHSMProvider provider;

	TokenKeyStore(SmartCardHSMProvider provider) {
		this.provider = provider;
	}

	private SmartCardHSMEntry entry(String alias) {
		return alias == null ? null : token().getSmartCardHSMEntry(alias);
	}

	private SmartCardHSMCardService token() {
		return provider.getSmartCardHSMCardService();
	}

	/**
	 * The token key, or null when there is none for the alias (a null alias included).
	 */
	@Override
	public Key engineGetKey(String alias, char[] password) {
		SmartCardHSMEntry entry = entry(alias);
		return entry == null ? null : entry.getKey();
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		Certificate cert = engineGetCertificate(alias);
		return cert == null ? null : new Certificate[] { cert };
	}

	/**
	 * The certificate of the entry; for a generated key its authenticated request.
	 */
	@Override
	public Certificate engineGetCertificate(String alias) {
		SmartCardHSMEntry entry = entry(alias);
		return entry == null ? null : entry.getCertificate();
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		return null;
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("Keys are generated or unwrapped on the token");
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("Keys are generated or unwrapped on the token");
	}

	/**
	 * Sets the certificate of the key with this label, or adds a certificate entry.
	 */
	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		if (!(cert instanceof CardVerifiableCertificate)) {
			throw new KeyStoreException("Only card verifiable certificates are stored");
		}
		token().setCertificate(alias, (CardVerifiableCertificate) cert);
	}

	@Override
	public void engineDeleteEntry(String alias) {
		token().deleteEntry(alias);
	}

	@Override
	public Enumeration<String> engineAliases() {
		return Collections.enumeration(token().getAliases());
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return entry(alias) != null;
	}

	@Override
	public int engineSize() {
		return token().getAliases().size();
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		return engineGetKey(alias, null) != null;
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return entry(alias) != null && !engineIsKeyEntry(alias);
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		return null;
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) throws IOException {
		throw new IOException("The entries live on the token");
	}

	@Override
	public void engineLoad(InputStream stream, char[] password) {
	}
}
