// Stand-in for the Babel framework's HyParView membership (not served by any registry).
// A node with HyParView.Contact=IP:PORT joins through that node; the contact and every node it
// knows become neighbours of the newcomer (a full mesh, for the small clusters this runs).
// NeighborUp once when a peer becomes a neighbour, NeighborDown when its link is lost.
package pt.unl.fct.di.novasys.babel.protocols.hyparview;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionFailed;
import pt.unl.fct.di.novasys.channel.tcp.events.TCPEvent;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

public class HyParView extends GenericProtocol {
    private static final Logger logger = LogManager.getLogger(HyParView.class);

    public static final short PROTOCOL_ID = 400;
    public static final String PAR_CONTACT = "HyParView.Contact";

    private static final byte JOIN = 0, JOIN_REPLY = 1, NEIGHBOR = 2;

    private static class MembershipMessage extends ProtoMessage {
        static final short MSG_ID = 401;
        final byte type;
        final List<Host> peers;

        MembershipMessage(byte type, List<Host> peers) {
            super(MSG_ID);
            this.type = type;
            this.peers = peers;
        }

        static final ISerializer<MembershipMessage> serializer = new ISerializer<>() {
            @Override
            public void serialize(MembershipMessage m, ByteBuf out) throws IOException {
                out.writeByte(m.type);
                out.writeInt(m.peers.size());
                for (Host h : m.peers)
                    Host.serializer.serialize(h, out);
            }

            @Override
            public MembershipMessage deserialize(ByteBuf in) throws IOException {
                byte type = in.readByte();
                List<Host> peers = new ArrayList<>();
                for (int i = in.readInt(); i > 0; i--)
                    peers.add(Host.serializer.deserialize(in));
                return new MembershipMessage(type, peers);
            }
        };
    }

    private final Host myself;
    private final Set<Host> neighbours = new HashSet<>();
    private int channelId;

    public HyParView(String protoName, Properties props, Host myself) {
        // The props argument is ignored here, while the real HyParView takes its view sizes and
        // other settings from its properties.
        super(protoName, PROTOCOL_ID);
        this.myself = myself;
    }

    @Override
    public void init(Properties props) throws HandlerRegistrationException, IOException {
        Properties channelProps = new Properties();
        channelProps.setProperty("address", myself.getAddress().getHostAddress());
        channelProps.setProperty("port", String.valueOf(myself.getPort()));
        channelId = createChannel("TCPChannel", channelProps);
        registerMessageSerializer(channelId, MembershipMessage.MSG_ID, MembershipMessage.serializer);
        registerMessageHandler(channelId, MembershipMessage.MSG_ID, this::uponMembershipMessage);
        registerChannelEventHandler(channelId, InConnectionDown.EVENT_ID, this::uponLinkLost);
        registerChannelEventHandler(channelId, OutConnectionDown.EVENT_ID, this::uponLinkLost);
        registerChannelEventHandler(channelId, OutConnectionFailed.EVENT_ID, this::uponLinkLost);

        String contact = props.getProperty(PAR_CONTACT);
        if (contact != null) {
            String[] parts = contact.split(":");
            Host h = new Host(InetAddress.getByName(parts[0]), Integer.parseInt(parts[1]));
            logger.info("Joining through " + h);
            sendMessage(channelId, new MembershipMessage(JOIN, List.of()), h);
        }
    }

    private void uponMembershipMessage(MembershipMessage m, Host from, short sourceProto, int channel) {
        if (m.type == JOIN)
            sendMessage(channelId, new MembershipMessage(JOIN_REPLY, new ArrayList<>(neighbours)), from);
        addNeighbour(from);
        if (m.type == JOIN_REPLY)
            for (Host peer : m.peers)
                if (!peer.equals(myself) && addNeighbour(peer))
                    sendMessage(channelId, new MembershipMessage(NEIGHBOR, List.of()), peer);
    }

    private boolean addNeighbour(Host peer) {
        if (!neighbours.add(peer))
            return false;
        openConnection(peer);
        logger.info("Neighbour up: " + peer);
        triggerNotification(new NeighborUp(peer));
        return true;
    }

    private void uponLinkLost(TCPEvent event, int channel) {
        // A lost neighbour is only dropped here, while HyParView proper tries to refill its active
        // view from a passive view, which this stub does not keep.
        Host peer = event.getNode();
        if (!neighbours.remove(peer)) {
            if (neighbours.isEmpty())
                logger.warn("No link to " + peer + ": " + event.getCause());
            return;
        }
        closeConnection(peer);
        logger.info("Neighbour down: " + peer);
        triggerNotification(new NeighborDown(peer, false));
    }
}
