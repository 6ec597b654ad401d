package com.tallanix.aspire.services.logging;

/**
 * The ALogger class provides an object that is used for issuing log messages
 * at a given severity.
 */
public interface ALogger
{
   /**
    * Declared from least to most severe, so ordinal() runs from DEBUG as 0 to ERROR as 3. Unlike
    * the writer filters there is no NONE level. Adding a constant anywhere but the end would shift
    * every later ordinal.
    */
   public enum Severity
   {
      DEBUG,
      INFO,
      WARN,
      ERROR
   };

   /**  
    * Returns whether debug messages are being logged, so callers can avoid building
    * messages that would be discarded.
    */
   public boolean debugging();
   /**  
    * This method is used to format a debug message.
    */
   public void debug(String msg, Object...args);
   /**  
    * This method is used to format an information message.
    */
   public void info(String msg, Object...args);
   /** 
    * This method is used to format a warn message.
    */
   public void warn(String msg, Object...args);
   /** 
    * This method is used to format a warn message.
    */
   public void warn(Throwable t, String msg, Object...args);
   /** 
    * This method is used to format an error message.
    */
   public void error(String msg, Object...args);
   /** 
    * This method is used to format an error message.
    */
   public void error(Throwable t, String msg, Object...args);
   /**
    * This method is used to format an arbitrary log message.
    */
   public void log(Severity level, String msg, Object...args);
   /** 
    * This method is used to format an arbitrary log message.
    */
   public void log(Severity level, Throwable t, String msg, Object ...args);
}
