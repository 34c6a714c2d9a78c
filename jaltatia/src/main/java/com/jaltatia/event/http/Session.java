/*
 * Contract between the sessions manager and a client session: assign requests, read statistics and
 * the key, and destroy the session.
 */
package com.jaltatia.event.http;

import com.jaltatia.event.delivery.SessionKey;
import com.jaltatia.event.delivery.SessionStatistics;

import javax.servlet.AsyncContext;

/**
 * Interface of a Client Session
 */
interface Session
{
    SessionStatistics getStats();

    SessionKey getSessionKey();

    void destroy();

    void assignAsyncContext(AsyncContext asyncContext);
}
