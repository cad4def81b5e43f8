/*
 * Builds one process-wide Jdbi from a properties file whose path comes from a system property,
 * using a lazy holder class so create runs once, on the first getInstance call.
 */
package org.obleria.pkidb.jdbi;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.naming.ConfigurationException;

import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.sqlobject.SqlObjectPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbiFactory {
	private static final Logger logger = LoggerFactory.getLogger(JdbiFactory.class);
	
	public final static String PROPERTIES_FILE="pkidb.properties";
	

	/**
	 * Returns null instead of throwing when the path property is unset or the file cannot be read;
	 * getInstance turns that null into an exception.
	 */
	private static Jdbi create() {
		String propertiesPath = System.getProperty(PROPERTIES_FILE);
		Properties properties = new Properties();
		if (propertiesPath == null) {
			logger.error("System property " + PROPERTIES_FILE + " is not set");
			return null;
		}
		
		try (InputStream in=new BufferedInputStream(new FileInputStream(propertiesPath))) {
			properties.load(in);
		} catch (IOException e) {
			logger.error("Failed loading pkidb properties from path " + propertiesPath, e);
			return null;
		}

		// create the jdbi class
		Jdbi jdbi = Jdbi.create(properties.getProperty("url"), properties.getProperty("userName"), properties.getProperty("password"));
		// install the sql object api plugin
		jdbi.installPlugin(new SqlObjectPlugin());
		
		return jdbi;
	}
	
	private static class JdbiLoader {
		/**
		 * Set once during class initialization, so a failed load stays null for the life of the
		 * JVM, even if the property is set later.
		 */
		private static final Jdbi INSTANCE = create();
	}
	
		
	private JdbiFactory () {
		
	}
	
	public static Jdbi getInstance() throws ConfigurationException {
		if (JdbiLoader.INSTANCE == null)
			throw new ConfigurationException ("Initialization failed");
		
		return JdbiLoader.INSTANCE;
	}
}
