package org.obleria.est.server;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.ServiceRequestDAO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.est.ESTServiceRequestContent;

public class ESTReenrollRequest extends ESTEnrollRequest
{

	ESTReenrollRequest(HttpServletRequest req, HttpServletResponse resp, String label)
	{
		super(req, resp, label);
	}

	@Override
	void checkDuplicateMessageId()
	{
		// Unset message id as duplicate
		Jdbi jdbi = PKIDMContext.getJDBI();
		ServiceRequestDTO dto;
		try (Handle handle = jdbi.open())
		{
			ServiceRequestDAO dao = handle.attach(ServiceRequestDAO.class);
			dto = dao.getServiceRequest(activeCertSRId);
		}
		if (dto == null)
			return;
		if (!messageId.equals(dto.getMessageId()))
			return;
		try (Handle handle = jdbi.open())
		{
			ServiceRequestDAO dao = handle.attach(ServiceRequestDAO.class);
			dao.updateMessageId(null);
		}
	}

	@Override
	boolean isAuthorized() throws IOException
	{
		if (!hasTLSClientCertificateInRequest())
			return false;
		if (!isActiveCertificate())
		{
			reportError(HttpServletResponse.SC_UNAUTHORIZED, "TLS client certificate is not the current certificate");
			return false;
		}
		if (!isGoodCertificate())
			return false;
		if (!trustCenterConfig.getIssuerIds().contains(tlsClientCertIssuer))
		{
			reportError(HttpServletResponse.SC_UNAUTHORIZED, "TLS client certificate was not issued by this signer");
			return false;
		}
		return true;
	}

	@Override
	void configureServiceRequestGenerator(ServiceRequestDTO dto)
	{
		dto.setTitle("EST Reenrollment");
		dto.setParentServiceRequestId(activeCertSRId);
		dto.setAssignedToRole(trustCenter.getCaRoleId());
	}

	@Override
	void determineCommonName(ESTServiceRequestContent content)
	{
		X500Name x500name = tlsclientcert.getSubject();
		RDN[] cns = x500name.getRDNs(BCStyle.CN);
		if (cns.length >= 1)
			content.commonName = IETFUtils.valueToString(cns[0].getFirst().getValue());
		else
		{
			// TODO Auto gen common name
			content.commonName = "CommonName";
		}
	}

	@Override
	void determineLifeCycle()
	{
		sr.setLifeCycle(6);
	}

}
