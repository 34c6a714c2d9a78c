package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.collaboration.bus.CollaborationBusMessageHandler;
import com.jaltatia.zephyr.platform.dal.api.objectapi.ChannelSversion;

import java.util.Map;

/**
 * Stand-in for the platform's channel registry: the services that have a receiver on a channel,
 * across the JVMs on the collaboration bus.
 */
public class ChannelDAO
{
    public Map<Long, ChannelSversion> getAllServicesPerChannel(final String channel)
    {
        return CollaborationBusMessageHandler.getServicesPerChannel(channel);
    }
}
