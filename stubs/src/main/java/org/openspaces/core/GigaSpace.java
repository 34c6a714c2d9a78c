package org.openspaces.core;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.openspaces.events.notify.SimpleNotifyEventListenerContainer;

/**
 * Stand-in for the data grid's space: an in-memory space inside this JVM. An entry lives until its
 * lease runs out. A template matches an entry of its own class when each of the template's
 * non-null fields equals the entry's.
 */
public class GigaSpace
{
    private final String name;

    private final List<LeasedEntry> entries = new ArrayList<>();

    private final List<SimpleNotifyEventListenerContainer> containers = new CopyOnWriteArrayList<>();

    public GigaSpace(final String name)
    {
        this.name = name;
    }

    /**
     * Stores the entry for leaseMillis, then hands it to every registered notify container.
     */
    public void write(final Object entry, final long leaseMillis)
    {
        synchronized (entries)
        {
            entries.removeIf(LeasedEntry::isExpired);
            entries.add(new LeasedEntry(entry, System.currentTimeMillis() + leaseMillis));
        }
        for (final SimpleNotifyEventListenerContainer container : containers)
        {
            container.entryWritten(entry);
        }
    }

    /**
     * Returns a live entry that matches the template, or null.
     */
    @SuppressWarnings("unchecked")
    public <T> T read(final T template)
    {
        synchronized (entries)
        {
            entries.removeIf(LeasedEntry::isExpired);
            for (final LeasedEntry leased : entries)
            {
                if (matches(template, leased.entry))
                {
                    return (T) leased.entry;
                }
            }
        }
        return null;
    }

    /**
     * Removes every entry that matches the template.
     */
    public void clear(final Object template)
    {
        synchronized (entries)
        {
            entries.removeIf(leased -> matches(template, leased.entry));
        }
    }

    public void register(final SimpleNotifyEventListenerContainer container)
    {
        containers.add(container);
    }

    public void unregister(final SimpleNotifyEventListenerContainer container)
    {
        containers.remove(container);
    }

    public static boolean matches(final Object template, final Object entry)
    {
        if (template.getClass() != entry.getClass())
        {
            return false;
        }
        try
        {
            for (final Field field : template.getClass().getDeclaredFields())
            {
                field.setAccessible(true);
                final Object value = field.get(template);
                if (value != null && !value.equals(field.get(entry)))
                {
                    return false;
                }
            }
            return true;
        }
        catch (final IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString()
    {
        return name;
    }

    private static final class LeasedEntry
    {
        private final Object entry;
        private final long expiresAt;

        LeasedEntry(final Object entry, final long expiresAt)
        {
            this.entry = entry;
            this.expiresAt = expiresAt;
        }

        boolean isExpired()
        {
            return System.currentTimeMillis() >= expiresAt;
        }
    }
}
