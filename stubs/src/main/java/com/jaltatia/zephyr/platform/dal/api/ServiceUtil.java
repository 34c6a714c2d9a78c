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

    private ServiceUtil() { }

    public static ServiceDescriptor getServiceDescriptor()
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
