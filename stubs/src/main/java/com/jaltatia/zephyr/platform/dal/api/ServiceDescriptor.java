package com.jaltatia.zephyr.platform.dal.api;

/**
 * Stand-in for the platform's service descriptor: the running service's name and version.
 */
public class ServiceDescriptor
{
    private final String name;
    private final String version;

    public ServiceDescriptor(final String name, final String version)
    {
        this.name = name;
        this.version = version;
    }

    public String getName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }
}
