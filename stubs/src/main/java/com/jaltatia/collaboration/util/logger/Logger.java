package com.jaltatia.collaboration.util.logger;

import java.util.logging.Level;

/**
 * Stand-in for the platform's logger: hands every call on to java.util.logging, under the name of
 * the class that asked for the logger.
 */
public final class Logger
{
    private final java.util.logging.Logger log;

    private Logger(final java.util.logging.Logger log)
    {
        this.log = log;
    }

    public static Logger getLogger(final Class<?> type)
    {
        return new Logger(java.util.logging.Logger.getLogger(type.getName()));
    }

    public void finest(final String message)
    {
        log(Level.FINEST, message, null);
    }

    public void finer(final String message)
    {
        log(Level.FINER, message, null);
    }

    public void fine(final String message)
    {
        log(Level.FINE, message, null);
    }

    public void info(final String message)
    {
        log(Level.INFO, message, null);
    }

    public void warn(final String message)
    {
        log(Level.WARNING, message, null);
    }

    public void error(final String message)
    {
        log(Level.SEVERE, message, null);
    }

    public void error(final String message, final Throwable t)
    {
        log(Level.SEVERE, message, t);
    }

    /**
     * The logger's name stands as the source, not this class.
     */
    private void log(final Level level, final String message, final Throwable t)
    {
        log.logp(level, log.getName(), null, message, t);
    }

    public boolean isFinestEnabled()
    {
        return log.isLoggable(Level.FINEST);
    }

    public boolean isFinerEnabled()
    {
        return log.isLoggable(Level.FINER);
    }

    public boolean isFineEnabled()
    {
        return log.isLoggable(Level.FINE);
    }
}
