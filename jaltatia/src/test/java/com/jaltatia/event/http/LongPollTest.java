/*
 * Runs the deployed web app in embedded Jetty and feeds it through TokenSender and EventSender
 * over the bus, as a calling service would. Results are observed through held HTTP subscribe
 * requests, the statistics pages and LongPollSessionsManager. All tests share one server, started
 * once. Tokens, sessions and counters outlive a test, so each test uses user and client names of
 * its own, and counter checks compare deltas. The usual order is: register a token, start a
 * subscribe, wait with awaitRequests until the session has counted it, then send.
 */
package com.jaltatia.event.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.collaboration.bus.CollaborationBusMessage;
import com.jaltatia.collaboration.bus.CollaborationBusMessageHeader;
import com.jaltatia.collaboration.datagrid.api.util.DCMUtil;
import com.jaltatia.event.delivery.Config;
import com.jaltatia.event.delivery.EventSender;
import com.jaltatia.event.delivery.SessionKey;
import com.jaltatia.event.delivery.TokenSender;
import com.jaltatia.zephyr.services.event.delivery.datagrid.EventDeliveryDataGrid;
import com.jaltatia.zephyr.services.event.delivery.space.EventEntry;
import com.jaltatia.zephyr.services.event.delivery.space.SecureTokenEntry;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openspaces.events.SpaceDataEventListener;
import org.openspaces.events.notify.SimpleNotifyEventListenerContainer;

/**
 * The web app as deployed, fed through the library over the bus. Each test has a user of its own.
 */
class LongPollTest
{
    private static WebAppServer app;

    @BeforeAll
    static void start() throws Exception
    {
        // Set before the server starts, because the redirect checks expect this ip as the affinity
        // and as Config.getAssetIp; subscribePath appends the same value.
        System.setProperty("asset.ip", "127.0.0.2");
        app = new WebAppServer(null);
    }

    @AfterAll
    static void stop() throws Exception
    {
        app.stop();
    }

    @Test
    void subscribeIsHeldAndAnsweredWithTheNextEvent() throws Exception
    {
        TokenSender.add("u1", "c1", "t1");
        final CompletableFuture<HttpResponse<String>> held = app.subscribe("u1", "c1", "t1", "text/plain");
        // Waiting until the session has counted the request makes sure the isDone check and the
        // send act on a held request.
        WebAppServer.awaitRequests("u1", "c1", 1);
        assertFalse(held.isDone());

        EventSender.send("u1", "c1", "hello", "text/plain");

        final HttpResponse<String> response = held.get(5, TimeUnit.SECONDS);
        assertEquals(200, response.statusCode());
        // The answer body is the event's content type and its body, each followed by a newline.
        assertEquals("text/plain\nhello\n", response.body());
    }

    @Test
    void requestChecksAnswerInTheServletsOrder() throws Exception
    {
        TokenSender.add("u2", "c2", "t2");
        final String path = WebAppServer.LONG_POLL + "u2/clients/c2";
        // The checks run in a fixed order. A path without the bsid and clients segments gets 400.
        // A missing cookie, an unknown token, and a token registered for another client each get
        // 403.
        assertEquals(400, app.send("GET", "/event-delivery/channels/long-polling/u2/c2", null, null).statusCode());
        assertEquals(403, app.send("GET", path, null, null).statusCode());
        assertEquals(403, app.send("GET", path, "aa-token-u2=unknown", null).statusCode());
        assertEquals(403, app.send("GET", WebAppServer.LONG_POLL + "u2/clients/other", "aa-token-u2=t2", null)
                .statusCode());

        // A valid token with no affinity parameter is redirected with 301 to the
        // /services-prefixed path, with this host's asset ip as the affinity.
        final HttpResponse<String> redirect = app.send("GET", path, "aa-token-u2=t2", null);
        assertEquals(301, redirect.statusCode());
        assertEquals("/services" + path + "?affinity=127.0.0.2", redirect.headers().firstValue("Location").get());
        assertEquals("127.0.0.2", Config.getAssetIp());
        // An affinity naming another ip is also redirected rather than held.
        assertEquals(301, app.send("GET", path + "?affinity=127.0.0.3", "aa-token-u2=t2", null).statusCode());
        // DELETE is refused without a cookie just as GET is.
        assertEquals(403, app.send("DELETE", path, null, null).statusCode());
    }

    @Test
    void newerRequestEndsTheOlderWith409() throws Exception
    {
        TokenSender.add("u3", "c3", "t3");
        final CompletableFuture<HttpResponse<String>> older = app.subscribe("u3", "c3", "t3", null);
        WebAppServer.awaitRequests("u3", "c3", 1);
        final CompletableFuture<HttpResponse<String>> newer = app.subscribe("u3", "c3", "t3", null);

        // The second subscribe on the same session ends the held one with 409.
        assertEquals(409, older.get(5, TimeUnit.SECONDS).statusCode());
        // The session has now counted both requests, so the event below goes to the newer one.
        WebAppServer.awaitRequests("u3", "c3", 2);
        EventSender.send("u3", "c3", "for the newer", "text/plain");
        assertEquals("text/plain\nfor the newer\n", newer.get(5, TimeUnit.SECONDS).body());
    }

    @Test
    void eventWithoutAHeldRequestWaitsForTheNextOne() throws Exception
    {
        TokenSender.add("u4", "c4", "t4");
        final CompletableFuture<HttpResponse<String>> first = app.subscribe("u4", "c4", "t4", null);
        WebAppServer.awaitRequests("u4", "c4", 1);
        EventSender.send("u4", "c4", "first", "text/plain");
        assertEquals("text/plain\nfirst\n", first.get(5, TimeUnit.SECONDS).body());

        // No request is held when this event arrives, so it is queued. The loop polls up to 500
        // times, 10 ms apart, until the queue count is nonzero.
        EventSender.send("u4", "c4", "queued", "text/plain");
        for (int i = 0; i < 500 && WebAppServer.awaitRequests("u4", "c4", 1).getNumEventsInQueue() == 0; i++)
        {
            Thread.sleep(10);
        }
        // The 2 s limit shows that the queued event is answered at once rather than on a later
        // push.
        final HttpResponse<String> next = app.subscribe("u4", "c4", "t4", null).get(2, TimeUnit.SECONDS);
        assertEquals("text/plain\nqueued\n", next.body());
        // The second request was served from the queue and counted as such.
        assertEquals(1, WebAppServer.awaitRequests("u4", "c4", 2).getNumEventsSentFromQueue());
    }

    @Test
    void eventOfATypeTheClientDoesNotAcceptIsDroppedAndCounted() throws Exception
    {
        TokenSender.add("u5", "c5", "t5");
        final CompletableFuture<HttpResponse<String>> held =
                app.subscribe("u5", "c5", "t5", "application/json, text/csv");
        WebAppServer.awaitRequests("u5", "c5", 1);
        EventSender.send("u5", "c5", "dropped", "text/plain");
        EventSender.send("u5", "c5", "{}", "application/json");
        // The dropped event does not end the held request; the next matching event does.
        assertEquals("application/json\n{}\n", held.get(5, TimeUnit.SECONDS).body());
        assertEquals(1, WebAppServer.awaitRequests("u5", "c5", 1).getNumEventsDropped());

        // With no Accept values every type goes through.
        final CompletableFuture<HttpResponse<String>> any = app.subscribe("u5", "c5", "t5", null);
        WebAppServer.awaitRequests("u5", "c5", 2);
        EventSender.send("u5", "c5", "anything", "x-custom/type");
        assertEquals("x-custom/type\nanything\n", any.get(5, TimeUnit.SECONDS).body());
    }

    @Test
    void deleteEndsTheSessionAndItsHeldRequest() throws Exception
    {
        TokenSender.add("u6", "c6", "t6");
        final CompletableFuture<HttpResponse<String>> held = app.subscribe("u6", "c6", "t6", null);
        WebAppServer.awaitRequests("u6", "c6", 1);

        // DELETE with a valid cookie answers 200. It also releases the held request with 200 and
        // removes the session from the statistics.
        assertEquals(200, app.send("DELETE", WebAppServer.subscribePath("u6", "c6"), "aa-token-u6=t6", null)
                .statusCode());
        assertEquals(200, held.get(5, TimeUnit.SECONDS).statusCode());
        assertFalse(stats().contains("u6/c6"));
    }

    @Test
    void unansweredRequestGets204AndAnIdleSessionExpires() throws Exception
    {
        TokenSender.add("u7", "c7", "t7");
        TokenSender.add("u7", "idle", "t7idle");
        // The idle request is started first and never gets an event. Its 204 therefore comes well
        // after the c7 session's last answer, which is the order the check below depends on.
        final CompletableFuture<HttpResponse<String>> idle = app.subscribe("u7", "idle", "t7idle", null);
        final CompletableFuture<HttpResponse<String>> answered = app.subscribe("u7", "c7", "t7", null);
        WebAppServer.awaitRequests("u7", "c7", 1);
        EventSender.send("u7", "c7", "last answer", "text/plain");
        assertEquals(200, answered.get(5, TimeUnit.SECONDS).statusCode());

        // The timeout answer must come within 35 s.
        assertEquals(204, idle.get(35, TimeUnit.SECONDS).statusCode());
        Thread.sleep(2000);
        // 30 s after its last answer the answered session is gone; the other answered just now.
        final String stats = stats();
        assertFalse(stats.contains("u7/c7"));
        assertTrue(stats.contains("u7/idle"));
    }

    @Test
    void sessionStatisticsHaveOneRowPerSessionUnderItsHeader() throws Exception
    {
        TokenSender.add("u8", "c8", "t8");
        app.subscribe("u8", "c8", "t8", null);
        WebAppServer.awaitRequests("u8", "c8", 1);

        final String[] lines = stats().split("\n");
        // Columns are counted by splitting on whitespace, so no cell may contain spaces.
        final int columns = lines[0].split("\\s+").length;
        assertEquals(9, columns);
        // The second line of the page is skipped; every row after it must have as many cells as
        // the header.
        for (int i = 2; i < lines.length; i++)
        {
            assertEquals(columns, lines[i].split("\\s+").length);
        }
        assertTrue(lines[0].startsWith("sessionKey "));
        // Each row starts with the SessionKey toString form, user/client.
        assertTrue(stats().contains("\nu8/c8 "));
    }

    @Test
    void tokenChangesAreCountedAndApplied() throws Exception
    {
        final String path = WebAppServer.subscribePath("u9", "c9");
        final Map<String, Long> before = tokenStats();
        TokenSender.add("u9", "c9", "t9");
        // Adding the same token again is expected to count as ignored.
        TokenSender.add("u9", "c9", "t9");
        // A 301 here shows the token is accepted without holding a request, since the path carries
        // no affinity.
        assertEquals(301, app.send("GET", WebAppServer.LONG_POLL + "u9/clients/c9", "aa-token-u9=t9", null)
                .statusCode());
        TokenSender.update("u9", "c9", "t9", "t9");
        TokenSender.update("u9", "c9", "t9new", "t9");
        // After the update the old token is refused, and the new one is accepted below.
        assertEquals(403, app.send("GET", path, "aa-token-u9=t9", null).statusCode());
        assertEquals(301, app.send("GET", WebAppServer.LONG_POLL + "u9/clients/c9", "aa-token-u9=t9new", null)
                .statusCode());
        TokenSender.delete("u9", "c9", "t9new");
        // Deleting the token takes effect asynchronously, so DELETE is retried up to 500 times, 10
        // ms apart, until it gets 403.
        for (int i = 0; i < 500 && app.send("DELETE", path, "aa-token-u9=t9new", null).statusCode() != 403; i++)
        {
            Thread.sleep(10);
        }
        assertEquals(403, app.send("DELETE", path, "aa-token-u9=t9new", null).statusCode());
        // Blank client or token ids are refused by the sender itself with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> TokenSender.add("u9", " ", "t9"));
        assertThrows(IllegalArgumentException.class, () -> TokenSender.update("u9", "c9", "t9", ""));

        // Counters are shared with other tests, so only the changes since the start of this test
        // are compared.
        final Map<String, Long> after = tokenStats();
        assertEquals(2, after.get("AddTokenRequests") - before.get("AddTokenRequests"));
        assertEquals(1, after.get("AddTokenIgnoredRequests") - before.get("AddTokenIgnoredRequests"));
        assertEquals(1, after.get("UpdateTokenRequests") - before.get("UpdateTokenRequests"));
        assertEquals(1, after.get("InvalidUpdateTokenRequests") - before.get("InvalidUpdateTokenRequests"));
        assertEquals(2, after.get("DeleteTokenRequests") - before.get("DeleteTokenRequests"));
    }

    @Test
    void sendAndWaitForAckReturnsOnTheReceiversResponse() throws Exception
    {
        assertTrue(EventSender.isServiceAvailable());
        TokenSender.add("u10", "c10", "t10");
        final CompletableFuture<HttpResponse<String>> held = app.subscribe("u10", "c10", "t10", null);
        WebAppServer.awaitRequests("u10", "c10", 1);

        final long start = System.currentTimeMillis();
        EventSender.sendAndWaitForAck("u10", "c10", "acked", "text/plain");
        // Returning well under the 5000 ms that a wait without response takes shows that the
        // receiver's response released the sender.
        assertTrue(System.currentTimeMillis() - start < 4000);
        assertEquals("text/plain\nacked\n", held.get(5, TimeUnit.SECONDS).body());
    }

    @Test
    void receiverRefusesBadTypesAndEmptyBodiesAndHandsOnTheRest() throws Exception
    {
        // Calling the receiver directly, without the bus, lets its exceptions reach the test.
        final EventDeliveryMessageReceiver receiver = new EventDeliveryMessageReceiver();
        final String event = "{\"userId\":\"u11\",\"clientId\":\"c11\",\"contentType\":\"text/plain\"}";
        // A blank header type, malformed JSON, and JSON without a contentType are each refused; so
        // is an empty body below.
        for (final String type : new String[] {" ", "{not json", "{\"userId\":\"u11\",\"clientId\":\"c11\"}"})
        {
            assertThrows(IllegalArgumentException.class, () -> receiver.messageReceived(message(type, "body")));
        }
        assertThrows(IllegalArgumentException.class, () -> receiver.messageReceived(message(event, "")));

        // An UPDATE with a blank old id is refused and counted as invalid.
        final Map<String, Long> before = tokenStats();
        // The SECURE_TOKEN content type makes the body a token change rather than an event.
        receiver.messageReceived(message(event.replace("text/plain", "SECURE_TOKEN"),
                "{\"action\":\"UPDATE\",\"tokenId\":\"t11\",\"oldTokenId\":\" \"}"));
        assertEquals(1, tokenStats().get("InvalidUpdateTokenRequests") - before.get("InvalidUpdateTokenRequests"));
        // The refused update must not be counted as an add either.
        assertEquals(before.get("AddTokenRequests"), tokenStats().get("AddTokenRequests"));

        TokenSender.add("u11", "c11", "t11");
        final CompletableFuture<HttpResponse<String>> held = app.subscribe("u11", "c11", "t11", null);
        WebAppServer.awaitRequests("u11", "c11", 1);
        receiver.messageReceived(message(event, "direct"));
        assertEquals("text/plain\ndirect\n", held.get(5, TimeUnit.SECONDS).body());
    }

    @Test
    void blankEventsAreSkippedAndTheRequestStillGetsTheNextEvent() throws Exception
    {
        TokenSender.add("u12", "c12", "t12");
        final CompletableFuture<HttpResponse<String>> held = app.subscribe("u12", "c12", "t12", null);
        WebAppServer.awaitRequests("u12", "c12", 1);
        // A blank entry, with no content type or body, written straight to the grid with a 1000 ms
        // lease. The held request must skip it and wait for the real event.
        EventDeliveryDataGrid.getInstance().write(event("u12", "c12"), 1000L);
        EventSender.send("u12", "c12", "after a blank push", "text/plain");
        assertEquals("text/plain\nafter a blank push\n", held.get(5, TimeUnit.SECONDS).body());

        // A blank event at the head of the queue leaves the next request held.
        EventDeliveryDataGrid.getInstance().write(event("u12", "c12"), 1000L);
        final CompletableFuture<HttpResponse<String>> next = app.subscribe("u12", "c12", "t12", null);
        WebAppServer.awaitRequests("u12", "c12", 2);
        EventSender.send("u12", "c12", "after a blank in the queue", "text/plain");
        assertEquals("text/plain\nafter a blank in the queue\n", next.get(5, TimeUnit.SECONDS).body());
    }

    @Test
    void aFailedGridWriteIsNotAcknowledgedAndAnUpdateKeepsTheOldToken() throws Exception
    {
        final EventDeliveryMessageReceiver receiver = new EventDeliveryMessageReceiver();
        final String type = "{\"userId\":\"u13\",\"clientId\":\"c13\",\"contentType\":\"text/plain\","
                + "\"ackRequired\":true}";
        TokenSender.add("u13", "c13", "t13");
        final SecureTokenEntry newToken = new SecureTokenEntry();
        newToken.setId("t13new");
        // Listeners that throw on every matching write. The test expects the failure to come out
        // of messageReceived as IllegalStateException, even though an acknowledgement was
        // requested.
        final SpaceDataEventListener<Object> unreachable = (entry, space, status, source) ->
        {
            throw new IllegalStateException("space unreachable");
        };
        final SimpleNotifyEventListenerContainer failingEvents = new SimpleNotifyEventListenerContainer(
                DCMUtil.getInstance().getPlatformSpace(), event("u13", "c13"), unreachable);
        final SimpleNotifyEventListenerContainer failingTokens = new SimpleNotifyEventListenerContainer(
                DCMUtil.getInstance().getPlatformSpace(), newToken, unreachable);
        try
        {
            assertThrows(IllegalStateException.class, () -> receiver.messageReceived(message(type, "lost")));
            final String update = "{\"action\":\"UPDATE\",\"tokenId\":\"t13new\",\"oldTokenId\":\"t13\"}";
            assertThrows(IllegalStateException.class,
                () -> receiver.messageReceived(message(type.replace("text/plain", "SECURE_TOKEN"), update)));
        }
        finally
        {
            // Destroyed in finally so that later grid writes for u13 are not failed as well.
            failingEvents.destroy();
            failingTokens.destroy();
        }
        // The failed update left t13 registered, so it still passes the token check.
        assertEquals(301, app.send("GET", WebAppServer.LONG_POLL + "u13/clients/c13", "aa-token-u13=t13", null)
                .statusCode());
    }

    /**
     * A blank event for that user and client, or a template matching all of theirs.
     */
    private static EventEntry event(final String user, final String client)
    {
        // Only the session key is set, so the same entry works as a blank event or as a template
        // for all of that session's events.
        final EventEntry entry = new EventEntry();
        entry.setSessionKey(new SessionKey(user, client).getId());
        return entry;
    }

    private static CollaborationBusMessage message(final String type, final String body)
    {
        // The header's first argument carries the message type JSON, which the receiver parses.
        return new CollaborationBusMessage(new CollaborationBusMessageHeader(type, "eventdeliverychannel", null, null),
                body.getBytes(StandardCharsets.UTF_8));
    }

    private static String stats() throws Exception
    {
        return app.send("GET", "/event-delivery/system/event-delivery-stats", null, null).body();
    }

    private static Map<String, Long> tokenStats() throws Exception
    {
        // The page's first line holds the counter names and its third line the values, matched by
        // position.
        final String[] lines = app.send("GET", "/event-delivery/system/event-delivery-token-stats", null, null)
                .body().split("\n");
        final String[] names = lines[0].split("\\s+");
        final String[] values = lines[2].split("\\s+");
        final Map<String, Long> stats = new HashMap<>();
        for (int i = 0; i < names.length; i++)
        {
            stats.put(names[i], Long.valueOf(values[i]));
        }
        return stats;
    }
}
