package com.jaltatia.collaboration.bus.factory;

import com.jaltatia.collaboration.bus.CollaborationBusMessageHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the collaboration bus: one message handler per service in this JVM.
 */
public final class CollaborationBusFactory
{
    private static final Map<String, CollaborationBusMessageHandler> HANDLERS = new ConcurrentHashMap<>();

    private CollaborationBusFactory() { }

    public static CollaborationBusMessageHandler getCollaborationBusMessageHandlerInstance(final String name,
                                                                                          final String version)
    {
        return HANDLERS.computeIfAbsent(name + '-' + version,
                key -> new CollaborationBusMessageHandler(name, version));
    }
}
