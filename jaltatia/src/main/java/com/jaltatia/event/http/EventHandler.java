/*
 * Builds an EventEntry from a message's user and client ids (as the SessionKey id), content type
 * and body, and writes it to the event data grid with an expiry of 1000.
 */
package com.jaltatia.event.http;

import com.jaltatia.collaboration.util.logger.Logger;
import com.jaltatia.event.delivery.LoggerWrapper;
import com.jaltatia.event.delivery.MessageType;
import com.jaltatia.event.delivery.SessionKey;
import com.jaltatia.zephyr.services.event.delivery.datagrid.EventDeliveryDataGrid;
import com.jaltatia.zephyr.services.event.delivery.space.EventEntry;

public class EventHandler {
	private static final LoggerWrapper LOG = new LoggerWrapper(Logger.getLogger(EventHandler.class));

	public EventHandler() {		
	}

	public void handleAdd(MessageType message, String body) {
		LOG.fine("handleAdd() body=", body);
		EventEntry entry = new EventEntry();
		SessionKey sessionKey = new SessionKey(message.getUserId(), message.getClientId());
		entry.setSessionKey(sessionKey.getId());
		entry.setContentType(message.getContentType());
		entry.setBody(body);
		writeToSpace(entry, 1000L);	
	}
	
	private void writeToSpace(final Object entry, final long expiryTime) {
		final String methodName = "writeToSpace() ";
		
		LOG.fine(methodName, entry);
		try {			
			EventDeliveryDataGrid.getInstance().write(entry, expiryTime);
	
		} catch (final Exception e) {
			// The failure is logged and rethrown, so the message receiver aborts and sends no
			// acknowledgement.
			LOG.error(methodName, "failed to write to grid!", e);
			throw e;
		}
	}

}
