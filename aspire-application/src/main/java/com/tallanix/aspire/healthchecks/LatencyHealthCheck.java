/*
 * Measures how long jobs take from startJob to jobSuccessful and grades health from a moving
 * average over the latest jobsToAverage completions. startJob stamps the job with its start time;
 * jobSuccessful computes the latency, adds it to the count and sum of the current time bucket in a
 * ring of history buckets, replaces one slot of the moving-average ring, and updates the sticky
 * health and the peak average. getHealth and writeStatus read the running sum, and writeStatus
 * also lists every bucket newest first. Failed jobs are not measured at all.
 */
package com.tallanix.aspire.healthchecks;

import com.tallanix.aspire.framework.utilities.DateTimeUtilities;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.Job;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.w3c.dom.Element;

public class LatencyHealthCheck extends HealthCheckImpl
{
    /**
     * Both default to -1, which leaves that level off until configured; they are compared with the
     * moving average, in the same millisecond units as the latencies.
     */
    long redThreshold = -1;
    long yellowThreshold = -1;

    /**
     * Ring of the latest latencies; jobLatenciesSum is kept equal to their total by adding the
     * difference whenever a slot is replaced, so the average never needs a scan.
     */
    AtomicLong[] jobLatencies;
    AtomicLong jobLatenciesSum = new AtomicLong(0);
    int jobsToAverage = 20;
    AtomicLong movingAverageIndex = new AtomicLong(0);

    /**
     * One bucket per period of length interval, history buckets in all, indexed by computePeriod
     * and guarded by the instance lock.
     */
    long[] historyCount;
    long[] historySum;

    int interval = DateTimeUtilities.MINUTES(15);
    int history = 24 * 4;
    int curPeriod = 0;
    long curPeriodMillis = 0;

    /**
     * stickyHealth keeps every level reached by any new average since the last clear(); it only
     * affects getHealth when isSticky is set.
     */
    boolean isSticky = false;
    int stickyHealth = HealthCheckManager.HEALTH_GREEN;

    long peakAverageLatency = 0;
    long peakWhen = 0;

    protected LatencyHealthCheck(String name, String componentName, Element config)
                 throws AspireException
    {
        super(name, componentName);

        try {
            redThreshold = parseAttributeLong(config, "redThreshold", redThreshold);
            yellowThreshold = parseAttributeLong(config, "yellowThreshold", yellowThreshold);

            jobsToAverage = parseAttributeInt(config, "jobsToAverage", jobsToAverage);
            // Zero would make the average divide by zero and a negative value cannot size the
            // ring, so both are rejected; the catch below wraps this exception again.
            if (jobsToAverage < 1) {
                throw new AspireException("LatencyHealthCheck.config-error",
                        "Error parsing configuration, attribute @jobsToAverage can not be zero or negative. " +
                                "Value = %d. Component = %s.",
                        jobsToAverage, componentName);
            }
            jobLatencies = new AtomicLong[jobsToAverage];
            for(int i=0; i<jobsToAverage; ++i)
                jobLatencies[i] = new AtomicLong(0);

            interval = parseAttributeInt(config, "interval", interval);
            history = parseAttributeInt(config, "history", history);
            isSticky = parseAttributeBoolean(config, "isSticky", isSticky);
            historyCount = new long[history];
            historySum = new long[history];
        } catch (Exception e) {
            throw new AspireException("ErrorCountHealthCheck.config-error", e,
                                       "Error parsing configuration for an Error Count Health Check. Component = %s.", componentName);
        }

        // Starting the current period at construction means the first moveToPeriod call changes
        // nothing unless a period boundary has passed.
        curPeriodMillis = System.currentTimeMillis();
        curPeriod = computePeriod(curPeriodMillis);
    }

    @Override
    public void clear()
    {
        // Each slot is zeroed and its old value subtracted from the sum, keeping the sum equal to
        // the slots even while jobs finish concurrently.
        for(int i=0; i<jobsToAverage; ++i)
        {
            long latency = jobLatencies[i].getAndSet(0);
            jobLatenciesSum.addAndGet(-latency);
        }

        for(int i=0; i<history; ++i)
        {
            synchronized(this)
            {
                historyCount[i] = 0;
                historySum[i] = 0;
            }
        }

        stickyHealth = HealthCheckManager.HEALTH_GREEN;
        peakAverageLatency = 0;
        peakWhen = 0;
    }

    @Override
    public int getHealth()
    {
        // The divisor is always jobsToAverage, even before that many jobs have finished; e.g. with
        // 20 slots a single 400 ms job gives an average of 20.
        long movingAverage = jobLatenciesSum.get() / jobsToAverage;

        int health = HealthCheckManager.HEALTH_GREEN;

        // Levels are combined with bitwise OR, so a sticky level stays set after the current
        // average drops below its threshold.
        if(isSticky)
            health |= stickyHealth;

        if (redThreshold >= 0 && movingAverage >= redThreshold)
            health |= HealthCheckManager.HEALTH_RED;
        if (yellowThreshold >= 0 && movingAverage >= yellowThreshold)
            health |= HealthCheckManager.HEALTH_YELLOW;
        return health;
    }

    @Override
    public AspireObject writeStatus(AspireObject xml) throws AspireException
    {
        xml.push("latency");
        writeBasicInfoToXml(xml);
        xml.setAttribute("redThreshold", String.valueOf(redThreshold));
        xml.setAttribute("yellowThreshold", String.valueOf(yellowThreshold));
        xml.setAttribute("jobsToAverage", String.valueOf(jobsToAverage));
        xml.setAttribute("interval", String.valueOf(interval));
        xml.setAttribute("history", String.valueOf(history));
        xml.setAttribute("isSticky", String.valueOf(isSticky));
        long movingAverage = jobLatenciesSum.get() / jobsToAverage;
        xml.setAttribute("average", String.valueOf(movingAverage));
        xml.setAttribute("peakAverage", String.valueOf(peakAverageLatency));
        if(peakWhen!=0)
        {
            xml.setAttribute("peakWhen", getSimpleDateFormat().format(new Date(peakWhen)));
        }

        int historyIndex;
        long historyMillis;
        synchronized(this)
        {
            historyIndex = curPeriod;
            historyMillis = curPeriodMillis;
        }
        // Walks backwards from the current bucket; each label is the period start, found by
        // rounding the period's millis down to a multiple of interval and then stepping back one
        // interval per bucket.
        for(int i=0; i<history; ++i)
        {
            AspireObject ao = xml.add("val");
            ao.setAttribute("time", getSimpleDateFormat().format(new Date((historyMillis / interval) * interval)));
            ao.setAttribute("count", String.valueOf(historyCount[historyIndex]));
            ao.setAttribute("sum", String.valueOf(historySum[historyIndex]));
            synchronized(this)
            {
                ao.setAttribute("avg", String.valueOf(historyCount[historyIndex] == 0 ? 0 : (historySum[historyIndex] / historyCount[historyIndex])));
            }
            historyIndex = (historyIndex - 1 + history) % history;
            historyMillis -= interval;
        }

        xml.pop();

        return xml;
    }

    int computePeriod(long currentMillis)
    {
        // E.g. with interval 1000 and history 4, time 5500 gives 5 % 4 = 1; times one full cycle
        // apart share a bucket.
        return (int)((currentMillis / interval) % history);
    }

    int moveToPeriod(long currentMillis)
    {
        int originalPeriod = computePeriod(currentMillis);
        // Quick check without the lock; inside it, the clock is read and compared again so only
        // one thread advances curPeriod when several cross the same boundary.
        if(originalPeriod != curPeriod)
        {
            synchronized(this)
            {
                long newPeriodMillis = System.currentTimeMillis();
                int newPeriod = computePeriod(newPeriodMillis);
                if(newPeriod != curPeriod)
                {
                    curPeriodMillis = newPeriodMillis;
                    // Advance to the new period, resetting every period passed over
                    while(curPeriod != newPeriod)
                    {
                        curPeriod = (curPeriod +1) % history;
                        historyCount[curPeriod] = 0;
                        historySum[curPeriod] = 0;
                    }
                }
            }
        }

        // Returns the bucket of the caller's own timestamp rather than curPeriod, so the latency
        // lands in the period in which the job finished.
        return originalPeriod;
    }

    @Override
    public void jobFailed(Job job, AspireException e)
    {
    }

    @Override
    public void jobSuccessful(Job job)
    {
        long now = System.currentTimeMillis();
        int thisPeriod = moveToPeriod(now);

        long startTime;
        try
        {
            // If no start time was stored, the null unboxing or the cast throws and the job is
            // skipped; the period has already been advanced by then.
            startTime = (Long) job.getVariable("LAT-START");
        }
        catch (Exception e) 
        {
            return;
        }
        long latency = now - startTime;

        synchronized(this)
        {
            ++historyCount[thisPeriod];
            historySum[thisPeriod] += latency;
        }

        // incrementAndGet starts at 1, so the first latency goes to slot 1 and the ring wraps
        // through slot 0; e.g. with 20 slots the 20th job lands in slot 0.
        int latencyIndex = (int)(movingAverageIndex.incrementAndGet() % jobsToAverage);
        long oldLatency = jobLatencies[latencyIndex].getAndSet(latency);
        long newSum = jobLatenciesSum.addAndGet(latency - oldLatency);
        long newAverage = newSum / jobsToAverage;

        // Each job adds only the higher level it reaches, but levels set by earlier jobs remain in
        // stickyHealth.
        if(redThreshold >= 0 && newAverage >= redThreshold)
            stickyHealth |= HealthCheckManager.HEALTH_RED;
        else if(yellowThreshold >= 0 && newAverage >= yellowThreshold)
            stickyHealth |= HealthCheckManager.HEALTH_YELLOW;

        if(newAverage > peakAverageLatency)
        {
            peakAverageLatency = newAverage;
            peakWhen = System.currentTimeMillis();
        }
    }

    @Override
    public void startJob(Job job)
    {
        // Stored as a boxed Long under the job variable that jobSuccessful reads back.
        job.putVariable("LAT-START", System.currentTimeMillis());
    }
}
