/*
 * Starts an embedded Jetty server: start runs loadConfig, then initServer, then blocks in join
 * until the server stops, and any exception is logged and ends the process with status 1.
 * loadConfig must come first, because configurePorts reads config and initServer uses log.
 * Subclasses supply their listeners and servlets through configureContext, which runs once the
 * handler, resource base and init parameters are set up.
 */
package org.obleria.server.jetty;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.security.Security;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseServer {
    static Logger log;
    Server server;
    protected Properties config = null;

    /**
     * Adds the listeners and servlets of the concrete server to the context.
     */
    protected abstract void configureContext(ServletContextHandler context);

    /**
     * Each name in the comma-separated server.ports list becomes one connector; for example
     * "main,admin" reads server.main.port and server.admin.port. A missing port property throws, a
     * non-numeric one fails in parseInt, and a missing host property passes null to setHost.
     */
    void configurePorts() throws Exception {
        String key = "server.ports";
        String list = config.getProperty(key);
        if (list == null) {
            throw new Exception(
                    "Could not find property " + key + " with list of ports");
        }
        String[] portlist = list.split("\\,");

        for (String portname : portlist) {
            key = "server." + portname + ".port";
            String v = config.getProperty(key);
            if (v == null)
                throw new Exception("Could not find property " + key);
            int port = Integer.parseInt(v);
            key = "server." + portname + ".host";
            v = config.getProperty(key);
            String host = v;
            ServerConnector scc = new ServerConnector(server);
            scc.setPort(port);
            scc.setName(portname);
            scc.setHost(host);
            server.addConnector(scc);
        }
    }

    /**
     * Resets the logback context before applying the file, so earlier settings are not mixed in;
     * parse errors are recorded in the context status and printed rather than thrown.
     */
    static void initLogBack(String fname)
    {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        try {
            JoranConfigurator configurator =  new JoranConfigurator();
            configurator.setContext(context);
            context.reset();
            configurator.doConfigure(fname);
        } catch (JoranException je) {
            // StatusPrinter will handle this
        }
        StatusPrinter.printInCaseOfErrorsOrWarnings(context);
    }

    void loadConfig() {
        // Choose origin for configuration.
        String userDir = System.getenv("USERDIR");
        if (userDir == null) {
            userDir = System.getProperty("user.dir");
        }

        String fname = userDir + "/etc/logback.xml";
        File file=new File(fname);

        if (file.exists()) {
            System.out.println("###" + fname);
            initLogBack(fname);
        } else {
            ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory
                    .getLogger(Logger.ROOT_LOGGER_NAME);
            //Ensure that nothing is printed.
            rootLogger.setLevel(Level.OFF);
        }
        // start checks log for null, because a failure before this point leaves it unset.
        log = LoggerFactory.getLogger(BaseServer.class);
        config = new Properties();
        file = new File(userDir + "/etc/server.conf");
        try (FileInputStream fi = new FileInputStream(file)) {
            config.load(fi);
        } catch (Exception e) {
            System.out.println("Using default configuration\n");
            // Use a default configuration
            config.put("server.ports", "mainport");
            config.put("server.mainport.port", "8080");
            config.put("server.mainport.host", "127.0.0.1");
            config.put("database.url", "jdbc:mariadb://localhost:3306/testing");
            config.put("database.user", "testing");
            config.put("database.password", "password");
        }
    }


    /**
     * The resource base is chosen in this order: USERDIR/static if it exists, then the WebContent
     * classpath resource, then cwd/static only when no WebContent resource exists; if none
     * applies, it stays null. sysDir is set only when the classpath resource is missing.
     */
    void initServer(String args[]) throws Exception
    {
        server = new Server();
        Security.addProvider(new BouncyCastleProvider());

        configurePorts();

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        String webContent = null;
        String userDir = System.getenv("USERDIR");
        if (userDir != null) {
            String fname = userDir + "/static";
            File file=new File(fname);
            if (file.exists()) {
                webContent = file.getAbsolutePath();;
            }

            context.setInitParameter("userDir", userDir);
            
        }
        URL url = BaseServer.class.getClassLoader().getResource("WebContent");
        if (webContent == null && url != null) {
            webContent=url.toExternalForm();
        }
        if (url == null) {
            String cwd = System.getProperty("user.dir");
            if (webContent == null && cwd != null) {
                String fname = cwd + "/static";
                File file=new File(fname);
                if (file.exists()) {
                    webContent = file.getAbsolutePath();
                }
            }
            context.setInitParameter("sysDir",cwd);
        }
        log.info("Setting resource base to "+webContent);

        context.setResourceBase(webContent);
        server.setHandler(context);

        context.setInitParameter("standalone", "true");
        
        // The init parameters set above are already in place when the subclass adds its listeners
        // and servlets.
        configureContext(context);

       // Set sessions timeout to 30 minutes
       SessionHandler sh = context.getSessionHandler();
       // The interval is in seconds: 30*60 = 1800.
       sh.setMaxInactiveInterval(30*60);
    }

    protected void start(String args[]) {
        try {
            loadConfig();
            initServer(args);
            server.start();
            server.join();
        } catch (Exception e) {
            if (log != null) {
                log.error("Problem starting server",e);
            }
            e.printStackTrace();
            System.exit(1);
        }
    }

}
