/*
 * Unchecked exception that carries a message and the underlying cause of a failed delivery.
 */
package com.jaltatia.event.delivery;

public class EventDeliveryException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public EventDeliveryException(String message, Throwable t)
    {
        super(message, t);
    }
}
