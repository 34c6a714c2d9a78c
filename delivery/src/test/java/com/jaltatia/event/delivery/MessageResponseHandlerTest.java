/*
 * Checks the handler that pairs a sent bus header with its response. handle registers the
 * request's sequence id, waitForResponse blocks on that id, and messageReceived releases only the
 * waiter whose id the response header carries. Each test calls them in that order on its own
 * handler.
 */
package com.jaltatia.event.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.collaboration.bus.CollaborationBusMessage;
import com.jaltatia.collaboration.bus.CollaborationBusMessageHeader;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * The pairing of a sent message with its response, on which sendAndWaitForAck rests.
 */
class MessageResponseHandlerTest
{
    /**
     * JUnit Jupiter creates a new test instance for each test method by default, so the waiter
     * count always starts from nothing.
     */
    private final MessageResponseHandler handler = new MessageResponseHandler();

    @Test
    void waiterIsReleasedByTheResponseToItsSequenceIdOnly() throws Exception
    {
        final CollaborationBusMessageHeader request = new CollaborationBusMessageHeader("type", "channel", null, null);
        handler.handle(request);
        final CompletableFuture<Boolean> waiter =
                CompletableFuture.supplyAsync(() -> handler.waitForResponse(request.getMessageSequenceId()));

        // A response to another sequence id must leave the waiter blocked; the 200 ms pause gives
        // it time to finish wrongly before isDone is checked.
        handler.messageReceived(response("another request"));
        Thread.sleep(200);
        assertFalse(waiter.isDone());
        handler.messageReceived(response(request.getMessageSequenceId()));

        assertTrue(waiter.get());
        // A released waiter is no longer counted.
        assertEquals(0, handler.getNumTasksWaitingForResponse());
    }

    @Test
    void waitWithoutAResponseEndsFalseAfterTheTimeout()
    {
        final CollaborationBusMessageHeader request = new CollaborationBusMessageHeader("type", "channel", null, null);
        handler.handle(request);

        final long start = System.currentTimeMillis();
        assertFalse(handler.waitForResponse(request.getMessageSequenceId()));
        // Without a response the wait lasts at least 5000 ms before ending false.
        assertTrue(System.currentTimeMillis() - start >= 5000);
        // Ids never registered through handle, blank ones included, also end false.
        assertFalse(handler.waitForResponse("never sent"));
        assertFalse(handler.waitForResponse(" "));
    }

    private static CollaborationBusMessage response(final String requestSequenceId)
    {
        return new CollaborationBusMessage(
                new CollaborationBusMessageHeader("response", "channel", requestSequenceId, null), new byte[0]);
    }
}
