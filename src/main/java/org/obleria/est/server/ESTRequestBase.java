/*
 * Shared base for EST request handlers: it holds the servlet request and response, the label, the
 * resolved trust center, its join configuration and the certificates to send. Handlers call
 * isValidLabel, then hasTrustCenterJoined, which needs trustCenter, then fill certs and call
 * returnCertificates. Checks answer failures through reportError and return false so the handler
 * stops. pingService asks the processing service to handle a committed service request.
 */
package org.obleria.est.server;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cmc.SimplePKIResponse;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.ServiceRequestDAO;
import org.obleria.pkidb.dao.SubjectDAO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidb.dto.SubjectDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.est.ESTServer;
import org.obleria.pkidm.est.JoinESTServerServiceRequest;
import org.obleria.pkidm.subject.TrustCenter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ESTRequestBase
{
	final Logger logger = LoggerFactory.getLogger(ESTRequestBase.class);
	public static final String TLS_CERT_HEADER = "X-TLS-Client-Certificate";
	public static final String TEXT_PLAIN = "text/plain";
	public static final String APPLICATION_PKCS10 = "application/pkcs10";
	public static final String APPLICATION_PKCS7 = "application/pkcs7-mime; smime-type=certs-only";

	HttpServletRequest req;
	HttpServletResponse resp;
	String label;
	TrustCenter trustCenter;
	JoinESTServerServiceRequest trustCenterConfig;
	List<X509CertificateHolder> certs = new ArrayList<>();

	ESTRequestBase(HttpServletRequest req, HttpServletResponse resp, String label)
	{
		this.req = req;
		this.resp = resp;
		this.label = label;
	}

	/**
	 * Returns normally after writing the status and plain-text body; callers must return false
	 * themselves so that nothing else is written.
	 */
	void reportError(int code, String msg) throws IOException
	{
		logger.error(msg);
		resp.setStatus(code);
		resp.setContentType(TEXT_PLAIN);
		resp.getWriter().println(msg);
	}

	boolean isValidLabel() throws IOException
	{
		// An empty label selects the trust center that owns this EST server; any other label must
		// name a stored TrustCenter subject, or the answer is 404.
		if (label.isEmpty())
		{
			trustCenter = getESTServer().getOwningTrustCenter();
			return true;
		} else
		{
			Jdbi jdbi = PKIDMContext.getJDBI();
			SubjectDTO dto;
			try (Handle handle = jdbi.open())
			{
				SubjectDAO dao = handle.attach(SubjectDAO.class);
				dto = dao.getSubject("TrustCenter", label);
			}
			if (dto == null)
			{
				reportError(HttpServletResponse.SC_NOT_FOUND, "Label does not reference a trust center");
				return false;
			}
			trustCenter = PKIDMContext.getSubjectFactoryRegistry()
					.getByDTO(dto, TrustCenter.class);
		}
		return true;
	}

	ESTServer getESTServer()
	{
		return ((ESTServerContext) PKIDMContext.getApplicationContext()).getESTServer();
	}

	/**
	 * The trust center serves here only if a JoinESTServerServiceRequest links it to this EST
	 * server. That request then supplies issuer ids, trust checks, the auto-enroll flag and the
	 * Retry-After value.
	 */
	boolean hasTrustCenterJoined() throws IOException
	{
		Jdbi jdbi = PKIDMContext.getJDBI();
		ServiceRequestDTO dto;
		try (Handle handle = jdbi.open())
		{
			ServiceRequestDAO dao = handle.attach(ServiceRequestDAO.class);
			dto = dao.getServiceRequestLink(trustCenter.getId(), getESTServer().getId(),
					"JoinESTServerServiceRequest");
		}
		if (dto == null)
		{
			reportError(HttpServletResponse.SC_NOT_FOUND, "Trust center does not serve on this EST server");
			return false;
		}
		trustCenterConfig = (JoinESTServerServiceRequest) PKIDMContext.getServiceRequestFactoryRegistry()
				.getByDTO(dto);
		return true;
	}

	/**
	 * Wraps certs in a certs-only PKCS#7 response, with no other payload, and writes it as Base64
	 * lines.
	 */
	void returnCertificates() throws IOException
	{
		SimplePKIResponseGenerator pkirespgen = new SimplePKIResponseGenerator();
		for (X509CertificateHolder cert : certs)
		{
			pkirespgen.addCertificate(cert);
		}
		SimplePKIResponse pkiresp = pkirespgen.generate();
		byte[] pkirespbin = pkiresp.getEncoded();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// 48 input bytes encode to exactly 64 characters without padding, so the separately
		// encoded chunks join into one valid Base64 text; e.g. 100 bytes give lines of 64, 64 and
		// 8 characters.
		int blen = 48;
		byte[] tmp = new byte[blen];
		for (int i = 0; i < pkirespbin.length; i += blen)
		{
			int len = (pkirespbin.length - i < blen) ? (pkirespbin.length - i) : blen;
			System.arraycopy(pkirespbin, i, tmp, 0, len);
			baos.write(Base64.getEncoder().encode(Arrays.copyOf(tmp, len)));
			baos.write('\n');
		}

		resp.setContentType(APPLICATION_PKCS7);
		resp.setContentLength(baos.size());

		OutputStream out = resp.getOutputStream();
		baos.writeTo(out);
		out.close();
	}

	/**
	 * Sends a GET to the service URL plus "/se/ping/sr/" and the id, and returns the HTTP status.
	 * Any exception is logged and the default 202 is returned, so callers treat a failed ping as
	 * not yet processed.
	 */
	int pingService(Long srid)
	{
		int rc = HttpServletResponse.SC_ACCEPTED;
		try
		{
			String s = ((ESTServerContext) PKIDMContext.getApplicationContext()).getPKIaaSUrl();
			URL url = new URL(s + "/se/ping/sr/" + srid);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			rc = conn.getResponseCode();
			conn.disconnect();
		} catch (Exception e)
		{
			logger.error("Ping to service failed", e);
		}
		return rc;
	}

	public abstract void handleRequest() throws IOException;
}
