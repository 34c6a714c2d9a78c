/*
 * Keeps six long counters of token requests in one shared object; callers get it from
 * getInstance() and then either bump a counter or read it. Every increment, getter and toString()
 * is synchronized on that object, so they all share one lock.
 */
package com.jaltatia.event.delivery;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * One process-wide set of token request counters, created when the class loads. The counters only
 * grow; there is no reset.
 */
public final class TokenStatistics
{
    private long numAddTokenRequests;
    private long numAddTokenIgnoredRequests;
    private long numDeleteTokenRequests;
    private long numInvalidDeleteTokenRequests;
    private long numUpdateTokenRequests;
    private long numInvalidUpdateTokenRequests;

    /**
     * Set once when the class loads, and nothing in this class assigns it again, so every
     * getInstance() call returns the same object.
     */
    private static TokenStatistics INSTANCE = new TokenStatistics();

    /**
     * Private, so outside code can reach the counters only through getInstance().
     */
    private TokenStatistics() { }

    public static TokenStatistics getInstance()
    {
        return INSTANCE;
    }

    /**
     * ++ is a read-modify-write, so the lock matters: two threads incrementing a count of 3 at the
     * same time give 5, not 4.
     */
    public synchronized void incrNumAddTokenRequests()
    {
        ++this.numAddTokenRequests;
    }

    public synchronized void incrNumAddTokenIgnoredRequests()
    {
        ++this.numAddTokenIgnoredRequests;
    }

    public synchronized void incrNumDeleteTokenRequests()
    {
        ++this.numDeleteTokenRequests;
    }

    public synchronized void incrNumInvalidDeleteTokenRequests()
    {
        ++this.numInvalidDeleteTokenRequests;
    }

    public synchronized void incrNumUpdateTokenRequests()
    {
        ++this.numUpdateTokenRequests;
    }

    public synchronized void incrNumInvalidUpdateTokenRequests()
    {
        ++this.numInvalidUpdateTokenRequests;
    }

    /**
     * Reading under the same lock means the value includes every increment that finished before
     * the call.
     */
    public synchronized long getNumAddTokenRequests()
    {
        return this.numAddTokenRequests;
    }

    public synchronized long getNumAddTokenIgnoredRequests()
    {
        return this.numAddTokenIgnoredRequests;
    }

    public synchronized long getNumDeleteTokenRequests()
    {
        return this.numDeleteTokenRequests;
    }

    public synchronized long getNumInvalidDeleteTokenRequests()
    {
        return this.numInvalidDeleteTokenRequests;
    }

    public synchronized long getNumUpdateTokenRequests()
    {
        return this.numUpdateTokenRequests;
    }

    public synchronized long getNumInvalidUpdateTokenRequests()
    {
        return this.numInvalidUpdateTokenRequests;
    }

    /**
     * Reflection-based. Static fields such as INSTANCE are left out by default, so only the
     * counters appear.
     */
    @Override
    public synchronized String toString()
    {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
