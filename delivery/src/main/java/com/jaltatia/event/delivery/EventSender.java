/*
 * Sends events for a user and client over one fixed collaboration-bus channel, either without
 * waiting or waiting for an acknowledgement. Both public send methods check their arguments and
 * build a MessageType with the user, client, content type and ack flag. That header is serialized
 * to JSON and passed as the message type, and the body goes as UTF-8 bytes, through a Sender
 * strategy. The blocking strategy gives the shared MessageResponseHandler to the bus and then
 * waits on it for the reply to that message's sequence id. The static block registers the same
 * handler as the channel's response listener, so replies reach the waiting sender.
 */
package com.jaltatia.event.delivery;

import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.collaboration.bus.CollaborationBusException;
import com.jaltatia.collaboration.bus.CollaborationBusMessageHandler;
import com.jaltatia.collaboration.bus.CollaborationBusMessageHeader;
import com.jaltatia.collaboration.bus.factory.CollaborationBusFactory;
import com.jaltatia.collaboration.util.logger.Logger;
import com.jaltatia.commons.lang.ArgAssert;
import com.jaltatia.zephyr.platform.dal.api.ServiceDescriptor;
import com.jaltatia.zephyr.platform.dal.api.ServiceUtil;
import com.jaltatia.zephyr.platform.dal.api.objectapi.ChannelSversion;
import com.jaltatia.zephyr.platform.dao.ChannelDAO;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class EventSender
{
    private static final LoggerWrapper LOG = new LoggerWrapper(Logger.getLogger(EventSender.class));

    private static final String CHANNEL = "eventdeliverychannel";
    private static final MessageResponseHandler MESSAGE_RESPONSE_HANDLER = new MessageResponseHandler();

    /**
     * Its name and version are passed to the factory that creates the bus message handler below.
     */
    private static final ServiceDescriptor SVC = ServiceUtil.getServiceDescriptor();

    private static final CollaborationBusMessageHandler CBM_HANDLER =
            CollaborationBusFactory.getCollaborationBusMessageHandlerInstance(SVC.getName(), SVC.getVersion());

    private EventSender()
    {
    }

    /**
     * Static initializers run in textual order, so CBM_HANDLER and MESSAGE_RESPONSE_HANDLER
     * already exist here. A failed registration is only logged, and the class still loads.
     */
    static
    {
        try
        {
            CBM_HANDLER.registerResponseListener(CHANNEL, MESSAGE_RESPONSE_HANDLER);
        }
        catch (final Exception e)
        {
            LOG.error("Failed to set response listener!", e);
        }
    }

    public static void send(final String userId,
                            final String clientId,
                            final String body,
                            final String contentType)
    {
        send(userId, clientId, body, contentType, new NonBlockingSender());
    }

    public static void sendAndWaitForAck(final String userId,
                                         final String clientId,
                                         final String body,
                                         final String contentType)
    {
        send(userId, clientId, body, contentType, new BlockingSender());
    }

    private static void send(final String userId,
                             final String clientId,
                             final String body,
                             final String contentType,
                             final Sender sender)
    {
        final String methodName = "send() ";
        // These checks run before any header is built or anything is put on the bus.
        ArgAssert.assertNotBlank(userId);
        ArgAssert.assertNotBlank(clientId);
        ArgAssert.assertNotBlank(body);
        ArgAssert.assertNotBlank(contentType);

        LOG.fine(methodName, "userId=", userId, ", clientId=", clientId, ", bodyLength=", body.length(),
                ", contentType=" + contentType);

        final MessageType messageType = new MessageType();
        messageType.setUserId(userId);
        messageType.setClientId(clientId);
        messageType.setContentType(contentType);
        // The flag travels in the JSON header and comes from the strategy: false for
        // NonBlockingSender, true for BlockingSender.
        messageType.setAckRequired(sender.getAckRequired());

        final byte[] bodyAsBytes = body.getBytes(StandardCharsets.UTF_8);
        try
        {
            // A new Gson per call turns the header object into the JSON string that the bus
            // carries as the message type.
            final String messageTypeAsString = new Gson().toJson(messageType);
            sender.send(messageTypeAsString, bodyAsBytes);

            LOG.fine(methodName, "Message sent");
        }
        catch (final CollaborationBusException e)
        {
            LOG.error("Failed to send message");
            // Only bus exceptions are wrapped in the unchecked EventDeliveryException; any other
            // runtime exception from sending propagates unchanged.
            throw new EventDeliveryException("Failed to send message: ", e);
        }
    }

    /**
     * Strategy that decides how a message is put on the bus and what the ack flag in its header
     * says.
     */
    private interface Sender
    {
        void send(String messageType, byte[] body) throws CollaborationBusException;

        boolean getAckRequired();
    }

    private static class NonBlockingSender implements Sender
    {
        @Override
        public void send(final String messageType, final byte[] body) throws CollaborationBusException
        {
            // Returns as soon as the bus call returns; nothing waits for a reply.
            CBM_HANDLER.sendMessage(messageType, CHANNEL, body, null);
        }

        @Override
        public boolean getAckRequired()
        {
            return false;
        }
    }

    private static class BlockingSender implements Sender
    {
        @Override
        public void send(final String messageType, final byte[] body) throws CollaborationBusException
        {
            // Passing MESSAGE_RESPONSE_HANDLER lets its handle method store a task under the sent
            // message's sequence id. waitForAcknowledgement then looks that task up using the
            // sequence id read from the returned header.
            waitForAcknowledgement(CBM_HANDLER.sendMessage(messageType, CHANNEL, body, null, MESSAGE_RESPONSE_HANDLER));
        }

        @Override
        public boolean getAckRequired()
        {
            return true;
        }

        private static void waitForAcknowledgement(final CollaborationBusMessageHeader header)
        {
            final String methodName = "waitForAcknowledgement() ";
            final String sequenceId = header.getMessageSequenceId();
            LOG.finer(methodName, "Enter");

            // The boolean result is discarded, so a five-second timeout, a blank sequence id or a
            // missing task is only logged by the handler, and the send returns normally.
            MESSAGE_RESPONSE_HANDLER.waitForResponse(sequenceId);

            LOG.finer(methodName, "Done");
        }
    }

    /**
     * True when at least one service is registered on the channel; a null map counts as none.
     */
    public static boolean isServiceAvailable()
    {
        final ChannelDAO cd = DMFactory.getInstance().getDataMgr(ChannelDAO.class);
        final Map<Long, ChannelSversion> channelServices = cd.getAllServicesPerChannel(CHANNEL);
        return (channelServices != null) && (channelServices.size() > 0);
    }

    /**
     * Gives the negation of isServiceAvailable, computed with its own lookup.
     */
    public static boolean isServiceUnavailable()
    {
        final ChannelDAO cd = DMFactory.getInstance().getDataMgr(ChannelDAO.class);
        final Map<Long, ChannelSversion> channelServices = cd.getAllServicesPerChannel(CHANNEL);
        return (channelServices == null) || (channelServices.size() == 0);
    }
}
