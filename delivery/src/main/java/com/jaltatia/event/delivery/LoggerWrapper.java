/*
 * Wraps a Logger so callers can pass message pieces as varargs, which are joined into one string
 * only when needed. The fine, finer and finest methods check the level first, so disabled debug
 * logging skips building the string. Info, warn and error always build the string and log it.
 */
package com.jaltatia.event.delivery;

import com.jaltatia.collaboration.util.logger.Logger;
import com.jaltatia.commons.lang.ArgAssert;

public final class LoggerWrapper
{
    private final Logger log;

    public LoggerWrapper(final Logger log)
    {
        ArgAssert.assertNotNull(log);

        this.log = log;
    }

    public void finest(final Object... args)
    {
        if (isFinestEnabled())
        {
            log.finest(getString(args));
        }
    }

    public void finer(final Object... args)
    {
        if (isFinerEnabled())
        {
            log.finer(getString(args));
        }
    }

    public void fine(final Object... args)
    {
        if (isFineEnabled())
        {
            log.fine(getString(args));
        }
    }

    public boolean isFinestEnabled()
    {
        return log.isFinestEnabled();
    }

    public boolean isFinerEnabled()
    {
        return log.isFinerEnabled();
    }

    public boolean isFineEnabled()
    {
        return log.isFineEnabled();
    }

    public void info(final Object... args)
    {
        log.info(getString(args));
    }

    public void warn(final Object... args)
    {
        log.warn(getString(args));
    }

    public void error(final Object... args)
    {
        log.error(getString(args));
    }

    /**
     * Each argument goes through StringBuilder.append(Object), so null prints as "null" and an
     * exception prints its toString text with no stack trace. No separators are added, so ("a=",
     * 1) gives "a=1".
     */
    private String getString(final Object... args)
    {
        final StringBuilder message = new StringBuilder();
        for (final Object object : args)
        {
            message.append(object);
        }
        return message.toString();
    }
}
