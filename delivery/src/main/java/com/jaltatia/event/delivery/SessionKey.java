package com.jaltatia.event.delivery;

/**
 * Identifies a long-poll session by its user and client.
 */
public class SessionKey
{
    private final String userId;
    private final String clientId;

    public SessionKey(final String userId, final String clientId)
    {
        this.userId = userId;
        this.clientId = clientId;
    }

    public String getUserId()
    {
        return this.userId;
    }

    public String getClientId()
    {
        return this.clientId;
    }

    /**
     * The user id's length leads, so that no two user and client pairs share an id.
     */
    public String getId()
    {
        return this.userId.length() + ":" + this.userId + ":" + this.clientId;
    }

    /**
     * Shown as one cell of the session statistics table.
     */
    @Override
    public String toString()
    {
        return this.userId + "/" + this.clientId;
    }
}
