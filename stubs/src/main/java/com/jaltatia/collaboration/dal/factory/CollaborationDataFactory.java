package com.jaltatia.collaboration.dal.factory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the platform's collaboration data factory: keeps the instances registered with it.
 */
public final class CollaborationDataFactory
{
    private static final List<Object> REGISTERED = new CopyOnWriteArrayList<>();

    private CollaborationDataFactory() { }

    public static void register(final Object instance)
    {
        REGISTERED.add(instance);
    }
}
