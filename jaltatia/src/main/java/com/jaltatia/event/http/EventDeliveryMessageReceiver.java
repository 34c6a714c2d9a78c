/*
 * Consumes collaboration bus messages whose header carries a JSON MessageType and whose body
 * carries the payload. A message is rejected with IllegalArgumentException unless the header
 * parses and names a client id, user id and content type, and the UTF-8 body is non-blank. Token
 * content goes to TokenHandler, and everything else is written as an event by EventHandler. When
 * the header asks for it, a "processed" reply is sent back only after the handler returns
 * normally.
 */
package com.jaltatia.event.http;

import com.jaltatia.collaboration.bus.CollaborationBusException;
import com.jaltatia.collaboration.bus.CollaborationBusMessage;
import com.jaltatia.collaboration.bus.CollaborationBusMessageHandler;
import com.jaltatia.collaboration.bus.MessageReceiver;
import com.jaltatia.collaboration.bus.factory.CollaborationBusFactory;
import com.jaltatia.collaboration.util.logger.Logger;
import com.jaltatia.commons.lang.ArgAssert;
import com.jaltatia.event.delivery.LoggerWrapper;
import com.jaltatia.event.delivery.MessageType;
import com.jaltatia.event.delivery.TokenSender;
import com.jaltatia.zephyr.platform.dal.api.ServiceDescriptor;
import com.jaltatia.zephyr.platform.dal.api.ServiceUtil;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;

public class EventDeliveryMessageReceiver implements MessageReceiver {
	private static final LoggerWrapper LOG = new LoggerWrapper(Logger.getLogger(EventDeliveryMessageReceiver.class));
	/**
	 * This counter is static, so it is shared by all receiver instances. It is incremented before
	 * validation, so rejected messages are counted too, and the logged value is the count before
	 * this message.
	 */
	private static AtomicLong numMessagesReceived = new AtomicLong();
	private TokenHandler tokenHandler;
	private EventHandler eventHandler;
	
	public EventDeliveryMessageReceiver() {
		tokenHandler = new TokenHandler();
		eventHandler = new EventHandler();
	}
	
	@Override
	public void messageReceived(CollaborationBusMessage message) {
		String methodName = "messageReceived() ";
		LOG.fine(methodName, message, " Request: " , numMessagesReceived);
		numMessagesReceived.getAndIncrement();
		ArgAssert.assertNotNull(message);
		MessageType messageType = getMessageTypeFromMessage(message);
		// Rejection throws to the bus caller, so no handler runs and no acknowledgement is sent.
		if (messageType == null || !isValidMessageType(messageType)) {
			String errorMessage = "message type is invalid "; 
			LOG.error(methodName, errorMessage, messageType);
			throw new IllegalArgumentException(errorMessage);
		}
		
		final String body = getBodyFromMessageAsString(message);
		if (StringUtils.isBlank(body)) {
			String errorMessage = "message has empty body";
			LOG.error(methodName, errorMessage);
			throw new IllegalArgumentException(errorMessage);			
		}
		
		if (TokenSender.CONTENT_TYPE.equals(messageType.getContentType())) {
			tokenHandler.handleTokenMessage(messageType, body);					
		} else {
			eventHandler.handleAdd(messageType, body);
		}
		
		// An exception from either handler skips this step, so acknowledgement means the handler
		// finished.
		if (messageType.getAckRequired()) {
			sendAcknowledgeResponseMessage(message);
		}
	}

	private void sendAcknowledgeResponseMessage(CollaborationBusMessage message) {
		final String methodName = "sendAcknowledgeResponseMessage() ";
		LOG.fine(methodName, "enter");
		try {
			// The reply goes through the handler for this service's own name and version and
			// reuses the original header so it pairs with the request. Send failures are only
			// logged.
			final ServiceDescriptor svc = ServiceUtil.getServiceDescriptor();
			final CollaborationBusMessageHandler cbmHandler = CollaborationBusFactory
					.getCollaborationBusMessageHandlerInstance(svc.getName(), svc.getVersion());
			cbmHandler.sendResponse("response", message.getHeader(), "processed".getBytes(StandardCharsets.UTF_8));
			LOG.fine(methodName, "response sent for sequenceId=", message.getHeader().getMessageSequenceId());
		} catch (CollaborationBusException e) {
			LOG.error(methodName, "failed to send response", e);
		}
		
	}

	private boolean isValidMessageType(MessageType messageType) {
		if (StringUtils.isBlank(messageType.getClientId()) ||
			StringUtils.isBlank(messageType.getUserId()) || 
			StringUtils.isBlank(messageType.getContentType())) 
			return false;

		return true;
	}

	private MessageType getMessageTypeFromMessage(CollaborationBusMessage message) {
		String methodName = "getMessageTypeFromMessage() ";
		String messageTypeAsString = message.getHeader().getMessageType();
		if (StringUtils.isBlank(messageTypeAsString)) {
			LOG.error(methodName, "message type is blank");
			return null;
		}
		
		try {
			// A missing ackRequired is set to false so that the later getAckRequired() check never
			// unboxes null. Any parse failure is logged and mapped to null, which rejects the
			// message.
			MessageType messageType = new Gson().fromJson(messageTypeAsString, MessageType.class); 
			if (messageType.getAckRequired() == null) {
				messageType.setAckRequired(false);
			}
			return messageType;
			
		} catch (Exception e) {
			LOG.error(methodName, e.getMessage());
			return null;
		}
	}

	private String getBodyFromMessageAsString(CollaborationBusMessage message) {
		// A null body becomes "", which messageReceived then rejects as blank.
		final byte[] body = message.getBody();
		if (body != null) {
			return new String(body, StandardCharsets.UTF_8);
		}
		return "";
	}
	
	public static long getMessagesReceived() {
		return numMessagesReceived.get();
	}
}
