/*
 * Answers an EST CA-certificates request. For every issuer id in the trust center's join
 * configuration, it follows holder parent links up to the top of the chain and fills the inherited
 * certs list root-first. It skips certificates already added for an earlier issuer, then sends the
 * list as one response.
 */
package org.obleria.est.server;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.CertificateDAO;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dto.CertificateDTO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidm.PKIDMContext;

public class ESTGetCACertificates extends ESTRequestBase
{
	ESTGetCACertificates(HttpServletRequest req, HttpServletResponse resp, String label)
	{
		super(req, resp, label);
	}

	/**
	 * Picks the holder certificate whose key identifier matches keyid, or else the holder's active
	 * certificate. It recurses into the parent with that certificate's authority key identifier
	 * before adding its own, so parents precede children. Example: issuers A and B under root R
	 * give R, A, then only B, because certids already holds R.
	 */
	private boolean buildChain(ArrayList<Long> certids, Long holderId, byte[] keyid) throws IOException
	{
		Jdbi jdbi = PKIDMContext.getJDBI();
		try (Handle handle = jdbi.open())
		{
			HolderDAO hdao = handle.attach(HolderDAO.class);
			HolderDTO holder = hdao.getHolder(holderId);
			CertificateDAO cdao = handle.attach(CertificateDAO.class);
			// Get certificate either from AKID reference or use active certificate
			Long certId = null;
			X509CertificateHolder cert = null;
			if (keyid != null)
			{
				List<CertificateDTO> dtos = cdao.getCertificateByHolderAndKeyId(holderId, keyid);
				if (!dtos.isEmpty())
				{
					certId = dtos.get(0).getId();
					cert = new X509CertificateHolder(dtos.get(0).getBytes());
				}
			}
			if (certId == null)
			{
				certId = holder.getCertId();
				// Without an active certificate, no chain can be built: the error is 500, and
				// false propagates up through every recursion level and collectCertificates.
				if (certId == null)
				{
					reportError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not build a certificate chain");
					return false;
				}
				CertificateDTO certdto = cdao.getCertificate(certId);
				cert = new X509CertificateHolder(certdto.getBytes());
			}
			if (holder.getParentId() != null)
			{
				AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.fromExtensions(cert.getExtensions());
				byte[] nkeyid = aki.getKeyIdentifier();
				if (!buildChain(certids, holder.getParentId(), nkeyid))
					return false;
			}
			if (!certids.contains(certId))
			{
				certs.add(cert);
				certids.add(certId);
			}
		}
		return true;
	}

	private boolean collectCertificates() throws IOException
	{
		// Assembly all signing CA certificate and issuing CA certificate chains
		ArrayList<Long> certids = new ArrayList<Long>();
		List<Long> issuerIds = trustCenterConfig.getIssuerIds();
		for (Long id : issuerIds)
			if (!buildChain(certids, id, null))
				return false;
		return true;
	}

	@Override
	public void handleRequest() throws IOException
	{
		if (!isValidLabel())
			return;
		if (!hasTrustCenterJoined())
			return;
		if (!collectCertificates())
			return;
		returnCertificates();
	}

}
