package com.jaltatia.collaboration.datagrid.api.util;

import org.openspaces.core.GigaSpace;

/**
 * Stand-in for the platform's data grid access: the platform space is an in-memory space of this
 * JVM, created by the first getPlatformSpace().
 */
public final class DCMUtil
{
    private static final DCMUtil INSTANCE = new DCMUtil();

    private GigaSpace platformSpace;

    private DCMUtil() { }

    public static DCMUtil getInstance()
    {
        return INSTANCE;
    }

    public synchronized GigaSpace getPlatformSpace()
    {
        if (platformSpace == null)
        {
            platformSpace = new GigaSpace("CECommonSpace");
        }
        return platformSpace;
    }

    public synchronized boolean isPlatformSpaceDeployed()
    {
        return platformSpace != null;
    }
}
