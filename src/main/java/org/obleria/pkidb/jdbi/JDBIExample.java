/*
 * Demonstration program that reads every row of a series of tables through the shared Jdbi, maps
 * each row to its DTO bean and prints the lists. main runs all the listings, then opens one
 * handle, inserts a new service request through an attached DAO, reads it back, lists subjects,
 * and finally repeats two listings. Every method uses the single Jdbi from JdbiFactory, so
 * construction fails before any query if the configuration could not be loaded.
 */
package org.obleria.pkidb.jdbi;

import java.util.List;

import javax.naming.ConfigurationException;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.mapper.reflect.BeanMapper;
import org.obleria.pkidb.dao.ServiceRequestDAO;
import org.obleria.pkidb.dao.SubjectDAO;
import org.obleria.pkidb.dto.AssignedRoleDTO;
import org.obleria.pkidb.dto.CertificateDTO;
import org.obleria.pkidb.dto.ConfigurationDTO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.RequestDTO;
import org.obleria.pkidb.dto.RoleDTO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidb.dto.ServiceRequestStateDTO;
import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidb.dto.SubjectDTO;
import org.obleria.pkidb.dto.TokenActionDTO;
import org.obleria.pkidb.dto.TokenDTO;

public class JDBIExample {
	String userName="foo";
	String password="foo";
	String url = "jdbc:mariadb://localhost:3306/pkidb";
	/**
	 * Shared Jdbi from the factory; each listing method registers another row mapper on it, and
	 * those registrations stay in place for later calls.
	 */
	Jdbi jdbi;
	
	/**
	 * If the factory throws, the example cannot run and stops with that error.
	 */
	public JDBIExample() {
		// Turns the checked ConfigurationException into an unchecked one, so the constructor need
		// not declare it and main can call it directly.
		try {
			jdbi = JdbiFactory.getInstance();
		} catch (ConfigurationException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
	
	public void getHolder() {
		// Registers mappers for both HolderDTO and ServiceRequestDTO, while the query itself maps
		// with mapToBean, which names its bean type directly.
		jdbi.registerRowMapper (BeanMapper.factory (HolderDTO.class));
		jdbi.registerRowMapper (BeanMapper.factory (ServiceRequestDTO.class));
		// withHandle opens a handle, runs the lambda and closes the handle before returning the
		// fully read list.
		List<HolderDTO> holders = jdbi.withHandle (handle -> handle.createQuery("select * from Holder").mapToBean (HolderDTO.class).list());
		System.out.println (holders);
	}

	public void getServiceRequest() {
		jdbi.registerRowMapper (BeanMapper.factory (ServiceRequestDTO.class));
		List<ServiceRequestDTO> serviceRequests = jdbi.withHandle (handle -> handle.createQuery("select * from ServiceRequest").mapToBean (ServiceRequestDTO.class).list());
		System.out.println (serviceRequests);
	}
	
	public void getAssignedRoles() {
		jdbi.registerRowMapper (BeanMapper.factory (AssignedRoleDTO.class));
		List<AssignedRoleDTO> list = jdbi.withHandle (handle -> handle.createQuery("select * from AssignedRole").mapToBean (AssignedRoleDTO.class).list());
		System.out.println (list);

	}

	public void getCertificates() {
		jdbi.registerRowMapper (BeanMapper.factory (CertificateDTO.class));
		List<CertificateDTO> certificates = jdbi.withHandle (handle -> handle.createQuery("select * from Certificate").mapToBean (CertificateDTO.class).list());
		System.out.println (certificates);
	}
	
	public void getConfigurations() {
		jdbi.registerRowMapper (BeanMapper.factory (ConfigurationDTO.class));
		List<ConfigurationDTO> list = jdbi.withHandle (handle -> handle.createQuery("select * from Configuration").mapToBean (ConfigurationDTO.class).list());
		System.out.println (list);
	}

	public void getRequests() {
		jdbi.registerRowMapper (BeanMapper.factory (RequestDTO.class));
		List<RequestDTO> list = jdbi.withHandle (handle -> handle.createQuery("select * from Request").mapToBean (RequestDTO.class).list());
		System.out.println (list);
	}
	
	public void getRoles() {
		jdbi.registerRowMapper (BeanMapper.factory (RoleDTO.class));
		List<RoleDTO> list = jdbi.withHandle (handle -> handle.createQuery("select * from Role").mapToBean (RoleDTO.class).list());
		System.out.println (list);
	}

	public void getServiceRequestStates() {
		jdbi.registerRowMapper (BeanMapper.factory (ServiceRequestStateDTO.class));
		List<ServiceRequestStateDTO> list = jdbi.withHandle (handle -> handle.createQuery("select * from ServiceRequestState").mapToBean (ServiceRequestStateDTO.class).list());
		System.out.println (list);
	}

	public void getSigners() {
		jdbi.registerRowMapper (BeanMapper.factory (SignerDTO.class));
		List<SignerDTO> list = jdbi.withHandle (handle -> handle.createQuery("select * from Signer").mapToBean (SignerDTO.class).list());
		System.out.println (list);
	}

	public void getToken() {
		jdbi.registerRowMapper (BeanMapper.factory (TokenDTO.class));
		List<TokenDTO> list = jdbi.withHandle (handle -> handle.createQuery("select * from Token").mapToBean (TokenDTO.class).list());
		System.out.println (list);
	}

	public void getTokenAction() {
		jdbi.registerRowMapper (BeanMapper.factory (TokenActionDTO.class));
		List<TokenActionDTO> list = jdbi.withHandle (handle -> handle.createQuery("select * from TokenAction").mapToBean (TokenActionDTO.class).list());
		System.out.println (list);
	}

	
	public static void main (String[] args) {
		JDBIExample e = new JDBIExample ();
		
		// These listings run before the insert, so the later service request and holder output can
		// be compared with them.
		e.getAssignedRoles();
		e.getCertificates();
		e.getConfigurations();
		e.getHolder();
		e.getRequests();
		e.getRoles();
		e.getServiceRequest();
		e.getServiceRequestStates();
		e.getSigners();
		e.getToken();
		e.getTokenAction();
		
		//Create a new service request
		ServiceRequestDTO sr = new ServiceRequestDTO();
		// Process, title, state and lifecycle are set before the insert so they are stored with
		// the new row.
		sr.setProcess("ESTCertificateServiceRequest");
		sr.setTitle("Request Certificate");
		sr.setState("Created");
		sr.setLifecycle(1);
		

		// One handle serves both attached DAOs, and try-with-resources closes it after the subject
		// listings, even if a call throws.
		try (Handle handle = e.jdbi.open()) {
			ServiceRequestDAO dao = handle.attach(ServiceRequestDAO.class);
			dao.create(sr);

			// Reads the row back using the id held by sr after create.
			System.out.println (dao.getServiceRequest(sr.getId()));
			
			SubjectDAO subjectDAO = handle.attach(SubjectDAO.class);
			
			// Two overloads of listSubjects: this one passes a string and a type, the next passes
			// only the type.
			List<SubjectDTO> estSubjects = subjectDAO.listSubjects ("ESTServer", SubjectDTO.TYPE_TRUST_CENTER);	
			
			System.out.println (estSubjects);
			
			List<SubjectDTO> subjects = subjectDAO.listSubjects (SubjectDTO.TYPE_TRUST_CENTER);			
			System.out.println (subjects);
		}
		
		// Runs on a new handle after the first is closed, listing service requests again alongside
		// holders.
		e.getServiceRequest();		
		e.getHolder();
	}	
}
