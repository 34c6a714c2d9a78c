package com.jaltatia.event.rest;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

/**
 * Represents a RESTful application model. Generally, a RESTful application is a collection of root
 * resource classes. On deployment, the lifecycle of a <tt>javax.ws.rs.core.Application</tt> subclass
 * is no different from resource and provider classes.
 * <p/>
 * All the REST resources must be added to this implementation to register as root resources.
 * <p/>
 */
public final class EventDeliveryRestApplication extends Application
{

    /*
     * (non-Javadoc)
     * @see javax.ws.rs.core.Application#getClasses()
     */
    @Override
    public Set<Class<?>> getClasses ()
    {
        // A new set is built on every call, so changing the returned set never affects later
        // calls.
        Set<Class<?>> classes = new HashSet<Class<?>>();
        addClassesToSet(classes);
        return classes;
    }

    private void addClassesToSet (Set<Class<?>> classes)
    {
        // Every root resource has to be listed here, and SystemRestService is the only one.
        classes.add(SystemRestService.class);
    }

    /*
     * (non-Javadoc)
     * @see javax.ws.rs.core.Application#getSingletons()
     */
    @Override
    public Set<Object> getSingletons ()
    {
        // There are no singleton instances; resources are created from their classes.
        return new HashSet<Object>();
    }
}
