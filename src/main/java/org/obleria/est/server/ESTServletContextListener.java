package org.obleria.est.server;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.sqlobject.SqlObjectPlugin;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.X509ServiceRequests;
import org.obleria.pkidm.X509Subjects;

/**
 * The context listener maintains a PKIDMContext, and stores an instance
 * of it as the ATTRIBUTE_PKIDM attribute during the context's lifetime
 *
 */
public class ESTServletContextListener
        implements
            ServletContextListener {

    public static final String ATTRIBUTE_PKIDM = "PKIDM";
    Jdbi jdbi;

    @Override
    public void contextInitialized(ServletContextEvent event) {
        // These init parameters come from the servlet context. Under Launcher they are copied from
        // server.conf before the server starts.
        ServletContext ctx = event.getServletContext();

        // Create the Jdbi database backend for the PKIDMContext
        String url = ctx.getInitParameter("database.url");
        String user = ctx.getInitParameter("database.user");
        String password = ctx.getInitParameter("database.password");
        Jdbi jdbi = Jdbi.create(url, user, password);
        jdbi.installPlugin(new SqlObjectPlugin());
        PKIDMContext.setJDBI(jdbi);

        // Add service request and subject factories to PKIDM from the JDBI backend
        X509ServiceRequests.addServiceRequestFactories(jdbi);
        X509Subjects.addSubjectFactories(jdbi);

        // Create the PKIDM ServerContext.  This contains some server-specific
        // code needed for PKIDM to work correctly.
        ESTServerContext estctx = new ESTServerContext();
        PKIDMContext.setApplicationContext(estctx);

        // Configure the ESTServerContext.
        String estid = ctx.getInitParameter("service.id");
        String pkiaasurl = ctx.getInitParameter("service.pkiaasurl");

        // service.id must be a decimal long. A missing or non-numeric value throws
        // NumberFormatException, and context startup fails.
        estctx.configure(Long.valueOf(estid), pkiaasurl);
        
        // Make the PKIDMContext available to servlets using the context.
        ctx.setAttribute(ATTRIBUTE_PKIDM, PKIDMContext.getInstance());
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        ServletContext ctx = event.getServletContext();
        PKIDMContext pkidmctx = (PKIDMContext) ctx
                .getAttribute(ATTRIBUTE_PKIDM);
        // Only the attribute is removed. Nothing set on PKIDMContext above is undone here.
        if (pkidmctx != null) {
            ctx.removeAttribute(ATTRIBUTE_PKIDM);
        }
    }
}
