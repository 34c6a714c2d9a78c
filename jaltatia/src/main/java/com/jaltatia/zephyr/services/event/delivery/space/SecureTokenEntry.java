/*
 * Data-grid record of a registered token. EventDeliveryDataGrid reads it by id alone to see
 * whether the token is registered, and by id, user and client together to authenticate.
 */
package com.jaltatia.zephyr.services.event.delivery.space;

/**
 * A registered token in the data grid, valid for one user and client.
 */
public class SecureTokenEntry
{
    /**
     * The token string, and the only field set in a lookup-by-id template.
     */
    private String id;
    private String userId;
    private String clientId;

    public String getId()
    {
        return this.id;
    }

    public void setId(final String id)
    {
        this.id = id;
    }

    public String getUserId()
    {
        return this.userId;
    }

    public void setUserId(final String userId)
    {
        this.userId = userId;
    }

    public String getClientId()
    {
        return this.clientId;
    }

    public void setClientId(final String clientId)
    {
        this.clientId = clientId;
    }
}
