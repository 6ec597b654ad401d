/*
 * Tracks each job as a Timestamp record kept in a fixed ring of the most recent starts, and bases
 * health only on the newest record. startJob creates and starts a record, stores it in the ring
 * and attaches it to the job under "HC-Timestamp". jobSuccessful and jobFailed fetch that record
 * back, stop it and set its outcome. Access to the ring is synchronized on the instance, and
 * writeStatus lists every filled slot from newest to oldest.
 */
package com.tallanix.aspire.healthchecks;

import com.tallanix.aspire.framework.utilities.StringUtilities;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.Job;

import org.w3c.dom.Element;

/**
 * Keeps a history of the most recent activities and their durations.
 * Health is computed from the most recently started activity.
 */
public class TimestampHealthCheck extends HealthCheckImpl
{
    /**
     * curTimestamp is the slot the next record will take, so the newest record sits one slot
     * behind it.
     */
    Timestamp [] timestamps;
    int history = 10;
    int curTimestamp;

    /**
     * Negative defaults leave both levels off; the configured values are passed to every new
     * Timestamp.
     */
    long redThreshold = -1;
    long yellowThreshold = -1;

    public TimestampHealthCheck(String name, String cmpntName, Element config) throws AspireException
    {
        super(name, cmpntName);

        try {
            String historyS = config.getAttribute("history");
            if (!StringUtilities.isEmpty(historyS))
                history = Integer.parseInt(historyS);

            String redThresholdS = config.getAttribute("redThreshold");
            if (!StringUtilities.isEmpty(redThresholdS))
                redThreshold = Integer.parseInt(redThresholdS);

            String yellowThresholdS = config.getAttribute("yellowThreshold");
            if (!StringUtilities.isEmpty(yellowThresholdS))
                yellowThreshold = Integer.parseInt(yellowThresholdS);
        } catch (Exception e) {
            throw new AspireException("TimestampHealthCheck.config-error", e,
                    "Error parsing configuration for a Timestamp Health Check. Component = %s.",
                    cmpntName);
        }

        // Keeps at least one slot, so the ring is never empty and the modulo steps never divide by
        // zero.
        if (history < 1)
            history = 1;

        timestamps = new Timestamp[history];
        curTimestamp = 0;
    }

    public synchronized Timestamp startTimestamp()
    {
        Timestamp ts = new Timestamp(redThreshold, yellowThreshold);
        timestamps[curTimestamp] = ts;
        // Once the ring is full this overwrites the oldest record; a job holding an evicted record
        // can still stop it, but that record is no longer reported.
        curTimestamp = (curTimestamp + 1) % history;
        ts.start();
        return ts;
    }

    private int tsIndexMinusOne(int tsIndex)
    {
        // Adding history before the modulo keeps the index non-negative; e.g. with history 10,
        // slot 0 steps back to 9.
        return (tsIndex - 1 + history) % history;
    }

    @Override
    public synchronized AspireObject writeStatus(AspireObject status) throws AspireException
    {
        status.push("timestamps");
        writeBasicInfoToXml(status);
        status.setAttribute("redThreshold", String.valueOf(redThreshold));
        status.setAttribute("yellowThreshold", String.valueOf(yellowThreshold));

        int startIndex = tsIndexMinusOne(curTimestamp);
        // The flag lets the loop run although i starts at its end value; e.g. history 3 with
        // curTimestamp 1 visits slots 0, 2 and 1, skipping empty ones.
        boolean first = true;

        // Walk backwards from the newest timestamp through the whole ring
        for (int i = startIndex; i != startIndex || first; i = tsIndexMinusOne(i))
        {
            first = false;
            Timestamp ts = timestamps[i];
            if (ts != null)
                ts.writeStatus(status);
        }

        status.pop();
        return status;
    }

    @Override
    public synchronized void clear()
    {
        for(int i=0; i< history; ++i)
        {
            timestamps[i] = null;
        }
        // Jobs still running keep their records and can still stop them, but those records are no
        // longer shown or used for health.
        curTimestamp = 0;
    }

    @Override
    public synchronized int getHealth()
    {
        int health = HealthCheckManager.HEALTH_GREEN;

        // Only the newest record counts, so an earlier failure stops affecting health as soon as
        // another job starts.
        int tsIndex = tsIndexMinusOne(curTimestamp);

        Timestamp ts = timestamps[tsIndex];
        if (ts != null)
        {
            // The record already applies the same thresholds; these checks repeat them on its
            // duration, with yellow here needing a strictly longer duration.
            health |= ts.getHealth();

            long duration = ts.getDuration();

            if ( redThreshold > 0 && duration >= redThreshold)
                health |= HealthCheckManager.HEALTH_RED;

            if ( yellowThreshold > 0 && duration > yellowThreshold)
                health |= HealthCheckManager.HEALTH_YELLOW;
        }

        return health;
    }

    @Override
    public synchronized void jobFailed(Job job, AspireException e)
    {
        // Jobs that carry no record are ignored.
        Timestamp timestamp = (Timestamp)job.getVariable("HC-Timestamp");

        if (timestamp != null)
        {
            timestamp.stop();
            timestamp.setSuccess(false);
            if (e != null)
                timestamp.setErrorMsg(e.getDescription());
            else
                timestamp.setErrorMsg("No error description provided");
        }
    }

    @Override
    public synchronized void jobSuccessful(Job job)
    {
        Timestamp timestamp = (Timestamp)job.getVariable("HC-Timestamp");
        if (timestamp != null)
        {
            timestamp.stop();
            timestamp.setSuccess(true);
        }
    }

    @Override
    public void startJob(Job job)
    {
        // startTimestamp is synchronized even though this hook is not, so the ring update still
        // happens under the lock.
        job.putVariable("HC-Timestamp", startTimestamp());
    }


}
