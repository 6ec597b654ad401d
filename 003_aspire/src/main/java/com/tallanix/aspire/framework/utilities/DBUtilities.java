package com.tallanix.aspire.framework.utilities;

import com.tallanix.aspire.framework.ComponentImpl;
import com.tallanix.aspire.services.AspireException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;

/**
 * Static helpers only. The private constructor prevents instances.
 */
public final class DBUtilities 
{
    private DBUtilities(){}

    /**
     * Load a JDBC driver from a jar file.
     * @param jarFile the jar file name (relative to Aspire home)
     * @param driverClassName if provided, then used as the driver classname to load. If empty, the name
     * is read from META-INF/services/java.sql.Driver in the jar file
     * @return the loaded driver
     */
    public static Driver loadJdbcDriverFromJar(
            ComponentImpl cmpnt, String jarFile, String driverClassName) throws AspireException
    {
        if (StringUtilities.isEmpty(jarFile))
        {
            throw new AspireException(cmpnt, "aspire.framework.utilities.DBUtilities.bad-jdbc-driver-jar", "JDBC jar file name was null or empty");
        }
        
        //Get a handle to the jdbc driver jar file
        String fullDriverPath  = cmpnt.getFilePathFromAspireHome(jarFile);
        // The name is resolved against Aspire home, and a missing file fails here before any class
        // loading is tried.
        File jdbcDriverFile = new File(fullDriverPath);
        if (!jdbcDriverFile.exists())
        {
            throw new AspireException(cmpnt, "aspire.framework.utilities.DBUtilities.jdbc-driver-jar-not-found", 
                    "Unable to locate the driver jar file (%s). Full path: %s",
                    jarFile,
                    fullDriverPath);
        }
        
        //Convert the jdbc driver jar file handle to a URL so we can load it
        URL[] urls = new URL[1];
        try
        {
            urls[0]= jdbcDriverFile.toURI().toURL();
        }
        catch (MalformedURLException e)
        {
            throw new AspireException(cmpnt, "aspire.framework.utilities.DBUtilities.cant-parse-jdbc-driver-jar-file-name", e,
                    "Unable to convert the driver jar file (%s) to a URL. Full path: %s",
                    jarFile,
                    fullDriverPath);
        }
        
        //If no explicit class name is provided, try to read the Driver class name from: META-INF/services/java.sql.Driver
        if (StringUtilities.isEmpty(driverClassName))
        {
        	try
            {
                // A "jar:" URL such as jar:file:/x/driver.jar!/META-INF/services/java.sql.Driver
                // reads the entry inside the jar without unpacking it.
                String jarUrl = "jar:" + urls[0].toString() + "!/META-INF/services/java.sql.Driver";
                // Only the first line is used. A missing entry, an I/O error or an empty file
                // (readLine gives null) all end in the catch below.
                BufferedReader r = new BufferedReader(new InputStreamReader(new URL(jarUrl).openStream()));
                try
                {
                    //only the first line of the file is used
                    driverClassName = r.readLine().trim();
                }
                finally
                {
                    r.close();
                }
            }
            catch (Exception e)
            {
                throw new AspireException(cmpnt, "aspire.framework.utilities.DBUtilities.cant-parse-jdbc-driver-class", e,
                        "Unable to locate META-INF/services/java.sql.Driver in %s. Check the correct driver jar file has been used or set the class name parameter",
                        jarFile);
            }
        }
        
        //Must have found driver class somewhere... by here...
        if (StringUtilities.isEmpty(driverClassName))
        {
        	// Reached when the service file's first line is blank, or when an explicit class name
        	// was given but is empty after the check above.
        	throw new AspireException(cmpnt, "aspire.framework.utilities.DBUtilities.cant-read-jdbc-driver-class",
                            "Unable to establish the name of the driver class from META-INF/services/java.sql.Driver in %s or via the class name parameter",
                                       jarFile);
        }
        
        //Create a new class-loader using the jdbc jar file/url
        URLClassLoader cl = URLClassLoader.newInstance(urls);
        Driver driver = null;
        try
        { 
        	// The class is loaded by a new loader over this jar alone. newInstance needs a public
        	// no-argument constructor, and any failure, including a class that is not a Driver,
        	// becomes AspireException.
        	Class<?> jdbcDriverClass = cl.loadClass(driverClassName);
            driver = (Driver)jdbcDriverClass.newInstance();
        }
        catch(Exception e)
        {
        	throw new AspireException(cmpnt, "aspire.framework.utilities.DBUtilities.cant-load-driver", e,
        			"Unable to load driver %s from jar file %s",
        			driverClassName,
        			jarFile);
        }
        
        cmpnt.debug("Loaded database driver %s:%s (version %d.%d)", jarFile, driverClassName, driver.getMajorVersion(), driver.getMinorVersion());
        return driver;
    }
}
