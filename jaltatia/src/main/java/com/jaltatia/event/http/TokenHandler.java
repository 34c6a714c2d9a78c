/*
 * Turns JSON token messages into changes in the event-delivery data grid. handleTokenMessage
 * parses the body with Gson and rejects it unless an action and a non-blank token id are present,
 * then dispatches ADD, UPDATE or DELETE. An add builds an entry from the message's user and client
 * ids plus the token id, and writes it only if the grid does not already hold that id. An update
 * adds the new id and then deletes the old one. Each path bumps a counter in the shared
 * TokenStatistics singleton.
 */
package com.jaltatia.event.http;

import com.jaltatia.collaboration.util.logger.Logger;
import com.jaltatia.event.delivery.LoggerWrapper;
import com.jaltatia.event.delivery.MessageType;
import com.jaltatia.event.delivery.SecureTokenBody;
import com.jaltatia.event.delivery.TokenStatistics;
import com.jaltatia.zephyr.services.event.delivery.datagrid.EventDeliveryDataGrid;
import com.jaltatia.zephyr.services.event.delivery.space.SecureTokenEntry;
import com.google.gson.Gson;

import org.apache.commons.lang3.StringUtils;

final class TokenHandler
{
    private static final LoggerWrapper LOG = new LoggerWrapper(
            Logger.getLogger(TokenHandler.class));

    private final TokenStatistics statistics = TokenStatistics.getInstance();

    public void handleTokenMessage (MessageType messageType, String body)
    {
        final String methodName = "handleTokenMessage() ";
        LOG.fine(methodName, "body=", body);

        // convert body to SecureTokenBody object
        SecureTokenBody secureTokenBody = new Gson().fromJson(body, SecureTokenBody.class);

        // check if the required token properties was set
        boolean requiredPropsSet = isRequiredTokenPropertiesValid(secureTokenBody);

        // An invalid message is dropped here, and the validator has already logged why. Checking
        // for a null action first matters because switching on a null enum throws
        // NullPointerException.
        if (requiredPropsSet)
        {
            switch (secureTokenBody.getAction())
            {
                case ADD:
                    handleAdd(messageType, secureTokenBody);
                    break;
                case UPDATE:
                    handleUpdate(messageType, methodName, secureTokenBody);
                    break;
                case DELETE:
                    // A delete needs only the token id; the message's user and client ids play no
                    // part.
                    deleteTokenFromSpace(secureTokenBody.getTokenId());
                    break;

                default:
                    LOG.error(methodName, "action not supported");
                    break;
            }
        }
    }

    private void handleAdd (MessageType messageType, SecureTokenBody secureTokenBody)
    {
        SecureTokenEntry tokenEntry = getTokenEntryFromMessage(messageType, secureTokenBody);

        // Duplicate adds are counted as ignored and leave the grid untouched.
        if (EventDeliveryDataGrid.getInstance().isTokenRegistered(tokenEntry.getId()))
        {
            statistics.incrNumAddTokenIgnoredRequests();
            LOG.fine("handleAdd() done: token already registered, ignored. ",
                    tokenEntry);
        }
        else
        {
            statistics.incrNumAddTokenRequests();
            writeToSpace(tokenEntry);
        }
    }

    /**
     * methodName comes from the caller, so these log lines carry the handleTokenMessage prefix.
     */
    private void handleUpdate (MessageType messageType, String methodName,
            SecureTokenBody secureTokenBody)
    {
        String oldTokenId = secureTokenBody.getOldTokenId();

        // The token id is already known to be non-blank, so equal ids mean there is nothing to
        // change. A null old id compares unequal here and falls to the blank check below. Example:
        // tokenId "b" with oldTokenId "a" takes the middle branch, while tokenId "b" with
        // oldTokenId "b" is rejected.
        if (StringUtils.equals(secureTokenBody.getTokenId(), secureTokenBody.getOldTokenId()))
        {
            statistics.incrNumInvalidUpdateTokenRequests();
            LOG.fine(methodName, "new token id and old token id are the same, no update needed.");
        }
        else if (StringUtils.isNotBlank(oldTokenId))
        {
            statistics.incrNumUpdateTokenRequests();
            // The new entry is added before the old one is removed. If the new id is already
            // registered, the add is ignored but the old id is still deleted.
            handleAdd(messageType, secureTokenBody);
            deleteTokenFromSpace(secureTokenBody.getOldTokenId());
        }
        else
        {
            statistics.incrNumInvalidUpdateTokenRequests();
            LOG.error(methodName, "old token id is blank, therefore token can not be updated");
        }
    }

    private boolean isRequiredTokenPropertiesValid (
            SecureTokenBody secureTokenBody)
    {
        final String methodName = "isRequiredTokenPropertiesValid() ";

        if (secureTokenBody.getAction() == null)
        {
            LOG.error(methodName, "action is null");
            return false;
        }
        if (StringUtils.isBlank(secureTokenBody.getTokenId()))
        {
            LOG.error(methodName, "tokenId is blank");
            return false;
        }

        return true;
    }

    /**
     * The entry id is the token id, which is the key that isTokenRegistered and deleteToken use.
     */
    private SecureTokenEntry getTokenEntryFromMessage (MessageType messageType,
            SecureTokenBody secureTokenBody)
    {
        SecureTokenEntry entry = new SecureTokenEntry();
        entry.setUserId(messageType.getUserId());
        entry.setClientId(messageType.getClientId());
        entry.setId(secureTokenBody.getTokenId());
        return entry;
    }

    private void deleteTokenFromSpace (String tokenId)
    {
        final String methodName = "deleteTokenFromSpace() ";
        LOG.fine(methodName, tokenId);
        try
        {
            // The counter is bumped before the grid call, so it counts attempts, including ones
            // that fail. Failures are logged and not passed on to the caller.
            statistics.incrNumDeleteTokenRequests();
            EventDeliveryDataGrid.getInstance().deleteToken(tokenId);
        }
        catch (Exception e)
        {
            LOG.error(methodName, "failed to write to grid!", e);
        }
    }

    private void writeToSpace (SecureTokenEntry tokenEntry)
    {
        final String methodName = "writeToSpace() ";
        LOG.fine(methodName, tokenEntry);

        try
        {
            // Lease time of one day
            long leaseTime = 86400000L;

            // The lease is in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, one day. Write
            // errors are logged and rethrown, so no ack is sent and an update keeps its old id.
            EventDeliveryDataGrid.getInstance().write(tokenEntry, leaseTime);
        }
        catch (Exception e)
        {
            LOG.error(methodName, "failed to write to grid!", e);
            throw e;
        }
    }
}
