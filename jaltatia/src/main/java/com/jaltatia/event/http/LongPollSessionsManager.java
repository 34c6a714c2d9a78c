package com.jaltatia.event.http;

import com.jaltatia.collaboration.util.logger.Logger;
import com.jaltatia.event.delivery.LoggerWrapper;
import com.jaltatia.event.delivery.SessionKey;
import com.jaltatia.event.delivery.SessionStatistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.AsyncContext;

/**
 * <p> Manages user sessions. It creates sessions and is responsible for deleting expired sessions. </p>
 */
public final class LongPollSessionsManager
{
    private static final LoggerWrapper LOG = new LoggerWrapper(Logger.getLogger(LongPollSessionsManager.class));

    private static final LongPollSessionsManager INSTANCE = new LongPollSessionsManager();

    private final Map<String, Session> sessions = new HashMap<>();

    private final Lock lock = new ReentrantLock();

    private final SessionTimeoutListener longPollSessionListener = new SessionManagerSessionListener();

    /**
     * Private constructor
     */
    private LongPollSessionsManager()
    {
    }

    /**
     * Return the single instance of the SessionManager.
     * @return the single instance of {@link LongPollSessionsManager}
     */
    public static LongPollSessionsManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Assigns a client async request to its session, creating the session if needed.
     * @param asyncContext the {@link AsyncContext}
     * @param parameters the {@link RestPathParameters}
     */
    public void addAsyncContext(final AsyncContext asyncContext, final RestPathParameters parameters)
    {
        final SessionKey sessionKey = new SessionKey(parameters.getUserId(), parameters.getClientId());
        final Session session = getSession(sessionKey);
        asyncContext.setTimeout(30 * 1000);
        session.assignAsyncContext(asyncContext);
        ((LongPollSession)session).setAcceptHeaders(parameters.getAcceptHeaders());
    }

    /**
     * Terminates a user session, the session is destroyed.
     * @param parameters the {@link RestPathParameters}
     */
    public void removeSession(final RestPathParameters parameters)
    {
        final SessionKey sessionKey = new SessionKey(parameters.getUserId(), parameters.getClientId());
        lock.lock();
        try
        {
            final Session session = sessions.get(sessionKey.getId());
            if (session != null)
            {
                session.destroy();
                sessions.remove(sessionKey.getId());
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Returns the statistics of the long poll sessions.
     * @return The collection of {@link SessionStatistics}
     */
    public List<SessionStatistics> getStats()
    {
        List<SessionStatistics> stats = new ArrayList<>();
        lock.lock();
        try
        {
            for (Map.Entry<String, Session> entry : sessions.entrySet())
            {
                stats.add(entry.getValue().getStats());
            }
        }
        finally
        {
            lock.unlock();
        }
        return stats;
    }

    /**
     * Return a {@link Session} if it exists, create and return a new {@link Session} if not.
     * @param sessionKey the key of the session
     * @return a {@link Session}
     */
    private Session getSession(final SessionKey sessionKey)
    {
        final String methodName = "getSession() ";
        LOG.finest(methodName, sessionKey);
        lock.lock();
        try
        {
            Session session = sessions.get(sessionKey.getId());
            if (session == null)
            {
                LOG.fine(methodName, "session does not exist, create new session");
                session = new LongPollSession(sessionKey, longPollSessionListener);
                sessions.put(sessionKey.getId(), session);
            }
            LOG.fine(methodName, session);
            return session;
        }
        finally
        {
            lock.unlock();
        }
    }

    public void reset()
    {
        lock.lock();
        try
        {
            for (final Session session : sessions.values())
            {
                session.destroy();
            }
            sessions.clear();
        }
        finally
        {
            lock.unlock();
        }
    }

    private class SessionManagerSessionListener implements SessionTimeoutListener
    {
        @Override
        public void onTimeout(String sessionId)
        {
            lock.lock();
            try
            {
                if (!Thread.currentThread().isInterrupted())
                {
                    Session session = sessions.get(sessionId);
                    if (session != null)
                    {
                        session.destroy();
                        sessions.remove(sessionId);
                    }
                }
                else
                {
                    LOG.error("Attempting to timeout session: " + sessionId + " however the thread was interrupted so it could not be destroyed.");
                }
            }
            finally
            {
                lock.unlock();
            }
        }
    }
}
