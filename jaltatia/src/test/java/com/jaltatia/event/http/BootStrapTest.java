/*
 * Starts the web app twice in one JVM, first under another app's override descriptor and then as
 * itself. It checks that the service reports unavailable until the app's own context has started.
 * It also checks that stopping that context answers held requests, clears the sessions and shuts
 * down the timeout pool.
 */
package com.jaltatia.event.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.event.delivery.EventSender;
import com.jaltatia.event.delivery.TokenSender;

import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Context start and stop, in a JVM of its own: the platform space and the bus receiver exist only
 * once the event delivery app itself has started.
 */
class BootStrapTest
{
    @Test
    void onlyItsOwnContextStartsTheServiceAndItsStopEndsTheSessions() throws Exception
    {
        final WebAppServer otherApp = new WebAppServer("src/test/resources/other-app.xml");
        // Under the other app's descriptor a subscribe gets 503 and both availability checks
        // report the service down.
        assertEquals(503, otherApp.send("GET", WebAppServer.subscribePath("u1", "c1"), null, null).statusCode());
        assertFalse(EventSender.isServiceAvailable());
        assertTrue(EventSender.isServiceUnavailable());
        // Nothing is sent, and so nothing is checked, while no service listens.
        TokenSender.add("", "", "");
        otherApp.stop();

        final WebAppServer app = new WebAppServer(null);
        // Before any session exists, the statistics page reports that none are available.
        assertEquals("No stats available",
                app.send("GET", "/event-delivery/system/event-delivery-stats", null, null).body());
        // A subscribe with no token cookie is refused with 403 once the app runs.
        assertEquals(403, app.send("GET", WebAppServer.subscribePath("u1", "c1"), null, null).statusCode());
        assertTrue(EventSender.isServiceAvailable());
        assertFalse(EventSender.isServiceUnavailable());

        TokenSender.add("u1", "c1", "t1");
        final CompletableFuture<HttpResponse<String>> held = app.subscribe("u1", "c1", "t1", null);
        WebAppServer.awaitRequests("u1", "c1", 1);
        // Only the context is stopped, so the server still delivers the answer to the held
        // request.
        app.context.stop();

        // Stopping the context must answer the held request with 200, empty the session statistics
        // and make the timeout pool reject new work.
        assertEquals(200, held.get(5, TimeUnit.SECONDS).statusCode());
        assertTrue(LongPollSessionsManager.getInstance().getStats().isEmpty());
        assertThrows(RejectedExecutionException.class,
                () -> SessionTimeoutThreadPool.getInstance().scheduleTimeout(id -> { }, "u1"));
        app.stop();
    }
}
