/*
 * Sets up a Jetty server context for EST: selected database and service settings are copied from
 * the server configuration into the context's init parameters, a context listener is registered,
 * and EST requests are routed to the EST servlet.
 */
package org.obleria.est.server.jetty;

import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.obleria.est.server.ESTServlet;
import org.obleria.est.server.ESTServletContextListener;
import org.obleria.server.jetty.BaseServer;

public class Launcher extends BaseServer {

  @Override
  protected void configureContext(ServletContextHandler context) {
    String[] copyParams = { "database.url",
        "database.user",
        "database.password",
        "service.id",
        "service.pkiaasurl",
    };

    for (String s : copyParams) {
      context.setInitParameter(s, config.getProperty(s));
    }

    context.addEventListener(new ESTServletContextListener());
    context.addServlet(new ServletHolder(new ESTServlet()), "/.well-known/est/*");

    // Mapped to "/", this servlet only receives requests that no more specific mapping, such as
    // the EST path, matches.
    ServletHolder h = new ServletHolder(new DefaultServlet());
    context.addServlet(h, "/");
  }

  public static void main(String[] args) {
    Launcher launcher = new Launcher();
    launcher.start(args);
  }
}
