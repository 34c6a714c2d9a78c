package org.openspaces.events.notify;

import org.openspaces.core.GigaSpace;
import org.openspaces.events.SpaceDataEventListener;

/**
 * Stand-in for the data grid's notify container: from its creation until destroy(), calls its
 * listener for each entry written to the space that matches its template.
 */
public class SimpleNotifyEventListenerContainer
{
    private final GigaSpace gigaSpace;
    private final Object template;
    private final SpaceDataEventListener<Object> listener;

    @SuppressWarnings("unchecked")
    public <T> SimpleNotifyEventListenerContainer(final GigaSpace gigaSpace, final T template,
                                                  final SpaceDataEventListener<T> listener)
    {
        this.gigaSpace = gigaSpace;
        this.template = template;
        this.listener = (SpaceDataEventListener<Object>) listener;
        gigaSpace.register(this);
    }

    public void entryWritten(final Object entry)
    {
        if (GigaSpace.matches(template, entry))
        {
            listener.onEvent(entry, gigaSpace, null, null);
        }
    }

    public void destroy()
    {
        gigaSpace.unregister(this);
    }
}
