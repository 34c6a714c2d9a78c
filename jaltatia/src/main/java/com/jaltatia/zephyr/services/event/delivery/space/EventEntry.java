/*
 * Data-grid record of one event, keyed by a session key string. EventDeliveryDataGrid writes it
 * with a lease, and also uses it as a template to register listeners.
 */
package com.jaltatia.zephyr.services.event.delivery.space;

/**
 * An event in the data grid, for the session whose SessionKey id it holds.
 */
public class EventEntry
{
    /**
     * Holds the value of SessionKey.getId, so a template with only this field set matches every
     * event of that user and client.
     */
    private String sessionKey;
    private String contentType;
    private String body;

    public String getSessionKey()
    {
        return this.sessionKey;
    }

    public void setSessionKey(final String sessionKey)
    {
        this.sessionKey = sessionKey;
    }

    public String getContentType()
    {
        return this.contentType;
    }

    public void setContentType(final String contentType)
    {
        this.contentType = contentType;
    }

    public String getBody()
    {
        return this.body;
    }

    public void setBody(final String body)
    {
        this.body = body;
    }
}
