package com.jaltatia.collaboration.bus;

/**
 * Stand-in for the collaboration bus: a message could not be handed to the bus.
 */
public class CollaborationBusException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CollaborationBusException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
