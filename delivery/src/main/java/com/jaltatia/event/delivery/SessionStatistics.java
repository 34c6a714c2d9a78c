/*
 * Per-session counters for one user and client. They track events received from Gs, events sent
 * from the queue or from Gs, dropped events, timeouts and terminates sent, and requests received.
 * They also hold the current queue length. Counters change only through the incr methods, while
 * numEventsInQueue is overwritten through its setter. The copy constructor gives a snapshot whose
 * values no longer follow the source.
 */
package com.jaltatia.event.delivery;

import com.jaltatia.commons.lang.ArgAssert;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class SessionStatistics
{
    /**
     * Identifies the session and is never reassigned after construction.
     */
    private final SessionKey sessionKey;
    private long numEventsSentFromQueue;
    private long numEventsSentFromGs;
    private long numEventsDropped;
    private long numTimeoutsSent;
    private long numTerminatesSent;
    private long numRequestsReceived;
    private long numEventsReceivedFromGs;
    /**
     * Starts at 0 and holds whatever value was last set, rather than a running count.
     */
    private long numEventsInQueue;

    public SessionStatistics(final SessionKey sKey)
    {
        ArgAssert.assertNotNull(sKey);
        this.sessionKey = sKey;
    }

    // Copy constructor
    public SessionStatistics(final SessionStatistics statistics)
    {
        ArgAssert.assertNotNull(statistics);

        // The session key reference is shared with the source rather than copied; getSessionKey
        // still hands out fresh instances.
        this.sessionKey = statistics.sessionKey;
        this.numEventsReceivedFromGs = statistics.numEventsReceivedFromGs;
        this.numEventsSentFromQueue = statistics.numEventsSentFromQueue;
        this.numEventsSentFromGs = statistics.numEventsSentFromGs;
        this.numEventsDropped = statistics.numEventsDropped;
        this.numTimeoutsSent = statistics.numTimeoutsSent;
        this.numTerminatesSent = statistics.numTerminatesSent;
        this.numRequestsReceived = statistics.numRequestsReceived;
        this.numEventsReceivedFromGs = statistics.numEventsReceivedFromGs;
        this.numEventsInQueue = statistics.numEventsInQueue;
    }

    public void incrNumEventsSentFromQueue()
    {
        ++this.numEventsSentFromQueue;
    }

    public void incrNumEventsSentFromGs()
    {
        ++this.numEventsSentFromGs;
    }

    public void incrNumTimeoutsSent()
    {
        ++this.numTimeoutsSent;
    }

    public void incrNumTerminatesSent()
    {
        ++this.numTerminatesSent;
    }

    public void incrNumRequestsReceived()
    {
        ++this.numRequestsReceived;
    }

    public void incrNumEventsReceivedFromGs()
    {
        ++this.numEventsReceivedFromGs;
    }

    public void incrNumEventsDropped()
    {
        ++this.numEventsDropped;
    }

    public SessionKey getSessionKey()
    {
        // Builds a new SessionKey from the stored user and client ids, so callers never receive
        // the stored instance itself.
        return new SessionKey(this.sessionKey.getUserId(), this.sessionKey.getClientId());
    }

    public long getNumEventsSentFromQueue()
    {
        return this.numEventsSentFromQueue;
    }

    public long getNumEventsSentFromGs()
    {
        return this.numEventsSentFromGs;
    }

    public long getNumEventsDropped()
    {
        return this.numEventsDropped;
    }

    public long getNumTimeoutsSent()
    {
        return this.numTimeoutsSent;
    }

    public long getNumTerminatesSent()
    {
        return this.numTerminatesSent;
    }

    public long getNumRequestsReceived()
    {
        return this.numRequestsReceived;
    }

    public long getNumEventsReceivedFromGs()
    {
        return this.numEventsReceivedFromGs;
    }

    public long getNumEventsInQueue()
    {
        return this.numEventsInQueue;
    }

    public void setNumEventsInQueue(final long numEventsInQueue)
    {
        // Replaces the previous value instead of adding to it: setting 3 and then 5 leaves 5.
        this.numEventsInQueue = numEventsInQueue;
    }

    @Override
    public String toString()
    {
        // Reflection lists every field, including sessionKey through its own toString.
        // SIMPLE_STYLE prints them as comma-separated values with no field names or class name.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
