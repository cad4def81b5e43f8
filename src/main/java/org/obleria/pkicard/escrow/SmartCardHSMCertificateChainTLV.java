/*
 * Holds a key's three-certificate chain twice, as the raw bytes and as three separate encodings,
 * built either by parsing bytes or by joining three certificates. Parsing keeps the first three
 * TLV objects, and each getter decodes its slot into a new CardVerifiableCertificate on every
 * call.
 */
package org.obleria.pkicard.escrow;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.tlv.TLVEncodingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * The certificate chain of a key on a SmartCard-HSM: the DICA, device and end entity certificates
 * as three consecutive TLV objects, in that order.
 */
public class SmartCardHSMCertificateChainTLV {

	/**
	 * Three slots: 0 DICA, 1 device, 2 end entity.
	 */
	private byte[][] certificates = new byte[3][];

	/**
	 * Kept exactly as given, so any data after the third object still appears in getBytes().
	 */
	private byte[] bytes;

	public SmartCardHSMCertificateChainTLV(byte[] bytes) throws TLVEncodingException {
		this.bytes = bytes;
		try (ASN1InputStream in = new ASN1InputStream(bytes)) {
			// Reads exactly three objects; nothing past the third is parsed.
			for (int i = 0; i < 3; i++) {
				ASN1Primitive tlv = in.readObject();
				// readObject returns null at end of input, for example after only two
				// certificates, which is reported as too few.
				if (tlv == null) {
					throw new TLVEncodingException("Certificate chain holds less than 3 certificates");
				}
				certificates[i] = tlv.getEncoded();
			}
		} catch (IOException e) {
			// Malformed encodings arrive as IOException and are rethrown as TLVEncodingException
			// with the message.
			throw new TLVEncodingException("Invalid certificate chain: " + e.getMessage());
		}
	}

	public SmartCardHSMCertificateChainTLV(CardVerifiableCertificate dica, CardVerifiableCertificate device,
			CardVerifiableCertificate endEntity) throws CertificateEncodingException {
		// The bytes are the plain concatenation in DICA, device, end entity order, the layout the
		// parsing constructor reads back.
		certificates = new byte[][] { dica.getEncoded(), device.getEncoded(), endEntity.getEncoded() };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] certificate : certificates) {
			out.writeBytes(certificate);
		}
		bytes = out.toByteArray();
	}

	public CardVerifiableCertificate getDICACertificate() throws TLVEncodingException, CertificateException {
		return new CardVerifiableCertificate(certificates[0]);
	}

	public CardVerifiableCertificate getDeviceCertificate() throws TLVEncodingException, CertificateException {
		return new CardVerifiableCertificate(certificates[1]);
	}

	public CardVerifiableCertificate getCertificate() throws TLVEncodingException, CertificateException {
		return new CardVerifiableCertificate(certificates[2]);
	}

	public byte[] getBytes() {
		return bytes;
	}
}
