package org.openspaces.events;

import org.openspaces.core.GigaSpace;
import org.springframework.transaction.TransactionStatus;

/**
 * Stand-in for the data grid's event listener: told of each entry that its container matches.
 */
public interface SpaceDataEventListener<T>
{
    void onEvent(T data, GigaSpace gigaSpace, TransactionStatus txStatus, Object source);
}
