/*
 * Pairs each sent message with its reply so a sender can block until the reply arrives. handle
 * creates an uncompleted FutureTask keyed by the message's sequence id. messageReceived runs the
 * task whose key matches the reply's response-to sequence id, completing it with TRUE.
 * waitForResponse waits up to five seconds on that task and then removes it. The listeners map is
 * the only state shared between the sending and receiving sides, and the task must be stored
 * before waitForResponse looks it up, or the wait returns false immediately.
 */
package com.jaltatia.event.delivery;

import com.jaltatia.collaboration.bus.CollaborationBusMessage;
import com.jaltatia.collaboration.bus.CollaborationBusMessageHeader;
import com.jaltatia.collaboration.bus.MessageReceiver;
import com.jaltatia.collaboration.bus.PreSendMessageHandler;
import com.jaltatia.collaboration.util.logger.Logger;
import com.jaltatia.commons.lang.ArgAssert;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class MessageResponseHandler implements MessageReceiver, PreSendMessageHandler
{
    private static final LoggerWrapper LOG = new LoggerWrapper(Logger.getLogger(MessageResponseHandler.class));

    /**
     * Keyed by message sequence id; an entry lasts from handle until waitForResponse finishes,
     * whatever the outcome.
     */
    private final ConcurrentMap<String, FutureTask<Boolean>> listeners= new ConcurrentHashMap<String, FutureTask<Boolean>>();

    /**
     * Upper bound on how long waitForResponse blocks: 5 * 1000 = 5000 ms.
     */
    private static final long TIMEOUT_IN_MILLISECONDS = 5 * 1000L;

    @Override
    public void messageReceived(final CollaborationBusMessage message)
    {
        ArgAssert.assertNotNull(message);

        final String methodName = "messageReceived() ";
          LOG.fine(methodName, "enter");

          final CollaborationBusMessageHeader header = message.getHeader();
          if (header != null)
          {
              final String sequenceId = header.getResponseToSequenceId();
              if (StringUtils.isNotBlank(sequenceId))
              {
                  // A reply arriving after the waiter timed out finds its entry already removed
                  // and takes the no-listener branch. A reply arriving before the wait starts
                  // completes the task early, and the later get returns TRUE at once.
                  final FutureTask<Boolean> task = this.listeners.get(sequenceId);
                  if (task != null)
                  {
                      LOG.fine(methodName, "responding to ", sequenceId);
                      // Running the FutureTask stores TRUE as its result and releases any thread
                      // blocked in task.get; running an already completed task does nothing.
                      task.run();
                  }
                  else
                  {
                      LOG.error(methodName, "no listener for sequenceId=", sequenceId);
                  }
              }
              else
              {
                  LOG.error(methodName, "blank sequence id");
              }
          }
          else
          {
              LOG.error(methodName, "message did not have a header");
          }
          LOG.fine(methodName, "done");
    }

    public boolean waitForResponse(final String sequenceId)
    {
        final String methodName = "waitForResponse() ";
        LOG.fine(methodName, "enter");

        if (StringUtils.isBlank(sequenceId))
        {
            LOG.error(methodName, "sequenceId is blank");
            return false;
        }

        final FutureTask<Boolean> task = this.listeners.get(sequenceId);
        if (task == null)
        {
            LOG.error(methodName, "no listener for sequenceId=", sequenceId);
            return false;
        }

        try
        {
            // Yields TRUE once messageReceived has run the task; otherwise get throws after 5000
            // ms.
            return task.get(TIMEOUT_IN_MILLISECONDS, TimeUnit.MILLISECONDS);
        }
        catch (final Exception e)
        {
            // A timeout, an interruption or any other failure from get ends here and reports
            // false.
            LOG.error(methodName, "response timeout sequenceId=", sequenceId);
            return false;
        }
        finally
        {
            // Removing the entry in finally drops it on every exit after the lookup, so answered
            // and timed-out messages do not stay in the map.
            this.listeners.remove(sequenceId);
            LOG.fine(methodName, "done");
        }
    }

    //handle() is called when a message is sent.
    @Override
    public void handle(final CollaborationBusMessageHeader header)
    {
        ArgAssert.assertNotNull(header);

        final String sequenceId = header.getMessageSequenceId();
        // Blank ids are skipped, and waitForResponse rejects them as well. A repeated id replaces
        // the earlier task.
        if (StringUtils.isNotBlank(sequenceId))
        {
            final FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>()
            {
                @Override
                public Boolean call() throws Exception {
                    return Boolean.TRUE;
                }
            });
            this.listeners.put(sequenceId, task);
            LOG.fine("handle() - created task for sequenceId=", sequenceId);
        }
    }

    /**
     * Counts the stored tasks whose wait has not yet finished.
     */
    public int getNumTasksWaitingForResponse() {
        return this.listeners.size();
    }
}
