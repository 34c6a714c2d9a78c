package com.jaltatia.zephyr.platform.dal.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Stand-in for the platform's service lookup: the running service's descriptor is read from the
 * settings file service.properties (name, version) that the service ships on its class path.
 */
public final class ServiceUtil
{
    private static final String SETTINGS = "service.properties";

    private static ServiceDescriptor descriptor;

    private ServiceUtil() { }

    /**
     * Read once; the receiver asks again for every response it sends.
     */
    public static synchronized ServiceDescriptor getServiceDescriptor()
    {
        if (descriptor == null)
        {
            descriptor = readServiceDescriptor();
        }
        return descriptor;
    }

    private static ServiceDescriptor readServiceDescriptor()
    {
        final Properties settings = new Properties();
        try (InputStream in = ServiceUtil.class.getClassLoader().getResourceAsStream(SETTINGS))
        {
            if (in == null)
            {
                throw new IllegalStateException(SETTINGS + " is not on the class path");
            }
            settings.load(in);
        }
        catch (final IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return new ServiceDescriptor(settings.getProperty("name"), settings.getProperty("version"));
    }
}
