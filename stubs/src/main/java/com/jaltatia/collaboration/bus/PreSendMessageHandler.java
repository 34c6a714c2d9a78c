package com.jaltatia.collaboration.bus;

/**
 * Stand-in for the collaboration bus: sees a message's header before the message goes out.
 */
public interface PreSendMessageHandler
{
    void handle(CollaborationBusMessageHeader header);
}
