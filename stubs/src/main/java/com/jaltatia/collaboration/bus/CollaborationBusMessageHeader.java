package com.jaltatia.collaboration.bus;

import java.io.Serializable;
import java.util.UUID;

/**
 * Stand-in for the collaboration bus: the header of a message. Each header has a unique sequence
 * id; a response names the sequence id of its request. The channel and the sending bus member tell
 * the bus where a response to this message goes.
 */
public class CollaborationBusMessageHeader implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String messageType;
    private final String messageSequenceId = UUID.randomUUID().toString();
    private final String responseToSequenceId;
    private final String channel;
    private final String senderMemberId;

    public CollaborationBusMessageHeader(final String messageType, final String channel,
                                         final String responseToSequenceId, final String senderMemberId)
    {
        this.messageType = messageType;
        this.channel = channel;
        this.responseToSequenceId = responseToSequenceId;
        this.senderMemberId = senderMemberId;
    }

    public String getMessageType()
    {
        return messageType;
    }

    public String getMessageSequenceId()
    {
        return messageSequenceId;
    }

    public String getResponseToSequenceId()
    {
        return responseToSequenceId;
    }

    String getChannel()
    {
        return channel;
    }

    String getSenderMemberId()
    {
        return senderMemberId;
    }
}
