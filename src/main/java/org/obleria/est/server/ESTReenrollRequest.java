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

/**
 * Re-enrollment variant of the enroll request. The client authenticates with its current TLS
 * certificate, and the new request is tied to that certificate's service request.
 */
public class ESTReenrollRequest extends ESTEnrollRequest {

  ESTReenrollRequest(HttpServletRequest req, HttpServletResponse resp, String label) {
    super(req, resp, label);
  }

  /**
   * A message id equal to the one stored on the active certificate's service request is treated as
   * a renewal, not a replay. The stored id is cleared so that the request goes through.
   */
  @Override
  void checkDuplicateMessageId() {
    Jdbi jdbi = PKIDMContext.getJDBI();
    ServiceRequestDTO dto;

    try (Handle handle = jdbi.open()) {
      ServiceRequestDAO dao = handle.attach(ServiceRequestDAO.class);
      dto = dao.getServiceRequest(activeCertSRId);
    }

    if (dto == null) {
      // Service request was deleted. Not a duplicate...
      return;
    }

    if (!messageId.equals(dto.getMessageId())) {
      // Not a duplicate...
      return;
    }

    // Set cached messageId to null to disable duplicate detection of service
    // request generator. This message is not a duplicate...
    try (Handle handle = jdbi.open()) {
      ServiceRequestDAO dao = handle.attach(ServiceRequestDAO.class);
      dao.updateMessageId(null, dto.getId());
    }
  }

  @Override
  boolean isAuthorized() throws IOException {

    // The first failing check ends authorization. Only the current, good certificate of a known
    // issuer passes.
    if (!hasTLSClientCertificateInRequest()) {
      return false;
    }

    if (!isActiveCertificate()) {
      reportError(HttpServletResponse.SC_UNAUTHORIZED, "TLS client certificate is not the current certificate");
      return false;
    }

    if (!isGoodCertificate()) {
      return false;
    }

    // Only certificates issued by one of this trust center's issuers may re-enroll.
    if (!trustCenterConfig.getIssuerIds().contains(tlsClientCertIssuer)) {
      reportError(HttpServletResponse.SC_UNAUTHORIZED, "TLS client certificate was not issued by this signer");
      return false;
    }

    return true;
  }

  @Override
  void configureServiceRequestGenerator(ServiceRequestDTO dto) {
    dto.setTitle("EST Reenrollment");

    // Assign re-enrollment requests to the same CA...
    dto.setParentServiceRequestId(activeCertSRId);
    dto.setAssignedToRole(trustCenter.getCaRoleId());
  }

  @Override
  void determineCommonName(ESTServiceRequestContent content) {
    X500Name x500name = tlsclientcert.getSubject();
    // If the subject holds several CNs, only the first is used.
    RDN cns[] = x500name.getRDNs( BCStyle.CN );
    if (cns.length >= 1) {
      content.commonName = IETFUtils.valueToString(cns[0].getFirst().getValue());
    } else {
      // Should never happen. Active certificate must match subject...
      content.commonName = "CommonName";
    }
  }

  @Override
  void determineLifeCycle() {
    // default life cycle for service requests originated by an ESTS re-enroll
    sr.setLifeCycle(6);
  }
}
