package com.jaltatia.collaboration.bus;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.jaltatia.collaboration.util.logger.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.ChannelSversion;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Stand-in for the collaboration bus, over Hazelcast. Each JVM is one Hazelcast member, joined over
 * TCP/IP to the members on the bus address (the setting collaboration.bus.address, the loopback
 * address when it is not set), with multicast and phone-home off. A channel's messages wait in a
 * cluster queue that every receiver registered on the channel, in any JVM, takes from on a bus
 * thread, so each message reaches one receiver. A response goes to the queue of the request's
 * channel in the JVM that sent the request, where its response listener takes it.
 */
public class CollaborationBusMessageHandler
{
    private static final Logger LOG = Logger.getLogger(CollaborationBusMessageHandler.class);

    private static HazelcastInstance member;

    private final String serviceName;
    private final String serviceVersion;

    public CollaborationBusMessageHandler(final String serviceName, final String serviceVersion)
    {
        this.serviceName = serviceName;
        this.serviceVersion = serviceVersion;
    }

    public CollaborationBusMessageHeader sendMessage(final String messageType, final String channel,
            final byte[] body, final Object properties) throws CollaborationBusException
    {
        return sendMessage(messageType, channel, body, properties, null);
    }

    /**
     * The pre-send handler, when given, sees the header before the message goes out.
     */
    public CollaborationBusMessageHeader sendMessage(final String messageType, final String channel,
            final byte[] body, final Object properties, final PreSendMessageHandler preSendHandler)
            throws CollaborationBusException
    {
        final CollaborationBusMessageHeader header =
                new CollaborationBusMessageHeader(messageType, channel, null, getMemberId());
        if (preSendHandler != null)
        {
            preSendHandler.handle(header);
        }
        offer(channelQueue(channel), new CollaborationBusMessage(header, body));
        return header;
    }

    public void sendResponse(final String messageType, final CollaborationBusMessageHeader requestHeader,
            final byte[] body) throws CollaborationBusException
    {
        final CollaborationBusMessageHeader header = new CollaborationBusMessageHeader(messageType,
                requestHeader.getChannel(), requestHeader.getMessageSequenceId(), getMemberId());
        offer(responseQueue(requestHeader.getSenderMemberId(), requestHeader.getChannel()),
                new CollaborationBusMessage(header, body));
    }

    public void registerResponseListener(final String channel, final MessageReceiver receiver)
    {
        deliver(responseQueue(getMemberId(), channel), receiver);
    }

    /**
     * Also enters this service in the channel's registry, which ChannelDAO reads.
     */
    public void registerMessageReceiver(final String channel, final MessageReceiver receiver)
    {
        deliver(channelQueue(channel), receiver);
        services(channel).put(getMember().getFlakeIdGenerator("bus.services").newId(),
                new ChannelSversion(serviceName, serviceVersion, getMemberId()));
    }

    /**
     * The services registered on the channel from JVMs that are still on the bus.
     */
    public static Map<Long, ChannelSversion> getServicesPerChannel(final String channel)
    {
        final Set<String> liveMembers = getMember().getCluster().getMembers().stream()
                .map(m -> m.getUuid().toString()).collect(Collectors.toSet());
        final Map<Long, ChannelSversion> services = new HashMap<>();
        for (final Map.Entry<Long, ChannelSversion> entry : services(channel).entrySet())
        {
            if (liveMembers.contains(entry.getValue().getBusMemberId()))
            {
                services.put(entry.getKey(), entry.getValue());
            }
        }
        return services;
    }

    private static IMap<Long, ChannelSversion> services(final String channel)
    {
        return getMember().getMap("bus.services." + channel);
    }

    private static String channelQueue(final String channel)
    {
        return "bus.channel." + channel;
    }

    private static String responseQueue(final String memberId, final String channel)
    {
        return "bus.response." + memberId + "." + channel;
    }

    private static void offer(final String queue, final CollaborationBusMessage message)
            throws CollaborationBusException
    {
        try
        {
            getMember().getQueue(queue).offer(message);
        }
        catch (final RuntimeException e)
        {
            throw new CollaborationBusException("failed to send on " + queue, e);
        }
    }

    /**
     * Starts a bus thread that hands each message of the queue to the receiver. What the receiver
     * throws is logged, and delivery goes on.
     */
    private static void deliver(final String queueName, final MessageReceiver receiver)
    {
        final HazelcastInstance bus = getMember();
        final BlockingQueue<CollaborationBusMessage> queue = bus.getQueue(queueName);
        final Thread thread = new Thread(() ->
        {
            while (bus.getLifecycleService().isRunning())
            {
                try
                {
                    final CollaborationBusMessage message = queue.poll(1, TimeUnit.SECONDS);
                    if (message != null)
                    {
                        receiver.messageReceived(message);
                    }
                }
                catch (final InterruptedException e)
                {
                    return;
                }
                catch (final RuntimeException e)
                {
                    LOG.error("delivery from " + queueName + " failed", e);
                }
            }
        }, "collaboration-bus " + queueName);
        thread.setDaemon(true);
        thread.start();
    }

    private static String getMemberId()
    {
        return getMember().getCluster().getLocalMember().getUuid().toString();
    }

    private static synchronized HazelcastInstance getMember()
    {
        if (member == null)
        {
            final String address = System.getProperty("collaboration.bus.address",
                    InetAddress.getLoopbackAddress().getHostAddress());
            final Config config = new Config();
            config.setClusterName("collaboration-bus");
            config.setClassLoader(CollaborationBusMessage.class.getClassLoader());
            config.setProperty("hazelcast.phone.home.enabled", "false");
            config.setProperty("hazelcast.socket.bind.any", "false");
            config.setProperty("hazelcast.shutdownhook.policy", "GRACEFUL");
            final NetworkConfig network = config.getNetworkConfig();
            network.getInterfaces().setEnabled(true).addInterface(address);
            final JoinConfig join = network.getJoin();
            join.getMulticastConfig().setEnabled(false);
            join.getAutoDetectionConfig().setEnabled(false);
            join.getTcpIpConfig().setEnabled(true).addMember(address);
            member = Hazelcast.newHazelcastInstance(config);
        }
        return member;
    }
}
