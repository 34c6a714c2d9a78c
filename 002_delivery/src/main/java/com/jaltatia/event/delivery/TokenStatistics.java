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

    private static TokenStatistics INSTANCE = new TokenStatistics();

    private TokenStatistics() { }

    public static TokenStatistics getInstance()
    {
        return INSTANCE;
    }

    public void incrNumAddTokenRequests()
    {
        ++this.numAddTokenRequests;
    }

    public void incrNumAddTokenIgnoredRequests()
    {
        ++this.numAddTokenIgnoredRequests;
    }

    public void incrNumDeleteTokenRequests()
    {
        ++this.numDeleteTokenRequests;
    }

    public void incrNumInvalidDeleteTokenRequests()
    {
        ++this.numInvalidDeleteTokenRequests;
    }

    public void incrNumUpdateTokenRequests()
    {
        ++this.numUpdateTokenRequests;
    }

    public void incrNumInvalidUpdateTokenRequests()
    {
        ++this.numInvalidUpdateTokenRequests;
    }

    public long getNumAddTokenRequests()
    {
        return this.numAddTokenRequests;
    }

    public long getNumAddTokenIgnoredRequests()
    {
        return this.numAddTokenIgnoredRequests;
    }

    public long getNumDeleteTokenRequests()
    {
        return this.numDeleteTokenRequests;
    }

    public long getNumInvalidDeleteTokenRequests()
    {
        return this.numInvalidDeleteTokenRequests;
    }

    public long getNumUpdateTokenRequests()
    {
        return this.numUpdateTokenRequests;
    }

    public long getNumInvalidUpdateTokenRequests()
    {
        return this.numInvalidUpdateTokenRequests;
    }

    /**
     * Reflection-based. Static fields such as INSTANCE are left out by default, so only the
     * counters appear.
     */
    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
