/*
 * Floods broadcasts over a TCP channel of its own, bound to the address and port of myself and
 * created in init. HyParView's NeighborUp and NeighborDown notifications grow and shrink the
 * neighbour set, opening or closing a connection only when the set actually changes. A local
 * BroadcastRequest and an incoming GossipMessage both go through deliverAndForward. There, the
 * received set of message ids decides whether a message is new, in which case it is delivered and
 * forwarded, or a repeat, in which case it is dropped. init must run before any handler, since the
 * handlers use the channel id it stores.
 */
package tardis.cfl.app;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.notifications.BroadcastDelivery;
import pt.unl.fct.di.novasys.babel.protocols.dissemination.requests.BroadcastRequest;
import pt.unl.fct.di.novasys.babel.protocols.general.notifications.ChannelAvailableNotification;
import pt.unl.fct.di.novasys.babel.protocols.hyparview.HyParView;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Eager-push gossip: every broadcast is delivered here and sent to every neighbour; a message
 * seen for the first time is delivered and forwarded to every other neighbour, a repeat is
 * dropped. Neighbours are the HyParView peers, at their port + 1.
 */
public class EagerPushGossipBroadcast extends GenericProtocol {
    private static final Logger logger = LogManager.getLogger(EagerPushGossipBroadcast.class);

    public static final short PROTO_ID = 1600;
    public static final String PROTO_NAME = "EagerPushGossipBroadcast";

    /**
     * Wire layout is the two UUID halves as 8-byte longs, then the sender in Host's own encoding,
     * then a 4-byte length and that many content bytes; deserialize reads the same fields in the
     * same order. A 10-byte payload therefore takes 16 + host + 4 + 10 bytes.
     */
    private static class GossipMessage extends ProtoMessage {
        static final short MSG_ID = 1601;
        final UUID mid;
        final Host sender;
        final byte[] content;

        GossipMessage(UUID mid, Host sender, byte[] content) {
            super(MSG_ID);
            this.mid = mid;
            this.sender = sender;
            this.content = content;
        }

        static final ISerializer<GossipMessage> serializer = new ISerializer<>() {
            @Override
            public void serialize(GossipMessage m, ByteBuf out) throws IOException {
                out.writeLong(m.mid.getMostSignificantBits());
                out.writeLong(m.mid.getLeastSignificantBits());
                Host.serializer.serialize(m.sender, out);
                out.writeInt(m.content.length);
                out.writeBytes(m.content);
            }

            @Override
            public GossipMessage deserialize(ByteBuf in) throws IOException {
                UUID mid = new UUID(in.readLong(), in.readLong());
                Host sender = Host.serializer.deserialize(in);
                byte[] content = new byte[in.readInt()];
                in.readBytes(content);
                return new GossipMessage(mid, sender, content);
            }
        };
    }

    private final Host myself;
    private final Set<Host> neighbours = new HashSet<>();
    /**
     * Holds the id of every message handled here, including ones this node created itself; nothing
     * removes entries, so a copy arriving much later is still recognised as a repeat.
     */
    private final Set<UUID> received = new HashSet<>();
    private int channelId;

    public EagerPushGossipBroadcast(String protoName, Properties props, Host myself) {
        super(protoName, PROTO_ID);
        this.myself = myself;
    }

    @Override
    public void init(Properties props) throws HandlerRegistrationException, IOException {
        Properties channelProps = new Properties();
        channelProps.setProperty("address", myself.getAddress().getHostAddress());
        channelProps.setProperty("port", String.valueOf(myself.getPort()));
        // The id returned here is used by every later sendMessage, so handlers must not run before
        // init.
        channelId = createChannel("TCPChannel", channelProps);
        registerMessageSerializer(channelId, GossipMessage.MSG_ID, GossipMessage.serializer);
        registerMessageHandler(channelId, GossipMessage.MSG_ID, this::uponGossipMessage);
        registerRequestHandler(BroadcastRequest.REQUEST_ID, this::uponBroadcastRequest);
        subscribeNotification(NeighborUp.NOTIFICATION_ID, this::uponNeighborUp);
        subscribeNotification(NeighborDown.NOTIFICATION_ID, this::uponNeighborDown);
        // Tells other protocols the channel id, so they can, for example, register channel event
        // handlers on this channel.
        triggerNotification(new ChannelAvailableNotification(PROTO_ID, PROTO_NAME, channelId, "TCPChannel", myself));
    }

    private void uponNeighborUp(NeighborUp not, short sourceProto) {
        // A NeighborUp with the same notification id from any protocol other than HyParView is
        // ignored.
        if (sourceProto != HyParView.PROTOCOL_ID)
            return;
        Host h = new Host(not.getPeer().getAddress(), not.getPeer().getPort() + 1);
        // add is false for a peer already in the set, so a repeated NeighborUp opens no second
        // connection.
        if (neighbours.add(h))
            openConnection(h);
    }

    private void uponNeighborDown(NeighborDown not, short sourceProto) {
        if (sourceProto != HyParView.PROTOCOL_ID)
            return;
        Host h = new Host(not.getPeer().getAddress(), not.getPeer().getPort() + 1);
        // Only a peer that was in the set is closed; a NeighborDown for an unknown peer does
        // nothing.
        if (neighbours.remove(h))
            closeConnection(h);
    }

    private void uponBroadcastRequest(BroadcastRequest request, short sourceProto) {
        // Each request gets a fresh random id, and from is null, which equals no host, so every
        // neighbour gets the message. Because the id is recorded before sending, copies that
        // neighbours echo back are dropped.
        deliverAndForward(new GossipMessage(UUID.randomUUID(), request.getSender(), request.getPayload()), null);
    }

    private void uponGossipMessage(GossipMessage msg, Host from, short sourceProto, int channel) {
        deliverAndForward(msg, from);
    }

    private void deliverAndForward(GossipMessage msg, Host from) {
        // Set.add returns false for an id already seen, and returning here is what stops the
        // flood: each node delivers and forwards a given message at most once.
        if (!received.add(msg.mid))
            return;
        // Delivery comes before forwarding, so the originating node also receives a
        // BroadcastDelivery of its own broadcast.
        triggerNotification(new BroadcastDelivery(msg.mid, msg.sender, msg.content));
        for (Host h : neighbours)
            if (!h.equals(from))
                sendMessage(channelId, msg, h);
        // The count logged is the whole neighbour set, including the neighbour the message came
        // from, not the number of copies sent.
        logger.debug("Gossiped " + msg.mid + " to " + neighbours.size() + " neighbours");
    }
}
