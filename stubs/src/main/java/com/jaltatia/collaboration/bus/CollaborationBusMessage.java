package com.jaltatia.collaboration.bus;

import java.io.Serializable;

/**
 * Stand-in for the collaboration bus: a header and a body of bytes.
 */
public class CollaborationBusMessage implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final CollaborationBusMessageHeader header;
    private final byte[] body;

    public CollaborationBusMessage(final CollaborationBusMessageHeader header, final byte[] body)
    {
        this.header = header;
        this.body = body;
    }

    public CollaborationBusMessageHeader getHeader()
    {
        return header;
    }

    public byte[] getBody()
    {
        return body;
    }
}
