package com.jaltatia.event.delivery;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Routing data of an event: who it goes to, its content type, and whether the sender waits for a
 * response. Travels as JSON in the bus header's message type.
 */
public class MessageType
{
    private String userId;
    private String clientId;
    private String contentType;
    private Boolean ackRequired;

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

    public String getContentType()
    {
        return this.contentType;
    }

    public void setContentType(final String contentType)
    {
        this.contentType = contentType;
    }

    public Boolean getAckRequired()
    {
        return this.ackRequired;
    }

    public void setAckRequired(final Boolean ackRequired)
    {
        this.ackRequired = ackRequired;
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
