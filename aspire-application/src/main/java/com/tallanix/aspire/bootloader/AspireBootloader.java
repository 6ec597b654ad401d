package com.tallanix.aspire.bootloader;

import com.tallanix.aspire.framework.AXML;
import com.tallanix.aspire.framework.utilities.DateTimeUtilities;
import com.tallanix.aspire.framework.utilities.Utilities;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.logging.ALogger;

import java.io.File;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * OSGi bundle activator.  This class takes care of launching Aspire applications. 
 */
public class AspireBootloader implements BundleActivator {
  private boolean debug = false;

  /**
   * Constructor
   */
  public AspireBootloader() {
  }
  
  /*
   ******************************************************************************
   * OSGi BundleActivator methods.
   ******************************************************************************
   */
  /**
   * Starts the bootloader bundle (called by the OSGi runtime).
   */
  @Override
  public void start(BundleContext bc) throws Exception {
    // Only the value "true", in any letter case, turns debug on. A missing property falls back to
    // "false", so the Logger's debug() calls print nothing.
    debug = System.getProperty("com.tallanix.aspire.bootloader.debug", "false").equalsIgnoreCase("true");
    
    try {
      // Display bundle information
      System.out.println("\n\n");
      System.out.println("************************************************************************");
      System.out.println("*");
      System.out.println("* ASPIRE BOOTLOADER");
      System.out.println("*");
      System.out.println("* Bundle id : " + bc.getBundle().getBundleId());
      System.out.println("*");
      System.out.println("* Location  : " + bc.getBundle().getLocation());
      System.out.println("*");
      System.out.println();
      
      // Initialize the BootRepositoryManager and load the Aspire application.
      String aspireHome = System.getProperty("com.tallanix.aspire.home");
      File settingsF = Utilities.getSettingsFile();
      AXML settings = new AXML(settingsF);
      BootRepositoryManager repMgr = new BootRepositoryManager();
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      // The repository manager is initialized with this bundle's class loader as the thread
      // context loader, so context-loader lookups during initialize resolve against the bootloader
      // bundle. The caller's loader is put back on the next line.
      Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
      repMgr.initialize(settings, aspireHome, new Logger());
      Thread.currentThread().setContextClassLoader(cl);
      // loadApp returns false when no repository can fetch the application. That falls through to
      // the framework shutdown below.
      if(repMgr.loadApp(bc)) {
        // All is well - uninstall the bootloader and return. The framework refuses to uninstall a
        // bundle that is still starting, so a thread does it once this start has returned.
        final Bundle bootloader = bc.getBundle();
        Thread uninstaller = new Thread(() -> {
          try {
            bootloader.uninstall();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }, "Aspire bootloader uninstall");
        uninstaller.setDaemon(true);
        uninstaller.start();
        return;
      }
    } catch (AspireException ae) {
      System.out.println();
      ae.printStackTrace();
    }
    
    // There was an error loading the application 
    System.out.println("\nERROR: Failed to load Aspire application");
    System.out.println("\nShutting down OSGI\n\n");
    
    // Stop the system bundle to quit
    Bundle systemBundle = bc.getBundle(0l);
    systemBundle.stop();
  }

  /**
   * Stops the bootloader bundle (called by the OSGi runtime).
   */
  @Override
  public void stop(BundleContext bc) throws Exception {
  }
  
  /**
   * Console logger handed to the repository manager. debug() prints only when the debug property
   * was set in start(), even though debugging() always reports false.
   */
  private class Logger implements ALogger {
    /**
     * Reports whether debug logging is enabled; always false for the bootloader.
     *
     * @return false.
     */
    @Override
    public boolean debugging() {
      return false;
    }

    /**
     * Logs a message with debug severity.
     *
     * @param fmt  The message template (see String.format()).
     * @param args The message arguments.
     */
    @Override
    public void debug(String fmt, Object... args) {
      if (debug) {
        log(Severity.DEBUG, fmt, args);
      }
    }

    /**
     * Logs a message with info severity.
     *
     * @param fmt  The message template (see String.format()).
     * @param args The message arguments.
     */
    @Override
    public void info(String fmt, Object... args) {
      log(Severity.INFO, fmt, args);
    }

    /**
     * Logs a message with warn severity.
     *
     * @param fmt  The message template (see String.format()).
     * @param args The message arguments.
     */
    @Override
    public void warn(String fmt, Object... args) {
      log(Severity.WARN, fmt, args);
    }

    /**
     * Logs a message with warn severity due to the supplied exception.
     *
     * @param cause The exception that caused the warning.
     * @param fmt   The message template (see String.format()).
     * @param args  The message arguments.
     */
    @Override
    public void warn(Throwable cause, String fmt, Object... args) {
      log(Severity.WARN, cause, fmt, args);
    }

    /**
     * Logs a message with error severity.
     *
     * @param fmt  The message template (see String.format()).
     * @param args The message arguments.
     */
    @Override
    public void error(String fmt, Object... args) {
      log(Severity.ERROR, fmt, args);
    }

    /**
     * Logs a message with error severity due to the supplied exception.
     *
     * @param cause The exception that caused the error.
     * @param fmt   The message template (see String.format()).
     * @param args  The message arguments.
     */
    @Override
    public void error(Throwable cause, String fmt, Object... args) {
      log(Severity.ERROR, cause, fmt, args);
    }

    /**
     * Logs a message with the supplied severity.
     *
     * @param severity The message severity to use.
     * @param fmt      The message template (see String.format()).
     * @param args     The message arguments.
     */
    @Override
    public void log(Severity severity, String fmt, Object... args) {
      // A null cause means no stack trace is printed.
      log(severity, null, fmt, args);
    }

    /**
     * Logs a message with the supplied severity due to the supplied exception.
     *
     * @param severity The message severity to use.
     * @param cause    The exception that caused the message.
     * @param fmt      The message template (see String.format()).
     * @param args     The message arguments.
     */
    @Override
    public void log(Severity severity, Throwable cause, String fmt, Object... args) {
      // The prefix becomes part of the format string and the args are applied afterwards. For
      // example, "Loaded %s" becomes "<ISO 8601 time> INFO [BOOTLOADER]: Loaded %s\n" before
      // printf.
      fmt = DateTimeUtilities.getDateAsISO8601DateTime(System.currentTimeMillis()) + " " + severity.toString() + " [BOOTLOADER]: " + fmt + "\n";
      System.out.printf(fmt, args);
      if (cause != null) {
        cause.printStackTrace();
      }
    }
  }
}
