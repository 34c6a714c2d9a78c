/*
 * Callback run when a session's expiry timer fires, receiving that session's id.
 */
package com.jaltatia.event.http;

public interface SessionTimeoutListener
{
    void onTimeout(String sessionId);
}
