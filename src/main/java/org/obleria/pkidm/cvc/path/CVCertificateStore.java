/*
 * Keeps card-verifiable certificates, certificate requests, signer private keys and their holders
 * in a database reached through the DAOFactory given to the constructor, keyed by a holder path
 * string. Most methods open a factory session in try-with-resources, fetch one DAO and read or
 * save a DTO. Reads resolve the path through getHolder, while writes of certificates and generated
 * requests go through getOrCreateHolder, so a missing holder is created first. generateRequest
 * makes a key pair, builds a signed request, then saves the PKCS#8 private key as a signer and the
 * request under the holder, and getPrivateKey later rebuilds that key from the stored blob.
 */
package org.obleria.pkidm.cvc.path;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.eac.cvc.CVCertificate;
import de.cardcontact.opencard.eac.cvc.CVCertificateRequestGenerator;
import de.cardcontact.opencard.eac.cvc.CertificateExpirationDate;
import de.cardcontact.opencard.eac.cvc.CertificateHolderReference;
import de.cardcontact.opencard.eac.cvc.CertificationAuthorityReference;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.obleria.pkidb.dto.CertificateDTO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.RequestDTO;
import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidm.persistence.Certificates;
import org.obleria.pkidm.persistence.DAOFactory;
import org.obleria.pkidm.persistence.Holders;
import org.obleria.pkidm.persistence.Requests;
import org.obleria.pkidm.persistence.Signers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CVCertificateStore {

	private final Logger logger = LoggerFactory.getLogger(CVCertificateStore.class);

	private DAOFactory daof;

	public CVCertificateStore(DAOFactory daof) {
		this.daof = daof;
	}

	public String getPathForHolderId(Long holderId) throws Exception {
		try (DAOFactory df = daof.open()) {
			return daof.getHolders().getPath(holderId);
		}
	}

	/**
	 * Builds the database row for a certificate, using the holder reference string both as key id
	 * and as serial. The six bytes of the expiry date are each appended as a decimal number in
	 * YYMMDD order, so {2,5,0,6,3,0} becomes "25-06-30". That string is parsed with "yy-MM-dd" to
	 * midnight in the default time zone, and the expiry is stored as epoch milliseconds.
	 */
	public CertificateDTO toCertificateDTO(CardVerifiableCertificate cvc, HolderDTO holder, Long srId) throws ParseException, CertificateEncodingException {
		CertificateDTO certDTO = new CertificateDTO();
		certDTO.setBytes(cvc.getEncoded());
		String chr = cvc.getCertificateHolderReference().toString();
		certDTO.setKeyId(chr.getBytes());
		CertificateExpirationDate cxd = cvc.getCVCertificate()
			.getCertificateBody()
			.getCertificateExpirationDate();
		byte[] v = cxd.getValue();
		String cxdStr = ""+v[0];
		cxdStr += v[1];
		cxdStr += "-";
		cxdStr += v[2];
		cxdStr += v[3];
		cxdStr += "-";
		cxdStr += v[4];
		cxdStr += v[5];

		SimpleDateFormat formatter = new SimpleDateFormat("yy-MM-dd");
		Date d = formatter.parse(cxdStr);

		certDTO.setExpiry(d.getTime());
		// A certificate whose authority reference equals its holder reference is stored with link
		// direction 1, any other with 0; getCertificateDTO searches with the same coding.
		if (cvc.getCertificationAuthorityReference().toString()
				.equals(cvc.getCertificateHolderReference().toString()))
			certDTO.setLinkDir(1); /* selfsigned */
		else
			certDTO.setLinkDir(0); /* subject/issuer */
		certDTO.setSerial(chr);
		certDTO.setHolderId(holder.getId());
		certDTO.setServiceRequestId(srId);

		return certDTO;
	}

	/**
	 * Saves the certificate under the holder for path, creating that holder if absent, and links
	 * it to service request srId. With makeCurrent the holder's current certificate is switched to
	 * the new row, which getCurrentCertificate then returns.
	 */
	public void storeCertificate(String path, CardVerifiableCertificate cvc, boolean makeCurrent, Long srId) throws Exception {
		try (DAOFactory df = daof.open()) {
			Holders holders = df.getHolders();
			HolderDTO holder = getOrCreateHolder(path);
			CertificateDTO certDTO = toCertificateDTO(cvc, holder, srId);
			Certificates certs = df.getCertificates();
			certs.newCertificate(certDTO);
			if (makeCurrent) {
				holders.updateCurrentCertificate(holder, certDTO);
			}
		}
	}

	/**
	 * Looks up one stored certificate by holder path, reference string and link direction, where 1
	 * means self-signed and 0 means issued by another authority.
	 */
	public CertificateDTO getCertificateDTO(String path, CertificateHolderReference chr, boolean selfsigned) throws Exception {
		try (DAOFactory df = daof.open()) {
			HolderDTO holder = getHolder(path);
			Certificates certs = df.getCertificates();
			int linkDir;
			if (selfsigned) {
				linkDir = 1;
			} else {
				linkDir = 0;
			}
			return certs.getCertificate(holder, chr.toString(), linkDir);
		}
	}

	public CardVerifiableCertificate getCertificate(String path, CertificateHolderReference chr, boolean selfsigned) throws CertificateException, Exception {
		return new CardVerifiableCertificate(getCertificateDTO(path, chr, selfsigned).getBytes());
	}

	/**
	 * Creation runs in its own factory session and only when the lookup returned null, so repeated
	 * calls for one path reuse the first holder.
	 */
	public HolderDTO getOrCreateHolder(String path) throws Exception {
		HolderDTO holder = getHolder(path);
		if (holder == null) {
			try (DAOFactory df = daof.open()) {
				logger.debug("Create new holder for path " + path);
				Holders holders = df.getHolders();
				holder = holders.newCVCHolder(path);
			}
		}
		return holder;
	}

	public HolderDTO getHolder(String path) throws Exception {
		try (DAOFactory df = daof.open()) {
			Holders holders = df.getHolders();
			return holders.getCVCHolder(path);
		}
	}

	/**
	 * Resolves the path to a holder and delegates to the overload taking a HolderDTO.
	 */
	public CertificateDTO getCurrentCertificate(String path) throws Exception {
		try (DAOFactory df = daof.open()) {
			Holders holders = df.getHolders();
			HolderDTO holder = holders.getCVCHolder(path);
			return getCurrentCertificate(holder);
		}
	}

	public CertificateDTO getCurrentCertificate(HolderDTO holder) throws Exception {
		try (DAOFactory df = daof.open()) {
			Certificates certs = df.getCertificates();
			return certs.getCurrentCertificate(holder);
		}
	}

	/**
	 * The sequence number is offset plus the current count of sub-holders under the parent.
	 * Registering a new sub-holder with the holder part of the reference raises that count, so the
	 * next call yields the next number. For example, offset 0 with 4 existing sub-holders gives
	 * sequence 4.
	 */
	public CertificateHolderReference getNextCHR(HolderDTO parentHolder, long offset, String prefix) throws Exception {
		try (DAOFactory df = daof.open()) {
			Holders holders = df.getHolders();
			long count = holders.countSubHolder(parentHolder);
			CertificateHolderReference chr = getCHR(prefix, offset + count);
			holders.newHolderForParent(parentHolder, chr.getHolder());
			return chr;
		}
	}

	/**
	 * Left-pads count with zeros to five digits, then appends "00000". Prefix "XXCA" with count 42
	 * gives "XXCA0004200000". A count of six or more digits makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	public CertificateHolderReference getCHR(String prefix, long count) {
		String sequence = "" + count;
		String chrStr = prefix + "00000".substring(sequence.length()) + sequence + "00000";
		return new CertificateHolderReference(chrStr);
	}

	/**
	 * Chooses EC for an ECGenParameterSpec and RSA for any other spec, both from provider p;
	 * initialize throws if the spec does not fit the chosen algorithm.
	 */
	private KeyPair generateKeyPair(Provider p, AlgorithmParameterSpec params) throws Exception {
		KeyPairGenerator keyGen;
		if (params instanceof ECGenParameterSpec)
			keyGen = KeyPairGenerator.getInstance("EC", p);
		else
			keyGen = KeyPairGenerator.getInstance("RSA", p);
		keyGen.initialize(params);
		return keyGen.generateKeyPair();
	}

	public CardVerifiableCertificate generateRequest(Provider p, AlgorithmParameterSpec params, String path, CertificationAuthorityReference car,
		CertificateHolderReference chr) throws Exception {
		KeyPair kp = generateKeyPair(p, params);
		CVCertificateRequestGenerator reqGen = new CVCertificateRequestGenerator();
		reqGen.setCertificateHolderReference(chr);
		reqGen.setCertificationAuthorityReference(car);
		reqGen.setPublicKey(kp.getPublic());

		// The request is signed with the private key of the new pair.
		CVCertificate asn1Req = reqGen.generate(kp.getPrivate());
		CardVerifiableCertificate req = new CardVerifiableCertificate(asn1Req.getBytes());

		/* try to store signer and request */
		try (DAOFactory df = daof.open()) {
			HolderDTO holder = getOrCreateHolder(path);
			Signers signers = daof.getSigners();
			// No key domain is recorded for generated keys.
			byte[] keyDomain = null;

			// Re-encodes the key as DER PrivateKeyInfo, the PKCS#8 form that getPrivateKey parses
			// back.
			PrivateKeyInfo privateKeyInfo = PrivateKeyInfo.getInstance(kp.getPrivate().getEncoded());
			byte[] keyblob = privateKeyInfo.getEncoded();

			// The signer is named by the path and keyed by the holder reference bytes, the same
			// key id under which the request is stored next.
			signers.newSigner(holder, path, chr.getBytes(), keyDomain, keyblob);

			storeRequest(holder, asn1Req.getBytes(), chr.getBytes());
		}
		return req;
	}

	public void storeSigner(String path, String name, byte[] keyId, byte[] keyDomain, byte[] keyblob) throws Exception {
		try (DAOFactory df = daof.open()) {
			HolderDTO holder = getHolder(path);
			Signers signers = daof.getSigners();
			signers.newSigner(holder, name, keyId, keyDomain, keyblob);
		}
	}

	/**
	 * Matches the signer by holder and by the bytes of the holder reference string.
	 */
	public SignerDTO getSigner(String path, CertificateHolderReference chr) throws Exception {
		try (DAOFactory df = daof.open()) {
			Signers signers = daof.getSigners();
			HolderDTO holder = getHolder(path);
			return signers.getSignerByHolderAndKeyId(holder, chr.toString().getBytes());
		}
	}

	public PrivateKey getPrivateKey(Provider p, String path, CertificateHolderReference chr) throws Exception {
		try (DAOFactory df = daof.open()) {
			Signers signers = daof.getSigners();
			SignerDTO signer = signers.getSignerByHolderAndKeyId(getHolder(path), chr.getBytes());
			// The key blob is a PKCS#8 key, EC or RSA as generateRequest generates it.
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(signer.getKeyblob());
			// Reads the algorithm identifier inside the PKCS#8 structure: id-ecPublicKey selects
			// an EC key factory, and any other identifier selects RSA.
			ASN1ObjectIdentifier algorithm = PrivateKeyInfo.getInstance(signer.getKeyblob()).getPrivateKeyAlgorithm().getAlgorithm();
			KeyFactory kf = KeyFactory.getInstance(X9ObjectIdentifiers.id_ecPublicKey.equals(algorithm) ? "EC" : "RSA", p);
			return kf.generatePrivate(spec);
		}
	}

	private void storeRequest(HolderDTO holder, byte[] req, byte[] keyId) throws Exception {
		try (DAOFactory df = daof.open()) {
			Requests requests = daof.getRequests();
			requests.newRequest(holder, keyId, req);
		}
	}

	/**
	 * Only looks up the holder and does not create one, unlike generateRequest.
	 */
	public void storeRequest(String path, byte[] req, byte[] keyId) throws Exception {
		HolderDTO holder = getHolder(path);
		storeRequest(holder, req, keyId);
	}

	/**
	 * Decodes the stored request bytes into a certificate object.
	 */
	public CardVerifiableCertificate getRequest(String path, CertificateHolderReference chr) throws Exception {
		try (DAOFactory df = daof.open()) {
			Requests requests = daof.getRequests();
			RequestDTO req = requests.getRequest(getHolder(path), chr.toString().getBytes());
			return new CardVerifiableCertificate(req.getBytes());
		}
	}
}
