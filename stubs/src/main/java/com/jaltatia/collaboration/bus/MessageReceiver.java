package com.jaltatia.collaboration.bus;

/**
 * Stand-in for the collaboration bus: receives the messages of a channel, or the responses to the
 * messages sent on it.
 */
public interface MessageReceiver
{
    void messageReceived(CollaborationBusMessage message);
}
