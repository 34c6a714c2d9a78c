package com.jaltatia.zephyr.services.event.delivery.datagrid;

import com.jaltatia.collaboration.datagrid.api.util.DCMUtil;
import com.jaltatia.zephyr.services.event.delivery.space.EventEntry;
import com.jaltatia.zephyr.services.event.delivery.space.SecureTokenEntry;

import org.openspaces.core.GigaSpace;
import org.openspaces.events.SpaceDataEventListener;
import org.openspaces.events.notify.SimpleNotifyEventListenerContainer;

/**
 * The web app's single access to the data grid, over the platform space.
 */
public final class EventDeliveryDataGrid
{
    private static final EventDeliveryDataGrid INSTANCE = new EventDeliveryDataGrid();

    private EventDeliveryDataGrid() { }

    public static EventDeliveryDataGrid getInstance()
    {
        return INSTANCE;
    }

    /**
     * The platform space is deployed by the bootstrap at context start.
     */
    public boolean isSpaceDeployed()
    {
        return DCMUtil.getInstance().isPlatformSpaceDeployed();
    }

    public void write(final Object entry, final long leaseMillis)
    {
        getSpace().write(entry, leaseMillis);
    }

    public boolean isTokenRegistered(final String tokenId)
    {
        return getSpace().read(tokenTemplate(tokenId)) != null;
    }

    /**
     * The token must be registered for this very user and client.
     */
    public boolean isAuthenticated(final String token, final String userId, final String clientId)
    {
        final SecureTokenEntry template = tokenTemplate(token);
        template.setUserId(userId);
        template.setClientId(clientId);
        return getSpace().read(template) != null;
    }

    public void deleteToken(final String tokenId)
    {
        getSpace().clear(tokenTemplate(tokenId));
    }

    /**
     * The listener hears of each event for the template's session written from now until the
     * returned container is destroyed.
     */
    public SimpleNotifyEventListenerContainer registerListener(final EventEntry template,
                                                               final SpaceDataEventListener<EventEntry> listener)
    {
        return new SimpleNotifyEventListenerContainer(getSpace(), template, listener);
    }

    private SecureTokenEntry tokenTemplate(final String tokenId)
    {
        final SecureTokenEntry template = new SecureTokenEntry();
        template.setId(tokenId);
        return template;
    }

    private GigaSpace getSpace()
    {
        return DCMUtil.getInstance().getPlatformSpace();
    }
}
