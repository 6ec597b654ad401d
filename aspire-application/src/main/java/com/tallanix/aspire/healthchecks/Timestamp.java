/*
 * Records one timed activity, meaning when it started and stopped, whether it succeeded and an
 * error message, and grades it red, yellow or green from its outcome and duration.
 * TimestampHealthCheck creates one per job with its own thresholds, calls start() at once, and
 * later calls stop() together with setSuccess. A record that has not stopped is measured up to the
 * current time, so its duration and health keep changing while it runs.
 */
package com.tallanix.aspire.healthchecks;

import com.tallanix.aspire.framework.utilities.DateTimeUtilities;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Timestamp 
{
    public Timestamp(long redThreshold, long yellowThreshold)
    {
        this.redThreshold = redThreshold;
        this.yellowThreshold = yellowThreshold;
    }

    long redThreshold = -1;
    long yellowThreshold = -1;

    long startTime = 0;
    long endTime = 0;
    String errorMsg = null;
    boolean isSuccess = true;
    /**
     * True until setSuccess is called, so getSuccess can report that no outcome is known yet.
     */
    boolean unknownStatus = true;

    public void start()
    {
        // Clearing the end time marks the record as running again, which getDuration and
        // writeStatus rely on.
        startTime = System.currentTimeMillis();
        endTime = 0;
    }

    public void stop()
    {
        endTime = System.currentTimeMillis();
    }

    public long getStartTime()
    {
        return startTime;
    }

    public long getEndTime()
    {
        return endTime;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }


    public void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }

    public void setSuccess(boolean isSuccess)
    {
        this.isSuccess = isSuccess;

        //Once we have a success/failure status, we are no longer
        //undetermined
        unknownStatus = false;
    }

    public Boolean getSuccess()
    {
        // Null before any outcome is set, otherwise the boxed success flag.
        return unknownStatus ? null : isSuccess;
    }

    public void setErrorMsg(String errorMsg)
    {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg()
    {
        return errorMsg;
    }

    public void clear()
    {
        startTime = 0;
        endTime = 0;
        unknownStatus = true;
        errorMsg = null;
        isSuccess = true;
    }

    public String durationToString()
    {
        // Splits the duration into hours, minutes, seconds and leftover milliseconds; e.g.
        // 3,723,004 ms gives "1:2:3.004", with minutes and seconds not zero padded.
        long remainingMillis = getDuration();

        long hours = remainingMillis / DateTimeUtilities.HOURS(1);
        remainingMillis -= hours * DateTimeUtilities.HOURS(1);

        long minutes = remainingMillis / DateTimeUtilities.MINUTES(1);
        remainingMillis -= minutes * DateTimeUtilities.MINUTES(1);

        long seconds = remainingMillis / DateTimeUtilities.SECONDS(1);
        remainingMillis -= seconds * DateTimeUtilities.SECONDS(1);

        return String.format("%d:%d:%d.%03d", hours, minutes, seconds, remainingMillis);
    }

    void writeStatus(AspireObject ao) throws AspireException
    {
        // A record that was never started has nothing to report and is left out entirely.
        if (getStartTime() == 0)
            return;

        SimpleDateFormat sdFormatTime = HealthCheckImpl.getSimpleDateFormat();

        ao.push("timestamp");
        ao.setAttribute("start", sdFormatTime.format(new Date(getStartTime())));

        // A stopped record reports its fixed duration; a running one reports the time elapsed so
        // far under a different attribute name.
        if ( getEndTime() != 0)
        {
            ao.setAttribute("stop", sdFormatTime.format(new Date(getEndTime())));
            ao.setAttribute("duration", durationToString());
        }
        else
        {
            ao.setAttribute("durationCurrent", durationToString());
        }

        ao.setAttribute("health", HealthCheckManager.healthCodeToString(getHealth()));

        if (errorMsg != null)
            ao.add("error", errorMsg);

        ao.pop();
    }

    int getHealth()
    {
        int health = HealthCheckManager.HEALTH_GREEN;

        // A known failure is red whatever the duration; an unknown outcome adds nothing.
        if (!unknownStatus && isSuccess == false)
            health |= HealthCheckManager.HEALTH_RED;

        long duration = getDuration();

        // Here a threshold of zero or below switches its level off; e.g. yellow 5000 and red 10000
        // give yellow for a record running 7 s, and red as well once it passes 10 s.
        if ( redThreshold > 0 && duration >= redThreshold)
            health |= HealthCheckManager.HEALTH_RED;

        if ( yellowThreshold > 0 && duration >= yellowThreshold)
            health |= HealthCheckManager.HEALTH_YELLOW;

        return health;
    }
    long getDuration()
    {
        long tmpEnd = endTime;

        // Treat records that have not stopped yet like they finished now.
        if (tmpEnd == 0)
            tmpEnd = System.currentTimeMillis();

        return tmpEnd - startTime;
    }
}
