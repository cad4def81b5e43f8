/*
 * Runs ServiceRequestBase.commit against freshly recreated tables and checks what it writes to the
 * ServiceRequest row and the ServiceRequestState table. One test goes through an EST request built
 * by its generator; the other inserts a row by hand and wraps it in ViewRequest, whose content is
 * a ServiceRequestContentView with three nullable fields, to show how commit merges a view into
 * the stored JSON.
 */
package org.obleria.pkidm.servicerequest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obleria.pkidb.dao.ServiceRequestDAO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidb.jdbi.JdbiFactory;
import org.obleria.pkidb.jdbi.Util;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.X509ServiceRequests;
import org.obleria.pkidm.est.ESTServiceRequest;
import org.obleria.pkidm.est.ESTServiceRequestContent;
import org.obleria.pkidm.est.ESTServiceRequestGenerator;

class ServiceRequestBaseTest {
	static Jdbi jdbi;

	/**
	 * Its public fields a, b and c line up with keys of the stored JSON content.
	 */
	public static class View implements ServiceRequestContentView {
		public Integer a;
		public Integer b;
		public Integer c;
	}

	static class ViewRequest extends ServiceRequestBase {
		View view = new View();

		ViewRequest(ServiceRequestDTO dto) {
			super(dto);
		}

		@Override
		public View getContent() {
			return view;
		}
	}

	@BeforeAll
	static void schema() throws Exception {
		jdbi = JdbiFactory.getInstance();
		PKIDMContext.setJDBI(jdbi);
		Util.recreateTables(jdbi);
		// Registers the factories the EST generator relies on.
		X509ServiceRequests.addServiceRequestFactories(jdbi);
	}

	static ServiceRequestDTO load(Long id) {
		try (Handle handle = jdbi.open()) {
			return handle.attach(ServiceRequestDAO.class).getServiceRequest(id);
		}
	}

	@Test
	void commitStoresContentLifecycleAndTransition() throws Exception {
		ESTServiceRequestGenerator gen = new ESTServiceRequestGenerator(null);
		gen.setContent(new ESTServiceRequestContent());
		ESTServiceRequest sr = gen.generate();
		ESTServiceRequestContent content = sr.getContent();
		content.commonName = "device";
		sr.setContent(content);
		sr.setLifeCycle(7);
		sr.setStatusInfo("Issued");
		// The state error's message "none" ends up in the content of the ServiceRequestState row.
		sr.commit(new ServiceRequestStateError("none"));

		ServiceRequestDTO stored = load(sr.getId());
		assertEquals(7, stored.getLifecycle());
		assertEquals("Issued", stored.getState());
		assertEquals("device", new ObjectMapper().readTree(stored.getContent()).get("commonName").asText());
		try (Handle handle = jdbi.open()) {
			String state = handle.createQuery("SELECT content FROM ServiceRequestState WHERE serviceRequestId = ?")
					.bind(0, sr.getId()).mapTo(String.class).one();
			assertEquals("none", new ObjectMapper().readTree(state).get("message").asText());
		}
	}

	@Test
	void commitMergesAContentView() throws Exception {
		ServiceRequestDTO dto = new ServiceRequestDTO();
		dto.setProcess("View");
		dto.setContent("{\"a\":1,\"d\":4}");
		try (Handle handle = jdbi.open()) {
			handle.attach(ServiceRequestDAO.class).create(dto);
		}
		ViewRequest sr = new ViewRequest(dto);
		sr.view.c = 3;
		sr.commit(null);
		// Stored {"a":1,"d":4} merged with view a=null, b=null, c=3: a is overwritten with null, d
		// not in the view is kept, c is added, and b, null and absent before, is not added.
		assertEquals(new ObjectMapper().readTree("{\"a\":null,\"d\":4,\"c\":3}"), new ObjectMapper().readTree(load(dto.getId()).getContent()));
	}
}
