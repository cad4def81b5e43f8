/*
 * Builds a new service request record in memory, stores it in the database and returns the
 * matching request object. The constructor seeds the process, title and originator. setContent
 * serializes a content object to indented JSON into that same record. generate must come last: it
 * inserts the record and then hands it to the service request factory registry, which picks the
 * request class.
 */
package org.obleria.pkidm.servicerequest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.ServiceRequestDAO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.PKIDMContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ServiceRequestGeneratorBase {
  final Logger logger = LoggerFactory.getLogger(ServiceRequestGeneratorBase.class);
  
  ServiceRequestDTO dto = new ServiceRequestDTO();
  
  public ServiceRequestGeneratorBase(String process, Long originatorId) {
    dto.setProcess(process);
    // The title starts out equal to the process name until a caller changes it.
    dto.setTitle(process);
    dto.setOriginatorId(originatorId);
    
  }
  
  public ServiceRequestDTO dto() {
    return dto;
  }
  
  public void setContent(ServiceRequestContent content) {
    ObjectMapper om = new ObjectMapper();
    om.enable(SerializationFeature.INDENT_OUTPUT);
    String jsonstr;
    try {
      jsonstr = om.writeValueAsString(content);
    } catch (JsonProcessingException e) {
      logger.error("Error setting content", e);
      throw new RuntimeException("Error setting content", e);
    }
    dto.setContent(jsonstr);
  }
  
  public ServiceRequest generate() {
    Jdbi jdbi = PKIDMContext.getJDBI();
    try (Handle handle = jdbi.open()) {
      ServiceRequestDAO dao = handle.attach(ServiceRequestDAO.class);
      dao.create(dto);
    }
    return PKIDMContext.getServiceRequestFactoryRegistry().getByDTO(dto);
  }
  
}
