package com.tallanix.aspire.services.logging;

import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;

/**
 * A destination for log messages (UI, file, console or OSGi), filtered by severity.
 */
public interface ALogWriter
{
   /**
    * One constant per kind of writer. getType reports which of these an implementation is.
    */
   public enum WriterType { UI, FILE, CONSOLE, OSGI }

   /**
    * Severity threshold of a writer. Use ordinal() to perform a less-than check.
    */
   public enum SeverityFilter        { NONE, DEBUG, INFO, WARN, ERROR};
   /**
    * Severity threshold of the system, which may defer to the component's own setting.
    */
   public enum SystemSeverityFilter  { COMPONENT, NONE, DEBUG, INFO, WARN, ERROR};
   
   public WriterType getType();
   
   /**
    * Compare with ordinal(). NONE has the lowest ordinal (0) and ERROR the highest (4).
    */
   public SeverityFilter getFilter();

   public void setFilter(SeverityFilter severityFilter);

   /**
    * The String form can fail on an unrecognised value, hence AspireException, unlike the enum
    * form.
    */
   public void setFilter(String filter)
                throws AspireException;
   
   /**
    * subFilter uses SystemSeverityFilter, whose ordinals are one higher than SeverityFilter's
    * because COMPONENT comes first. For example, NONE is 1 there and 0 here, so the two must not
    * be compared by ordinal directly.
    */
   public void log(SystemSeverityFilter subFilter, ALogger.Severity severity, String msg, Object...args);

   public void log(SystemSeverityFilter subFilter, ALogger.Severity severity, Throwable throwable, String msg, Object...args);

   /**
    * These forms take the time explicitly instead of using the moment of the call.
    */
   public void log(long time, SystemSeverityFilter subFilter, ALogger.Severity severity, String msg, Object...args);

   public void log(long time, SystemSeverityFilter subFilter, ALogger.Severity severity, Throwable throwable, String msg, Object...args);
   
   /**
    * Rotates the output of this writer.
    */
   public void rotate()
               throws AspireException;

   /**
    * Frees the resources used by this writer.
    */
   public void close();

   /**
    * Returns whether debug messages are written by this writer.
    */
   public boolean debugging();
   
   /**
    * Converts the ALogWriter into an AspireObject.
    */
   public AspireObject toAO(boolean deepCopy) throws AspireException;

}
