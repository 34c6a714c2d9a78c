/*
 * Servlet context listener that wires the event-delivery service into the collaboration platform
 * when its own web app starts, and tears down its long-poll sessions when it stops. Both callbacks
 * compare the context name with name-version from the service descriptor and ignore any other app
 * in the container. Startup registers with the data factory, attaches an
 * EventDeliveryMessageReceiver to the event-delivery channel and creates the platform space.
 * Shutdown resets the session manager and then stops the timeout thread pool. Exceptions in either
 * callback are logged, not thrown.
 */
package com.jaltatia.zephyr.services.event;

import com.jaltatia.collaboration.bus.factory.CollaborationBusFactory;
import com.jaltatia.collaboration.dal.factory.CollaborationDataFactory;
import com.jaltatia.collaboration.datagrid.api.util.DCMUtil;
import com.jaltatia.collaboration.util.logger.Logger;
import com.jaltatia.event.http.EventDeliveryMessageReceiver;
import com.jaltatia.event.http.LongPollSessionsManager;
import com.jaltatia.event.http.SessionTimeoutThreadPool;
import com.jaltatia.zephyr.platform.dal.api.ServiceDescriptor;
import com.jaltatia.zephyr.platform.dal.api.ServiceUtil;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * EventDelivery bootstrap.
 */

public final class EventDeliveryBootStrap implements ServletContextListener
{

    private static final Logger LOG = Logger.getLogger(EventDeliveryBootStrap.class);

    private final ServiceDescriptor serviceDescriptor = ServiceUtil.getServiceDescriptor();

    /**
     * Computed when the listener is constructed. For example, name "svc" and version "2" give
     * "svc-2", which must equal the servlet context name for either callback to act.
     */
    private final String appName = serviceDescriptor.getName() + '-' + serviceDescriptor.getVersion();

    @Override
    public void contextInitialized (ServletContextEvent contextEvent)
    {
        try
        {
            // Make sure we react only on initialization of the Event Delivery application
            // and not all web apps in the server

            String contextName = contextEvent.getServletContext().getServletContextName();

            // A context without a name makes equals throw here, which ends in the catch block
            // below.
            if (!contextName.equals(appName))
            {
                LOG.info("contextInitialized(): Not Event Delivery app, ignore");
                return;
            }

            // Register this instance with the collaboration data factory
            CollaborationDataFactory.register(this);
            // A failure in any of these steps skips the steps after it. The catch only logs, so
            // the app keeps starting with partial wiring.
            CollaborationBusFactory.getCollaborationBusMessageHandlerInstance(serviceDescriptor.getName(),
                    serviceDescriptor.getVersion()).registerMessageReceiver("eventdeliverychannel",
                    new EventDeliveryMessageReceiver());

            // Create the platform space during startup
            DCMUtil.getInstance().getPlatformSpace();

        }
        catch (Exception e)
        {
            LOG.error("contextInitialized() error while initializing", e);
        }
        // Reached after success or after a caught error, but not after the early return for
        // another app.
        LOG.info("contextInitialized() done");
    }

    @Override
    public void contextDestroyed (ServletContextEvent contextEvent)
    {
        // reset sessions and stop timeout thread pool
        try
        {
            String contextName = contextEvent.getServletContext().getServletContextName();

            if (!contextName.equals(appName))
            {
                LOG.info("contextDestroyed(): Not Event Delivery app, ignore");
                return;
            }
            // Sessions are reset before the timeout pool is shut down, so a failure in reset also
            // skips the shutdown.
            LongPollSessionsManager.getInstance().reset();
            SessionTimeoutThreadPool.getInstance().shutdown();
        }
        catch (Exception e)
        {
            LOG.error("contextDestroyed() error while stop", e);
        }
        LOG.info("contextDestroyed() done");
    }

}
