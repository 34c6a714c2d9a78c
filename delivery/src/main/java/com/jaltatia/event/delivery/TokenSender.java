/*
 * Publishes secure-token changes for a user and client as SECURE_TOKEN events through EventSender.
 * Each operation first checks the delivery channel and returns after a warning when no service is
 * registered. Only then are the arguments checked, and a SecureTokenBody holding the action and
 * token id is built, turned into JSON and sent. Add and update wait for an acknowledgement through
 * sendAndWaitForAck, while delete sends without waiting.
 */
package com.jaltatia.event.delivery;

import com.jaltatia.collaboration.util.logger.Logger;
import com.jaltatia.commons.lang.ArgAssert;
import com.google.gson.Gson;

public final class TokenSender
{
    /**
     * Passed as the content type of every token event, alongside the JSON body.
     */
    public static final String CONTENT_TYPE = "SECURE_TOKEN";

    private static final Logger LOG = Logger.getLogger(TokenSender.class);

    private TokenSender() { }

    public static void add(final String userId,
                           final String clientId,
                           final String token)
    {
        // Availability is checked first, so while the service is unavailable blank arguments are
        // never checked.
        if (EventSender.isServiceUnavailable())
        {
            LOG.warn("add() EventDelivery service is unavailable.");
            return;
        }

        assertParametersNotBlank(userId, clientId, token);

        final SecureTokenBody tokenBody = createSecureTokenBody(token, SecureTokenBody.Action.ADD);
        EventSender.sendAndWaitForAck(userId, clientId, convertToJsonString(tokenBody), CONTENT_TYPE);
    }

    public static void delete(final String userId,
                              final String clientId,
                              final String token)
    {
        if (EventSender.isServiceUnavailable())
        {
            LOG.warn("delete() EventDelivery service is unavailable.");
            return;
        }

        assertParametersNotBlank(userId, clientId, token);

        final SecureTokenBody tokenBody = createSecureTokenBody(token, SecureTokenBody.Action.DELETE);
        EventSender.send(userId, clientId, convertToJsonString(tokenBody), CONTENT_TYPE);
    }

    public static void update(final String userId,
                              final String clientId,
                              final String newToken,
                              final String oldToken)
    {
        if (EventSender.isServiceUnavailable())
        {
            LOG.warn("update() EventDelivery service is unavailable.");
            return;
        }

        assertParametersNotBlank(userId, clientId, newToken, oldToken);

        final SecureTokenBody tokenBody = createSecureTokenBody(newToken, SecureTokenBody.Action.UPDATE);
        // Update carries both ids: the new token in tokenId and the replaced one in oldTokenId.
        tokenBody.setOldTokenId(oldToken);
        EventSender.sendAndWaitForAck(userId, clientId, convertToJsonString(tokenBody), CONTENT_TYPE);
    }

    private static void assertParametersNotBlank(final String... parameters)
    {
        for (final String parameter : parameters)
        {
            ArgAssert.assertNotBlank(parameter);
        }
    }

    private static SecureTokenBody createSecureTokenBody(final String token, final SecureTokenBody.Action action)
    {
        final SecureTokenBody tokenBody = new SecureTokenBody();
        tokenBody.setAction(action);
        tokenBody.setTokenId(token);
        return tokenBody;
    }

    private static String convertToJsonString(final SecureTokenBody tokenBody)
    {
        // A new Gson per call serializes the body's fields into the JSON string that is sent as
        // the event body.
        return new Gson().toJson(tokenBody);
    }
}
