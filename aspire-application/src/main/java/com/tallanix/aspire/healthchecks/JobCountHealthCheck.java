/*
 * Counts jobs that start, succeed and fail for one component, and turns only the failure count
 * into a red, yellow or green health value. The job hooks startJob, jobSuccessful and jobFailed
 * bump atomic counters, and a failure also records its time and description. getHealth compares
 * the failure count with the thresholds, and writeStatus reports every counter under a "jobCount"
 * element. clear() zeroes everything and restarts the counting window whose start time is
 * reported.
 */
package com.tallanix.aspire.healthchecks;

import com.tallanix.aspire.framework.utilities.StringUtilities;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.Job;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Element;

public class JobCountHealthCheck extends HealthCheckImpl
{
    /**
     * Both thresholds default to 1, so with no configuration the first failure already turns
     * health red; a negative configured value switches that level off.
     */
    long redThreshold = 1;
    long yellowThreshold = 1;
    long countInitializeTime = 0;

    long lastErrorTime = 0;
    String lastErrorMsg = null;

    AtomicInteger errorCount = new AtomicInteger(0);
    AtomicInteger startCount = new AtomicInteger(0);
    AtomicInteger successCount = new AtomicInteger(0);

    protected JobCountHealthCheck(String name, String componentName, Element config) throws AspireException
    {
        super(name, componentName);

        try {
            String redThresholdS = config.getAttribute("redThreshold");
            // A missing or empty attribute keeps the default; a non-numeric value is caught below
            // and rethrown as a configuration error.
            if (!StringUtilities.isEmpty(redThresholdS))
                redThreshold = Integer.parseInt(redThresholdS);

            String yellowThresholdS = config.getAttribute("yellowThreshold");
            if (!StringUtilities.isEmpty(yellowThresholdS))
                yellowThreshold = Integer.parseInt(yellowThresholdS);
        } catch (Exception e) {
            throw new AspireException("JobCountHealthCheck.config-error", e,
                    "Error parsing configuration for an Error Count Health Check. Component = %s.", componentName);
        }

        countInitializeTime = System.currentTimeMillis();
    }

    @Override
    public void clear()
    {
            countInitializeTime = System.currentTimeMillis();
            errorCount.set(0);
            startCount.set(0);
            successCount.set(0);
            lastErrorTime = 0;
            lastErrorMsg = null;
    }

    @Override
    public int getHealth()
    {
        int tmpErrCnt = errorCount.get();

        // Red is tested first, so it wins when both thresholds are met; e.g. red 3 and yellow 1
        // give yellow at 2 failures and red at 3.
        if (redThreshold >= 0 && tmpErrCnt >= redThreshold)
            return HealthCheckManager.HEALTH_RED;
        else if (yellowThreshold >= 0 && tmpErrCnt >= yellowThreshold)
            return HealthCheckManager.HEALTH_YELLOW;

        return HealthCheckManager.HEALTH_GREEN;
    }

    @Override
    public AspireObject writeStatus(AspireObject status) throws AspireException
    {
        SimpleDateFormat sdFormatTime = HealthCheckImpl.getSimpleDateFormat();

        status.push("jobCount");
        writeBasicInfoToXml(status);

        status.setAttribute("failed", String.valueOf(errorCount.get()));
        status.setAttribute("success", String.valueOf(successCount.get()));
        status.setAttribute("started", String.valueOf(startCount.get()));
        // Jobs started but not yet finished; e.g. 10 started, 2 failed and 5 succeeded reports 3
        // outstanding.
        status.setAttribute("outstanding", String.valueOf(startCount.get() - (errorCount.get() + successCount.get())));
        status.setAttribute("redThreshold", String.valueOf(redThreshold));
        status.setAttribute("yellowThreshold", String.valueOf(yellowThreshold));
        status.setAttribute("countInitializeTime", sdFormatTime.format(new Date(countInitializeTime)));

        // Zero means no failure since construction or the last clear(), so the attribute is left
        // out.
        if (lastErrorTime > 0)
        {
            status.setAttribute("lastErrorTime", sdFormatTime.format(new Date(lastErrorTime)));
        }

        if (lastErrorMsg != null)
        {
            status.add("lastErrorMsg", lastErrorMsg);
        }

        status.pop();

        return status;
    }

    @Override
    public void jobFailed(Job job, AspireException e)
    {
        errorCount.incrementAndGet();
        lastErrorTime = System.currentTimeMillis();
        // A null exception still counts as a failure but keeps the previous message.
        if (e != null)
        {
            lastErrorMsg = e.getDescription();
        }
    }

    @Override
    public void jobSuccessful(Job job)
    {
        successCount.incrementAndGet();
    }

    @Override
    public void startJob(Job job)
    {
        startCount.incrementAndGet();
    }
}
