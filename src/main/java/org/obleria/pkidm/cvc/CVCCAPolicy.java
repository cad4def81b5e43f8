/*
 * Holds the settings a CV certificate authority applies when issuing: validity length in days,
 * authorization template, whether domain parameters are included, extensions and the public key
 * OID. Values are set once in the constructor and only read through getters. The extensions list
 * is stored and returned as the same reference, so later changes the caller makes to it show
 * through.
 */
package org.obleria.pkidm.cvc;

import de.cardcontact.opencard.eac.cvc.CertificateHolderAuthorizationTemplate;
import de.cardcontact.opencard.eac.cvc.Extension;
import de.cardcontact.tlv.ObjectIdentifier;

import java.util.List;

public class CVCCAPolicy {
	
	private int certificateValidityDays;
	private CertificateHolderAuthorizationTemplate chat;
	private boolean includeDomainParameter;
	private List<Extension> extensions;
	private ObjectIdentifier publicKeyOID;

	public CVCCAPolicy(
			int certificateValidityDays, 
			CertificateHolderAuthorizationTemplate chat, 
			boolean includeDomainParameter, 
			List<Extension> extensions, 
			ObjectIdentifier publicKeyOID) {
		super();
		this.certificateValidityDays = certificateValidityDays;
		this.chat = chat;
		this.includeDomainParameter = includeDomainParameter;
		this.extensions = extensions;
		this.publicKeyOID = publicKeyOID;
	}

	public int getCertificateValidityDays() {
		return certificateValidityDays;
	}

	public CertificateHolderAuthorizationTemplate getChat() {
		return chat;
	}

	public boolean isIncludeDomainParameter() {
		return includeDomainParameter;
	}

	public List<Extension> getExtensions() {
		return extensions;
	}

	public ObjectIdentifier getPublicKeyOID() {
		return publicKeyOID;
	}

}
