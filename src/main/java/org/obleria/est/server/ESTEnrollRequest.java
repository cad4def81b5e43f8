/*
 * Handles an EST enrollment POST. handleRequest runs a fixed chain of checks, and each failing
 * check either writes the response itself or leaves a pending one, then returns false to stop the
 * chain. The TLS client certificate from a request header is accepted in one of two ways: as a
 * certificate already stored in the database, where the originator is its holder's subject, or as
 * one signed by a trusted, unrevoked EST CA, where the originator is the EST server. Earlier steps
 * fill fields (tlsclientcert, holderId, pkcs10, messageId, sr) that later steps read, so the call
 * order in handleRequest must be kept. Issued certificates go out through the inherited certs
 * list; otherwise the reply is 202 with Retry-After.
 */
package org.obleria.est.server;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.bc.BcX509ExtensionUtils;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.util.encoders.Hex;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.CertificateDAO;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.ServiceRequestDAO;
import org.obleria.pkidb.dto.CertificateDTO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.est.ESTServiceRequest;
import org.obleria.pkidm.est.ESTServiceRequestContent;
import org.obleria.pkidm.est.ESTServiceRequestGenerator;
import org.obleria.pkidm.json.JSONByteString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ESTEnrollRequest extends ESTRequestBase
{
	final Logger logger = LoggerFactory.getLogger(ESTEnrollRequest.class);

	Long originatorId;
	X509CertificateHolder tlsclientcert;
	/**
	 * Starts non-zero so the certificate counts as not good until isActiveCertificate copies a
	 * stored status; isGoodCertificate accepts only 0.
	 */
	int tlsclientcertstatus = 1;
	Long tlsClientCertIssuer;
	PKCS10CertificationRequest pkcs10;
	String messageId;
	Long holderId, activeCertSRId;
	/**
	 * Either loaded by message id or freshly generated; its lifecycle and content decide whether
	 * certificates are returned.
	 */
	ESTServiceRequest sr;

	ESTEnrollRequest(HttpServletRequest req, HttpServletResponse resp, String label)
	{
		super(req, resp, label);
	}

	/**
	 * The comparison is exact, so a Content-Type carrying parameters, or a missing one (null), is
	 * answered with 415.
	 */
	boolean isContentTypeValid() throws IOException
	{
		if (!APPLICATION_PKCS10.equals(req.getContentType()))
		{
			reportError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, "Unsupported media type " + req.getContentType());
			return false;
		}
		return true;
	}

	boolean hasTLSClientCertificateInRequest() throws IOException
	{
		String certHeader = req.getHeader(TLS_CERT_HEADER);
		if (certHeader == null)
		{
			reportError(HttpServletResponse.SC_BAD_REQUEST, "Client certificate in header " + TLS_CERT_HEADER + " missing");
			return false;
		}
		// The header holds the PEM text on one line with spaces, so both markers must be followed
		// or preceded by a space to match.
		if (certHeader.startsWith("-----BEGIN CERTIFICATE----- ")
				&& certHeader.endsWith(" -----END CERTIFICATE-----"))
		{
			// 28 and 26 are the lengths of "-----BEGIN CERTIFICATE----- " and " -----END
			// CERTIFICATE-----", including their spaces, so only the Base64 body remains.
			certHeader = certHeader.substring(28, certHeader.length() - 26);
			// The basic Base64 decoder rejects spaces, so the ones separating the folded lines are
			// removed before decoding.
			certHeader = certHeader.replace(" ", "");
			byte[] certbin = Base64.getDecoder().decode(certHeader);
			tlsclientcert = new X509CertificateHolder(certbin);
			return true;
		} else
		{
			reportError(HttpServletResponse.SC_BAD_REQUEST, "Certificate begin / end marker missing");
			return false;
		}
		// Missing Base64 decode and X509 parse error handling
	}

	/**
	 * Looks the client certificate up by key identifier, derived from its public key, plus serial.
	 * A miss writes no error, because isAuthorized then falls back to the issuer check. A hit
	 * records the stored status, holder and service request for isGoodCertificate.
	 */
	boolean isActiveCertificate() throws IOException
	{
		BcX509ExtensionUtils exutil = new BcX509ExtensionUtils();
		SubjectKeyIdentifier ski = exutil.createSubjectKeyIdentifier(tlsclientcert.getSubjectPublicKeyInfo());
		String serial = tlsclientcert.getSerialNumber().toString(16).toUpperCase();
		// The hex serial is padded to an even length to match the stored form, e.g. serial 0x1A2
		// gives "1A2", which becomes "01A2".
		if ((serial.length() & 0x1) == 0x1)
			serial = "0" + serial;
		Jdbi jdbi = PKIDMContext.getJDBI();
		CertificateDTO certdto = null;
		try (Handle handle = jdbi.open())
		{
			CertificateDAO dao = handle.attach(CertificateDAO.class);
			certdto = dao.getCertificateByKeyIdAndSerial(ski.getKeyIdentifier(), serial);
		}
		if (certdto == null)
		{
			logger.debug("No active certificate found for subject key identifier and serial");
			return false;
		}
		tlsclientcertstatus = certdto.getStatus();
		holderId = certdto.getHolderId().longValue();
		activeCertSRId = certdto.getServiceRequestId();
		return true;
	}

	/**
	 * Authenticates a certificate the database does not know: its authority key identifier must
	 * match a stored CA certificate that the join configuration trusts and whose status is 0. The
	 * client certificate must also be inside its validity period and carry a signature that
	 * verifies with that CA's key. Each failure answers 401.
	 */
	boolean isFromTrustedCertificateIssuer() throws IOException
	{
		AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.fromExtensions(tlsclientcert.getExtensions());
		Jdbi jdbi = PKIDMContext.getJDBI();
		List<CertificateDTO> certdtos = null;
		try (Handle handle = jdbi.open())
		{
			CertificateDAO dao = handle.attach(CertificateDAO.class);
			certdtos = dao.getCertificateByKeyId(aki.getKeyIdentifier());
		}
		if (certdtos.isEmpty())
		{
			reportError(HttpServletResponse.SC_UNAUTHORIZED, "No certificate issuer found for authority key identifier");
			return false;
		}
		// When several stored certificates share the key identifier, only the first returned one
		// is checked.
		Long certId = certdtos.get(0).getId();
		if (!trustCenterConfig.isTrustedESTCACert(certId))
		{
			reportError(HttpServletResponse.SC_UNAUTHORIZED, "Issuing CA is not trusted");
			return false;
		}
		if (certdtos.get(0).getStatus() != 0)
		{
			reportError(HttpServletResponse.SC_UNAUTHORIZED, "Issuing CA certificate is revoked");
			return false;
		}
		if (!tlsclientcert.isValidOn(new Date()))
		{
			reportError(HttpServletResponse.SC_UNAUTHORIZED, "TLS client not yet valid or expired");
			return false;
		}
		// Stays false if parsing the issuer or building the verifier throws, so such errors also
		// end in 401.
		boolean signed = false;
		try
		{
			X509CertificateHolder issuer = new X509CertificateHolder(certdtos.get(0).getBytes());
			signed = tlsclientcert.isSignatureValid(new JcaContentVerifierProviderBuilder().build(issuer));
		} catch (CertException | CertificateException | OperatorCreationException e)
		{
			logger.error("Could not verify TLS client certificate", e);
		}
		if (!signed)
		{
			reportError(HttpServletResponse.SC_UNAUTHORIZED, "TLS client certificate is not signed by the issuing CA");
			return false;
		}
		return true;
	}

	/**
	 * Depends on isActiveCertificate having set tlsclientcertstatus and holderId. On success the
	 * request is made on behalf of the holder's subject, and the holder's parent is kept as
	 * tlsClientCertIssuer.
	 */
	boolean isGoodCertificate() throws IOException
	{
		if (tlsclientcertstatus != 0)
		{
			reportError(HttpServletResponse.SC_UNAUTHORIZED, "TLS client certificate is revoked");
			return false;
		}
		if (!tlsclientcert.isValidOn(new Date()))
		{
			reportError(HttpServletResponse.SC_UNAUTHORIZED, "TLS client not yet valid or expired");
			return false;
		}
		Jdbi jdbi = PKIDMContext.getJDBI();
		HolderDTO holderdto;
		try (Handle handle = jdbi.open())
		{
			HolderDAO dao = handle.attach(HolderDAO.class);
			holderdto = dao.getHolder(holderId);
		}
		originatorId = holderdto.getSubjectId();
		tlsClientCertIssuer = holderdto.getParentId();
		return true;
	}

	/**
	 * The header certificate must parse first, because both branches read tlsclientcert.
	 */
	boolean isAuthorized() throws IOException
	{
		if (!hasTLSClientCertificateInRequest())
			return false;
		if (isActiveCertificate())
		{
			if (!isGoodCertificate())
				return false;
		} else
		{
			if (!isFromTrustedCertificateIssuer())
				return false;
			// Use EST server ID as originatorId for the service request
			originatorId = getESTServer().getId();
		}
		return true;
	}

	/**
	 * The body is read line by line. Lines starting with "--" are dropped and the rest are joined
	 * without separators, then Base64-decoded and parsed as PKCS#10. Unlike the other checks,
	 * failures here use sendError, so the error body is left to the container.
	 */
	private boolean isPKCS10RequestValid() throws IOException
	{
		InputStream input = req.getInputStream();
		// TODO: Content length check
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		Stream<String> lines = reader.lines();
		String base64 = lines.filter(s -> !s.startsWith("--")).collect(Collectors.joining());
		try
		{
			byte[] bin = Base64.getDecoder().decode(base64);
			pkcs10 = new PKCS10CertificationRequest(bin);
		} catch (IllegalArgumentException | IOException e)
		{
			String msg = "Malformed PKCS#10 request";
			logger.error(msg, e);
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, msg);
			return false;
		}
		try
		{
			// The verifier is built from the CSR's own public key, so a valid signature shows the
			// requester holds the matching private key.
			ContentVerifierProvider prov = new JcaContentVerifierProviderBuilder()
					.build(pkcs10.getSubjectPublicKeyInfo());
			if (!pkcs10.isSignatureValid(prov))
			{
				String msg = "PKCS10 signature verification failed";
				logger.error(msg);
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST, msg);
				return false;
			}
		} catch (PKCSException | OperatorCreationException oce)
		{
			String msg = "Could not verify PKCS#10 request";
			logger.error(msg, oce);
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, msg);
			return false;
		}
		BcX509ExtensionUtils exutil = new BcX509ExtensionUtils();
		SubjectKeyIdentifier ski = exutil.createSubjectKeyIdentifier(pkcs10.getSubjectPublicKeyInfo());
		// Set the message identifier to the hex encoded key identifier
		messageId = Hex.toHexString(ski.getKeyIdentifier());
		return true;
	}

	void checkDuplicateMessageId()
	{
	}

	/**
	 * Returns false without writing a response when no request has this message id, so
	 * handleRequest creates a new one.
	 */
	private boolean hasExistingServiceRequest()
	{
		Jdbi jdbi = PKIDMContext.getJDBI();
		ServiceRequestDTO dto;
		try (Handle handle = jdbi.open())
		{
			ServiceRequestDAO dao = handle.attach(ServiceRequestDAO.class);
			dto = dao.getServiceRequestByMessageId(messageId);
		}
		if (dto == null)
			return false;
		sr = (ESTServiceRequest) PKIDMContext.getServiceRequestFactoryRegistry().getByDTO(dto);
		return true;
	}

	void configureServiceRequestGenerator(ServiceRequestDTO dto)
	{
		dto.setTitle("EST Enrollment");
	}

	/**
	 * Takes the first CN in the subject, e.g. "CN=dev1,O=Lab" gives "dev1"; for a multi-valued
	 * RDN, only its first value is used. A subject without a CN gets the fixed placeholder.
	 */
	void determineCommonName(ESTServiceRequestContent content)
	{
		X500Name x500name = pkcs10.getSubject();
		RDN[] cns = x500name.getRDNs(BCStyle.CN);
		if (cns.length >= 1)
			content.commonName = IETFUtils.valueToString(cns[0].getFirst().getValue());
		else
		{
			// TODO Auto gen common name
			content.commonName = "CommonName";
		}
	}

	/**
	 * Must run after sr is generated in createNewServiceRequest, since it writes to sr.
	 */
	void determineLifeCycle()
	{
		sr.setLifeCycle(3);
	}

	/**
	 * Builds the request addressed to the trust center, with the CSR, subject and common name as
	 * content, commits it, then pings the processing service. A 200 answer means processing ran,
	 * so sr is reloaded to see its new state. Any other code, including the 202 default after a
	 * failed ping, leaves a 202 with Retry-After, and false ends handleRequest without
	 * certificates.
	 */
	boolean createNewServiceRequest() throws IOException
	{
		ESTServiceRequestGenerator gen = new ESTServiceRequestGenerator(originatorId);
		gen.dto().setRecipientId(trustCenter.getId());
		gen.dto().setMessageId(messageId);
		configureServiceRequestGenerator(gen.dto());
		gen.dto().setDetails(pkcs10.getSubject().toString());
		ESTServiceRequestContent content = new ESTServiceRequestContent();
		List<Long> issuerIds = trustCenterConfig.getIssuerIds();
		// The issuer is preset only when exactly one is configured; otherwise content.issuer keeps
		// its default.
		if (issuerIds.size() == 1)
			content.issuer = issuerIds.get(0);
		content.autoEnroll = trustCenterConfig.doAutoEnroll();
		determineCommonName(content);
		content.creq = new JSONByteString(pkcs10.getEncoded());
		gen.setContent(content);
		sr = gen.generate();
		sr.setStatusInfo("Request received");
		determineLifeCycle();
		// TODO Refactor this to separate processing from requesting and committing
		sr.commit(originatorId, null);

		int rc = pingService(sr.getId());
		if (rc == HttpServletResponse.SC_OK)
		{
			sr = PKIDMContext.getServiceRequestFactoryRegistry().getById(sr.getId(),
					ESTServiceRequest.class);
			return true;
		}
		resp.setHeader("Retry-After", String.valueOf(trustCenterConfig.getRetryAfter()));
		resp.setStatus(HttpServletResponse.SC_ACCEPTED);
		return false;
	}

	/**
	 * Only lifecycle values 7 and 11 with a non-empty certIdList count as issued; anything else
	 * answers 202 with Retry-After. On success each listed id is loaded from the database and
	 * parsed into certs, in list order, for returnCertificates.
	 */
	private boolean hasIssuedCertificates() throws IOException
	{
		int lc = sr.getLifeCycle();
		if (lc != 7 && lc != 11)
		{
			resp.setHeader("Retry-After", String.valueOf(trustCenterConfig.getRetryAfter()));
			resp.setStatus(HttpServletResponse.SC_ACCEPTED);
			return false;
		}
		ESTServiceRequestContent content = sr.getContent();
		if (content.certIdList == null || content.certIdList.length == 0)
		{
			resp.setHeader("Retry-After", String.valueOf(trustCenterConfig.getRetryAfter()));
			resp.setStatus(HttpServletResponse.SC_ACCEPTED);
			return false;
		}
		// TODO Check certificate status

		pingService(sr.getId());
		// Replaces the list rather than adding to it, so only this request's certificates are
		// returned.
		certs = new ArrayList<>();
		Jdbi jdbi = PKIDMContext.getJDBI();
		try (Handle handle = jdbi.open())
		{
			CertificateDAO dao = handle.attach(CertificateDAO.class);
			for (int i : content.certIdList)
			{
				CertificateDTO certdto = dao.getCertificate((long) i);
				X509CertificateHolder cert = new X509CertificateHolder(certdto.getBytes());
				certs.add(cert);
			}
		}
		return true;
	}

	@Override
	public void handleRequest() throws IOException
	{
		/*-
		Base 64 encoding of the DER-encoded certification request ([RFC2986]) MUST be used. When using the
		Base 64 encoding, the "Content-Transfer-Encoding" header value "base64" is used per [RFC2045].
		The following figure shows an example of the HTTP POST request message body:

		Content-Transfer-Encoding: base64
		MIIBPTCBqAIBADAuMQ8wDQYDVQQDEwZUZXN0MTIxGzAZBgkqhkiG9w0BCQEWDGV
		zdEBleGFtcGxlLmNvbTB2MBAGByqGSM49AgEGBSuBBAAiA2IABGlgtB+W0rSRpDG
		eMPNGLWk2GPcZ3Sh2/Yx9AyDzxSLq/3RGXRPrPPuvLOfmkN7bdcELTFUPmYuFNwh
		OxppAbJA6fKJiAMeO7AGmfTQ/HSYiKo3TUzDh2GeYPeqzKkTMhqAA7AAMAoGCCq
		GSM49BAMDA2cAMGQCMGrgRt0HLFA2F1ehCFeZkmsi4PyM3JuBit0ZGS5D5W6WQd
		L+P4vNpoWG51YU1OVh6gIwNF4mP3uYi7AtSv/IhlejoyymeKdDStvlOOKKukjpX
		yWALAwt38K9E3S7utRid8ZJg==
		In this example, the contents of the pkcs10 file (DER-encoded <PKCS10-request>) is
		converted to a base 64 encoding, and the Content-Transfer-Encoding header is added to the top of
		the request.
		 */
		if (!isContentTypeValid())
			return;
		// Resolves trustCenter, which hasTrustCenterJoined reads.
		if (!isValidLabel())
			return;
		if (!hasTrustCenterJoined())
			return;
		if (!isAuthorized())
			return;
		if (!isPKCS10RequestValid())
			return;
		checkDuplicateMessageId();
		// A request already stored for this key is answered from its current state, without
		// committing a second one; a client polling after 202 lands here.
		if (hasExistingServiceRequest())
		{
			if (hasIssuedCertificates())
				returnCertificates();
		} else if (createNewServiceRequest())
		{
			if (hasIssuedCertificates())
				returnCertificates();
		}
	}

}
