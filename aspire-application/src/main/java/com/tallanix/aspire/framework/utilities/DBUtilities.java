package com.tallanix.aspire.framework.utilities;

import com.tallanix.aspire.framework.ComponentImpl;
import com.tallanix.aspire.services.AspireException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.sql.Driver;

/**
 * Various utilities for database operations.
 */
public final class DBUtilities {

	private DBUtilities() {}

	
	
	/**
	 * Load a JDBC driver by file name and class name.  The jar file path is resolved relative to the AspireHome directory.
	 * @param cmpnt The framework component that wants to load the driver.  Used to access
	 *               Aspire logging services and resolve file paths relative to the AspireHome directory.
	 * @param jarFile The file name of the JDBC driver jar file.
	 * @param driverClassName The name of the class of the JDBC driver.  If this is null or empty, the method will try to 
	 *                        load the class from the META-INF/services/java.sql.Driver file inside the driver jar.
	 * @return An instance of the JDBC driver class corresponding to the driverClassName parameter.
	 * @throws AspireException If the jar file or driver class cannot be found or loaded.
	 */
    public static Driver loadJdbcDriverFromJar(ComponentImpl cmpnt, String jarFile, String driverClassName) throws AspireException {
        if(StringUtilities.isEmpty(jarFile)) {
            throw new AspireException(cmpnt, "aspire.framework.utilities.DBUtilities.bad-jdbc-driver-jar", "JDBC jar file name was null or empty");
        }

        //Check the file exists
        String fullDriverPath = cmpnt.getFilePathFromAspireHome(jarFile);
        // The name is resolved against the AspireHome directory before the existence check, so the
        // error can report both the name as given and the full path.
        File jdbcDriverFile = new File(fullDriverPath);
        if(!jdbcDriverFile.exists()) {
            throw new AspireException(cmpnt, "aspire.framework.utilities.DBUtilities.jdbc-driver-jar-not-found", "Unable to locate the driver jar file (%s). Full path: %s", jarFile, fullDriverPath);
        }
        
        //Resolve the driver file to a URL
        URL[] urls = new URL[1];
        try {
            // The URL is built from the resolved file, so both the class loader and the jar: URL
            // below point at the same absolute location.
            urls[0] = jdbcDriverFile.toURI().toURL();
        }
        catch(MalformedURLException e) {
            throw new AspireException(cmpnt, "aspire.framework.utilities.DBUtilities.cant-parse-jdbc-driver-jar-file-name", e, "Unable to convert the driver jar file (%s) to a URL. Full path: %s", jarFile, fullDriverPath);
        }

        //If a driver class has not been provided, we must first determine the name driver class
        if(StringUtilities.isEmpty(driverClassName)) {
            //Try to read the name of the driver class from the driver jar file
            try {
                // The "jar:" scheme with the "!/" separator addresses an entry inside the jar
                // itself instead of a file on disk.
                String jarUrl = "jar:" + urls[0].toString() + "!/META-INF/services/java.sql.Driver";
                URLConnection connection = new URL(jarUrl).openConnection();
                // Uncached, so closing the reader also closes the jar file
                connection.setUseCaches(false);
                try (BufferedReader r = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    // Only the first line of the services file is used, with surrounding whitespace
                    // trimmed. An empty entry makes readLine return null, which fails here and is
                    // reported through the catch below.
                    driverClassName = r.readLine().trim();
                }
            }
            catch(Exception e) {
                throw new AspireException(cmpnt, "aspire.framework.utilities.DBUtilities.cant-parse-jdbc-driver-class", e,
                    "Unable to locate META-INF/services/java.sql.Driver in %s. Check the correct driver jar file has been used or set the class name parameter", jarFile);
            }
        }

        // This second check covers a services file whose first line is blank after trimming.
        if(StringUtilities.isEmpty(driverClassName)) {
            throw new AspireException(cmpnt, "aspire.framework.utilities.DBUtilities.cant-read-jdbc-driver-class", "Unable to establish the name of the driver class from META-INF/services/java.sql.Driver in %s or via the class name parameter", jarFile);
        }

        //Load the driver class and instantiate an instance of it
        URLClassLoader cl = URLClassLoader.newInstance(urls);
        Driver driver = null;
        try {
            // Each call creates a new class loader over just this jar. The class needs a public
            // no-argument constructor. A class that is not a Driver fails the cast, and that
            // failure is reported through the catch below.
            Class<?> jdbcDriverClass = cl.loadClass(driverClassName);
            driver = (Driver) jdbcDriverClass.newInstance();
        }
        catch (Exception e) {
            throw new AspireException(cmpnt, "aspire.framework.utilities.DBUtilities.cant-load-driver", e, "Unable to load driver %s from jar file %s", driverClassName, jarFile);
        }
        // The driver is never null here, because every failure above throws.
        cmpnt.debug("Loaded database driver %s:%s (version %d.%d)", jarFile, driverClassName, driver.getMajorVersion(), driver.getMinorVersion());
        return driver;
    }
}
