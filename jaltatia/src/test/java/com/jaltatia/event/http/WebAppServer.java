/*
 * Deploys the web app in an embedded Jetty server on a free port and calls it over java.net.http,
 * adding a token cookie and an Accept header when they are given. subscribe starts a long poll
 * without blocking. awaitRequests polls LongPollSessionsManager so that a test acts only after the
 * server has counted the request. The constructor starts the server, and the test must call stop.
 */
package com.jaltatia.event.http;

import com.jaltatia.event.delivery.Config;
import com.jaltatia.event.delivery.SessionStatistics;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * Deploys src/main/webapp with its web.xml in an embedded Jetty, annotation scanning on, and
 * calls it over HTTP as a client does.
 */
final class WebAppServer
{
    /**
     * The subscribe path prefix; the user, "/clients/" and the client follow it.
     */
    static final String LONG_POLL = "/event-delivery/channels/long-polling/bsid/";

    /**
     * Left open so a test can stop the context alone while the server keeps running.
     */
    final WebAppContext context = new WebAppContext("src/main/webapp", "/");

    /**
     * Port 0 lets the system choose a free port; request reads the actual port from the first
     * connector.
     */
    private final Server server = new Server(0);

    private final HttpClient client = HttpClient.newHttpClient();

    /**
     * @param overrideDescriptor a deployer's override of web.xml, or null
     */
    WebAppServer(final String overrideDescriptor) throws Exception
    {
        // Annotation scanning finds the app's annotated classes. The jar pattern limits
        // container-path scanning to entries containing /classes/, so the module's own compiled
        // classes are included.
        context.setConfigurations(new Configuration[] {new AnnotationConfiguration(), new WebInfConfiguration(),
            new WebXmlConfiguration()});
        context.setAttribute(WebInfConfiguration.CONTAINER_JAR_PATTERN, ".*/classes/.*");
        // null keeps web.xml as it is.
        context.setOverrideDescriptor(overrideDescriptor);
        server.setHandler(context);
        server.start();
    }

    void stop() throws Exception
    {
        server.stop();
    }

    HttpResponse<String> send(final String method, final String path, final String cookie, final String accept)
            throws Exception
    {
        return client.send(request(method, path, cookie, accept), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * A subscribe GET that passes every check when the token is registered for that user and client.
     */
    CompletableFuture<HttpResponse<String>> subscribe(final String user, final String client, final String token,
            final String accept)
    {
        return this.client.sendAsync(request("GET", subscribePath(user, client), "aa-token-" + user + "=" + token,
                accept), HttpResponse.BodyHandlers.ofString());
    }

    static String subscribePath(final String user, final String client)
    {
        // Carries this host's asset ip as the affinity, so the request is held instead of
        // redirected with 301.
        return LONG_POLL + user + "/clients/" + client + "?affinity=" + Config.getAssetIp();
    }

    /**
     * Waits until the session of that user and client has received that many requests.
     */
    static SessionStatistics awaitRequests(final String user, final String client, final long requests)
            throws InterruptedException
    {
        // Up to 500 polls, 10 ms apart (about 5 s), before the test fails. Using >= lets a count
        // that has already grown past the target still match.
        for (int i = 0; i < 500; i++)
        {
            for (final SessionStatistics stats : LongPollSessionsManager.getInstance().getStats())
            {
                if (stats.getSessionKey().toString().equals(user + "/" + client)
                        && stats.getNumRequestsReceived() >= requests)
                {
                    return stats;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no request held for " + user + "/" + client);
    }

    private HttpRequest request(final String method, final String path, final String cookie, final String accept)
    {
        // Read for each request, since the chosen port is known only after start.
        final int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        final HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, HttpRequest.BodyPublishers.noBody());
        if (cookie != null)
        {
            builder.header("Cookie", cookie);
        }
        if (accept != null)
        {
            builder.header("Accept", accept);
        }
        return builder.build();
    }
}
