/*
 * Runs session-expiry callbacks on one shared scheduled executor with ten threads, and each
 * callback fires a fixed 30 seconds after it is scheduled. Callers keep the returned future so
 * that a new request can cancel the pending expiry. The thread factory's name format has no
 * counter, so every pool thread gets the same name, the class name.
 */
package com.jaltatia.event.http;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool for scheduling session timeout.  This thread pool is used to execute tasks that will cleanup an expired Session.
 *
 */
public class SessionTimeoutThreadPool
{

    private final ScheduledThreadPoolExecutor responseToRequestTimeoutExecutor;

    private static final SessionTimeoutThreadPool INSTANCE = new SessionTimeoutThreadPool();
    private static final int SESSION_TIMEOUT_IN_SECONDS = 30;

    private SessionTimeoutThreadPool()
    {
        final ThreadFactory factory = new ThreadFactoryBuilder().setNameFormat(getClass().getName()).build();
        responseToRequestTimeoutExecutor = new ScheduledThreadPoolExecutor(10, factory);
        // Cancelled tasks are removed from the work queue at once, so timers that are re-armed on
        // every response do not pile up until their delay runs out.
        responseToRequestTimeoutExecutor.setRemoveOnCancelPolicy(true);
    }

    public static SessionTimeoutThreadPool getInstance()
    {
        return INSTANCE;
    }

    /**
     * Schedules the timeout of the given session.
     */
    public ScheduledFuture<?> scheduleTimeout(final SessionTimeoutListener sessionTimeoutListener, final String sessionId)
    {
         // The delay is fixed, and the listener runs on a pool thread, not on the caller's thread.
         return responseToRequestTimeoutExecutor.schedule(new SessionTimeout(sessionTimeoutListener, sessionId), SESSION_TIMEOUT_IN_SECONDS,
             TimeUnit.SECONDS);
    }

    public void shutdown()
    {
        // Interrupts running callbacks, and pending ones never run; a listener can check its
        // thread's interrupt flag to tell when this has happened.
        responseToRequestTimeoutExecutor.shutdownNow();
    }

    /**
     * Runnable that only forwards the stored session id to the listener.
     */
    private static class SessionTimeout implements Runnable
    {
        final SessionTimeoutListener listener;
        final String sessionId;

        public SessionTimeout(final SessionTimeoutListener listener, final String sessionId)
        {
            this.listener = listener;
            this.sessionId = sessionId;
        }

        @Override
        public void run()
        {
            listener.onTimeout(sessionId);
        }
    }
}
