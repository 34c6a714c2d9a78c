package com.jaltatia.event.example;

import com.jaltatia.event.delivery.EventSender;
import com.jaltatia.event.delivery.TokenSender;

/**
 * Plays a service that uses the event delivery library: each verb makes one library call with the
 * arguments from the command line and prints what came back.
 */
public final class DeliveryExample
{
    private DeliveryExample() { }

    public static void main(final String[] args)
    {
        final long start = System.currentTimeMillis();
        try
        {
            switch (args.length == 0 ? "" : args[0])
            {
                case "add":
                    TokenSender.add(args[1], args[2], args[3]);
                    break;
                case "update":
                    TokenSender.update(args[1], args[2], args[3], args[4]);
                    break;
                case "delete":
                    TokenSender.delete(args[1], args[2], args[3]);
                    break;
                case "send":
                    EventSender.send(args[1], args[2], args[4], args[3]);
                    break;
                case "sendAndWaitForAck":
                    EventSender.sendAndWaitForAck(args[1], args[2], args[4], args[3]);
                    break;
                case "available":
                    System.out.println("isServiceAvailable: " + EventSender.isServiceAvailable());
                    break;
                default:
                    System.out.println("verbs: add USER CLIENT TOKEN | update USER CLIENT NEW_TOKEN OLD_TOKEN"
                            + " | delete USER CLIENT TOKEN | send USER CLIENT CONTENT_TYPE BODY"
                            + " | sendAndWaitForAck USER CLIENT CONTENT_TYPE BODY | available");
                    System.exit(2);
            }
        }
        catch (final RuntimeException e)
        {
            // The library refused the call; the bus would keep the program running.
            e.printStackTrace();
            System.exit(1);
        }
        System.out.println(args[0] + " returned after " + (System.currentTimeMillis() - start) + " ms");
        // The bus keeps threads of its own running; the example is done.
        System.exit(0);
    }
}
