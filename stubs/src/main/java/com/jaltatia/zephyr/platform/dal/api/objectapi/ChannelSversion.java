package com.jaltatia.zephyr.platform.dal.api.objectapi;

import java.io.Serializable;

/**
 * Stand-in for the platform's record of a service with a receiver on a channel: the service's
 * name and version, and the bus member (JVM) that the receiver runs in.
 */
public class ChannelSversion implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String serviceName;
    private final String serviceVersion;
    private final String busMemberId;

    public ChannelSversion(final String serviceName, final String serviceVersion, final String busMemberId)
    {
        this.serviceName = serviceName;
        this.serviceVersion = serviceVersion;
        this.busMemberId = busMemberId;
    }

    public String getBusMemberId()
    {
        return busMemberId;
    }

    @Override
    public String toString()
    {
        return serviceName + '-' + serviceVersion;
    }
}
