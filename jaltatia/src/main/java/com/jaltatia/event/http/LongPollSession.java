/*
 * Bridges datagrid event notifications for one session key to HTTP long-poll requests. A notify
 * listener registered in the constructor pushes each matching entry into the parked async response
 * if there is one, or into a FIFO queue if not. A new request either drains one queued entry or is
 * parked until an event or a container timeout arrives. The parked context, the queue and the
 * timeout task are shared by servlet threads, datagrid callback threads and container timeout
 * callbacks, and the request, event, timeout and destroy paths change them under one reentrant
 * lock. Each completed response starts an expiry timer that ends the session unless a new request
 * cancels it first.
 */
package com.jaltatia.event.http;

import com.jaltatia.collaboration.util.logger.Logger;
import com.jaltatia.event.delivery.LoggerWrapper;
import com.jaltatia.event.delivery.SessionKey;
import com.jaltatia.event.delivery.SessionStatistics;
import com.jaltatia.zephyr.services.event.delivery.datagrid.EventDeliveryDataGrid;
import com.jaltatia.zephyr.services.event.delivery.space.EventEntry;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.openspaces.core.GigaSpace;
import org.openspaces.events.SpaceDataEventListener;
import org.openspaces.events.notify.SimpleNotifyEventListenerContainer;
import org.springframework.transaction.TransactionStatus;

/**
 * <p> Long poll client session. It receives events from the GS and delivers them to the client's pending async
 * request, queuing them when no request is pending. </p>
 */
public class LongPollSession implements Session
{
    private static LoggerWrapper LOG = new LoggerWrapper(Logger.getLogger(LongPollSession.class));

    /**
     * The parked client request, or null when none is waiting; while it is null, incoming events
     * are queued instead of sent.
     */
    private AsyncContext asyncContext;

    /**
     * Private copy of the given key; its getId() is both the datagrid template's session key and
     * the id passed to the expiry listener.
     */
    private final SessionKey sessionKey;

    /**
     * Events that arrived while no request was parked, handed out in arrival order, one per
     * request; the queue has no size limit.
     */
    private final Queue<EventEntry> events = new LinkedList<>();

    private final SessionStatistics statistics;

    /** Registers {@link EventEntryDatagridListener} to listen to EventEntrys from the datagrid. */
    private final SimpleNotifyEventListenerContainer listenerContainer;

    /**
     * Content types from the latest request's Accept headers; an empty set means every content
     * type is accepted.
     */
    private final Set<String> clientAcceptHeaders = new HashSet<>();

    /**
     * Guards asyncContext, events and timeoutTask; it is reentrant so that
     * processRequestImmediatelyFromQueue can lock again when called from assignAsyncContext or
     * from itself.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * Handed to every expiry timer this session schedules, and called with the session id when one
     * fires.
     */
    private final SessionTimeoutListener sessionListener;

    /**
     * The most recent expiry task; it is replaced each time a response completes and cancelled
     * when a new request arrives or the session is destroyed.
     */
    private ScheduledFuture<?> timeoutTask;

    /**
     * Registration happens here, so datagrid events can arrive before any request is assigned;
     * those events go into the queue.
     */
    public LongPollSession(final SessionKey sessionKey, final SessionTimeoutListener sessionListener)
    {
        final String methodName = "<init> ";
        LOG.fine(methodName);
        this.sessionKey = new SessionKey(sessionKey.getUserId(), sessionKey.getClientId());
        statistics = new SessionStatistics(this.sessionKey);
        listenerContainer = EventDeliveryDataGrid.getInstance().registerListener(getTemplate(), new EventEntryDatagridListener());
        this.sessionListener = sessionListener;
        LOG.fine(methodName, "done");
    }

    @Override
    public SessionKey getSessionKey()
    {
        // Builds a new key from the stored ids rather than returning the internal instance.
        return new SessionKey(sessionKey.getUserId(), sessionKey.getClientId());
    }

    @Override
    public SessionStatistics getStats()
    {
        // The queue size is written into the statistics at read time, and a new SessionStatistics
        // built from them is returned.
        statistics.setNumEventsInQueue(events.size());
        return new SessionStatistics(statistics);
    }

    /**
     * Replaces the set rather than merging into it: a request that accepts only text/plain after
     * one that accepted application/json leaves just text/plain.
     */
    public void setAcceptHeaders(final Set<String> headers)
    {
        clientAcceptHeaders.clear();
        clientAcceptHeaders.addAll(headers);
    }

    public boolean canClientAccept(final String contentType)
    {
        // Matching is by exact string, so "application/json; charset=utf-8" does not match
        // "application/json".
        return clientAcceptHeaders.isEmpty() || clientAcceptHeaders.contains(contentType);
    }

    /**
     * Register a new client async request. If an old async request exists, the old request is first completed with a
     * 409 conflict error.
     * @param asyncContext async request from client
     */
    @Override
    public void assignAsyncContext(final AsyncContext asyncContext)
    {
        final String methodName = "assignAsyncContext() ";
        LOG.fine(methodName, asyncContext);
        // Counted before locking, so every arriving request is counted, including one that pushes
        // out an older request.
        statistics.incrNumRequestsReceived();
        lock(methodName);
        // Taking the lock before cancelling keeps the cancel from interleaving with a completion
        // that is starting a new timer.
        clearResponseToNewRequestTimeout();
        try
        {
            // Only one request is parked per session: the older one is answered with 409 before
            // the new one is handled.
            if (this.asyncContext != null)
            {
                completePreviousAsyncContext();
            }
            if (events.isEmpty())
            {
                LOG.fine(methodName, "events empty");
                this.asyncContext = asyncContext;
                // Only parked requests get this listener, so a container timeout on one sends 204
                // and starts the expiry timer.
                this.asyncContext.addListener(new TimeoutListener());
            }
            else
            {
                // The queue is not empty here, so the oldest event answers this request at once;
                // the lock is taken again, reentrantly, inside.
                processRequestImmediatelyFromQueue(asyncContext);
            }
        }
        finally
        {
            unlock(methodName);
        }
    }

    /**
     * Runs with the lock held. Every branch completes the old context and clears the field, so a
     * failed 409 never leaves the request parked; only a successful 409 is counted as a terminate.
     */
    private void completePreviousAsyncContext()
    {
        final String methodName = "completePreviousAsyncContext() ";
        LOG.fine(methodName, "completing old context ", asyncContext);
        final ServletResponse response = asyncContext.getResponse();
        if (response == null)
        {
            LOG.error(methodName, "servlet response is null!");
            asyncContext.complete();
            asyncContext = null;
        }
        else
        {
            try
            {
                ((HttpServletResponse)response).sendError(HttpServletResponse.SC_CONFLICT, "A new request received, "
                        + "hence terminating this request");
                asyncContext.complete();
                asyncContext = null;
                statistics.incrNumTerminatesSent();
            }
            catch (Exception ex)
            {
                // Logs the message together with the line number of the exception's top stack
                // frame.
                LOG.error(methodName, ex.getMessage(), ex.getStackTrace()[0].getLineNumber());
                asyncContext.complete();
                asyncContext = null;
            }
        }
        LOG.fine(methodName, "done ", asyncContext);
    }

    /**
     * Receives the event entries of this session from the datagrid.
     */
    private final class EventEntryDatagridListener implements SpaceDataEventListener<EventEntry>
    {
        /**
         * Runs on the datagrid notification thread. The content type is checked before locking,
         * and a rejected event is counted as dropped and never queued, so a client that later
         * widens its Accept set will not receive it.
         */
        @Override
        public void onEvent(final EventEntry eventEntry, final GigaSpace gs,
                            final TransactionStatus ts, final Object obj)
        {
            final String methodName = "onEvent() ";
            // We got notification from GS about new events, but if client cannot accept this content type,
            // we don't want to send it
            if (!canClientAccept(eventEntry.getContentType()))
            {
                LOG.warn(methodName, "Unacceptable content type " + eventEntry.getContentType());
                LOG.warn(methodName, "Client accepted content type is "
                        + StringUtils.join(clientAcceptHeaders.toArray(), ", "));
                statistics.incrNumEventsDropped();
                return;
            }
            statistics.incrNumEventsReceivedFromGs();
            LOG.fine(methodName, "received GS event: ", eventEntry);
            lock(methodName);
            try
            {
                // When a request is parked the event is written to it directly; otherwise it waits
                // in the queue for the next request.
                if (asyncContext != null)
                {
                    handleEventUsingAsyncContext(eventEntry, methodName);
                }
                else
                {
                    LOG.fine(methodName, "No async Context to handle event, hence will queue the "
                            + "event for processing later");
                    queueEvent(eventEntry);
                }

            }
            finally
            {
                unlock(methodName);
                LOG.fine(methodName, "Done");
            }
        }

        /**
         * Called only while the lock is held.
         */
        private void queueEvent(final EventEntry eventEntry)
        {
            events.add(eventEntry);
        }

        /**
         * If the parked context has no response, the event is queued and the context stays parked.
         */
        private void handleEventUsingAsyncContext(final EventEntry eventEntry, final String methodName)
        {
            final ServletResponse response = asyncContext.getResponse();
            if (response != null)
            {
                sendEventToClientAndCleanup(eventEntry);
            }
            else
            {
                LOG.fine("handleEventUsingAsyncContext() No response available for the event, hence will queue the "
                        + "event for processing later on!");
                queueEvent(eventEntry);
            }
        }

        /**
         * The response is two lines: the content type, then the body. An event with a blank body
         * is neither sent nor queued, and the request stays parked. If the write fails, the event
         * goes back to the tail of the queue and the context reference is cleared.
         */
        private void sendEventToClientAndCleanup(final EventEntry eventEntry)
        {
            final String methodName = "sendEventToClientAndCleanup() ";
            try
            {
                final String body = eventEntry.getBody();
                if (StringUtils.isNotBlank(body))
                {
                    final PrintWriter writer = asyncContext.getResponse().getWriter();
                    LOG.fine(methodName, "Responding to notification from GS Event");
                    writer.println(eventEntry.getContentType());
                    writer.println(eventEntry.getBody());
                    writer.flush();
                    // Completing the context answers the long poll, so the client must send a new
                    // request; the timer started next ends the session if it does not.
                    asyncContext.complete();
                    asyncContext = null;
                    startResponseToNewRequestTimeout();
                    statistics.incrNumEventsSentFromGs();
                }
            }
            catch (Exception ex)
            {
                LOG.error(methodName, ex.getMessage(), ex);
                queueEvent(eventEntry);
                asyncContext = null;
            }
        }
    }

    /**
     * Stops datagrid notifications first so no event arrives during teardown, then completes any
     * parked request with no body and cancels the expiry timer.
     */
    @Override
    public void destroy()
    {
        final String methodName = "destroy() ";
        lock(methodName);
        try
        {
            if (listenerContainer != null)
            {
                listenerContainer.destroy();
                LOG.fine(methodName, "Destroyed Session listener in GS");
            }
            else
            {
                LOG.error(methodName, "listenerContainer was null for the Session");
            }

            if (asyncContext != null)
            {
                asyncContext.complete();
                asyncContext = null;
            }
            clearResponseToNewRequestTimeout();
        }
        finally
        {
            unlock(methodName);
        }
    }

    /**
     * Schedules the pool's fixed-delay expiry for this session id; the listener receives the id
     * when the timer fires.
     */
    private void startResponseToNewRequestTimeout()
    {
        LOG.fine("startResponseToNewRequestTimeout()");
        timeoutTask = SessionTimeoutThreadPool.getInstance().scheduleTimeout(sessionListener, sessionKey.getId());
    }

    /**
     * Cancels without interrupting a task that is already running; the field keeps its value, and
     * cancelling an already finished task has no effect.
     */
    private void clearResponseToNewRequestTimeout()
    {
        LOG.fine("clearResponseToNewRequestTimeout()");
        if (timeoutTask != null)
        {
            timeoutTask.cancel(false);
        }
    }

    /**
     * Only the session key is set on the template, so the listener is registered for entries that
     * carry this session's id.
     */
    private EventEntry getTemplate()
    {
        final EventEntry template = new EventEntry();
        template.setSessionKey(sessionKey.getId());
        return template;
    }

    /**
     * Polls one event. A blank body is discarded and the next event is tried: for a queue of
     * [blank, blank, "x"], two events are discarded and "x" is sent. If every event is blank, the
     * request is parked with a timeout listener.
     */
    public void processRequestImmediatelyFromQueue(final AsyncContext asyncContext)
    {
        final String methodName = "processRequestImmediatelyFromQueue() ";
        lock(methodName);
        try
        {
            // Validation throws before anything is polled, so an invalid context leaves the queue
            // unchanged; the exception is caught and logged below.
            assertValidContext(asyncContext);
            final PrintWriter writer = asyncContext.getResponse().getWriter();
            final EventEntry eventEntry = events.poll();
            final String body = eventEntry.getBody();
            if (StringUtils.isNotBlank(body))
            {
                LOG.fine(methodName, "Responding to notification from QUEUE");
                writer.println(eventEntry.getContentType());
                writer.println(eventEntry.getBody());
                writer.flush();
                asyncContext.complete();
                this.asyncContext = null;
                startResponseToNewRequestTimeout();
                statistics.incrNumEventsSentFromQueue();
            }
            else if (!events.isEmpty())
            {
                processRequestImmediatelyFromQueue(asyncContext);
            }
            else
            {
                // Every queued event had a blank body, so the request waits for the next datagrid
                // event, as in assignAsyncContext.
                this.asyncContext = asyncContext;
                this.asyncContext.addListener(new TimeoutListener());
            }
        }
        catch (Exception e)
        {
            // Logs only the line number of the failing stack frame.
            LOG.error(methodName, e.getStackTrace()[0].getLineNumber());
        }
        finally
        {
            unlock(methodName);
        }
    }

    private void assertValidContext(final AsyncContext asyncContext) throws IOException
    {
        if (asyncContext == null || asyncContext.getResponse() == null || asyncContext.getResponse().getWriter() == null)
        {
            throw new IllegalStateException("AsyncContext state is invalid");
        }
    }

    /**
     * Each call pairs with a lock(methodName) call inside a finally block, with a finest-level
     * trace.
     */
    private void unlock(final String methodName)
    {
        lock.unlock();
        LOG.finest(methodName, "unlocked");
    }

    /**
     * Logs before and after acquiring the lock, so contention shows up in finest-level traces.
     */
    private void lock(final String methodName)
    {
        LOG.finest(methodName, "waiting for lock");
        lock.lock();
        LOG.finest(methodName, "locked");
    }

    @Override
    public String toString()
    {
        return "asynContext=" + asyncContext + ", sessionKey=" + sessionKey;
    }

    /**
     * Attached only to parked requests; onTimeout is the only callback that changes session state.
     */
    private class TimeoutListener implements AsyncListener
    {
        @Override
        public void onComplete(final AsyncEvent event) throws IOException
        {
            LOG.fine("onComplete() Completed response!", event);
        }

        @Override
        public void onTimeout(final AsyncEvent event) throws IOException
        {
            // Locks directly instead of through lock(methodName), so this path logs no lock
            // traces.
            lock.lock();
            try
            {
                LOG.fine("onTimeout() timed out, set the context to null ", event);
                final AsyncContext asyncContextFromEvent = event.getAsyncContext();
                final HttpServletResponse response = (HttpServletResponse)event.getAsyncContext().getResponse();
                // 204 tells the client that nothing arrived in time and it should poll again.
                response.sendError(HttpServletResponse.SC_NO_CONTENT,
                        "No events were received within the timeout period, please resubscribe");
                asyncContextFromEvent.complete();
                // By now the timed-out context may have been replaced by a newer request or
                // cleared by a send; the field is reset and the expiry timer started only if this
                // context is still the parked one.
                if (asyncContextFromEvent == asyncContext)
                {
                    asyncContext = null;
                    startResponseToNewRequestTimeout();
                }
                statistics.incrNumTimeoutsSent();
            }
            finally
            {
                lock.unlock();
            }
        }

        @Override
        public void onError(final AsyncEvent event) throws IOException
        {
            LOG.fine("onError()", event);
        }

        @Override
        public void onStartAsync(final AsyncEvent event) throws IOException
        {
            LOG.fine("onStartAsync()", event);
        }
    }
}
