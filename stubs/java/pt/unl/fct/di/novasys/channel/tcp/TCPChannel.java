// Stand-in for the Babel framework's TCP channel (not served by any registry).
// Listens at properties "address" and "port". A dialling side first sends its listening Host,
// so the accepting side knows a peer by its listen address. Messages go out on the out-connection
// to a host and come in on in-connections, as frames of message id, source protocol and the
// serializer's bytes.
package pt.unl.fct.di.novasys.channel.tcp;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionUp;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionFailed;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionUp;
import pt.unl.fct.di.novasys.channel.tcp.events.TCPEvent;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

public class TCPChannel {
    private static final Logger logger = LogManager.getLogger(TCPChannel.class);

    public interface MessageListener {
        void deliver(ProtoMessage msg, Host from, short sourceProto);
    }

    private final Host self;
    private final ServerSocket server;
    private final Map<Short, ISerializer<ProtoMessage>> serializers = new ConcurrentHashMap<>();
    private final Map<Short, MessageListener> listeners = new ConcurrentHashMap<>();
    private final Map<Short, List<Consumer<TCPEvent>>> eventListeners = new ConcurrentHashMap<>();
    private final Map<Host, Out> out = new HashMap<>();

    private static class Out {
        Socket socket;
        DataOutputStream stream;
        final List<byte[]> queued = new ArrayList<>();
    }

    public TCPChannel(Properties props) throws IOException {
        // Only address and port are read, and this stub sends no heartbeats, so a silent peer is
        // noticed only when its socket closes or fails; Babel's TCPChannel reads heartbeat
        // settings from the same properties.
        InetAddress address = InetAddress.getByName(props.getProperty("address"));
        self = new Host(address, Integer.parseInt(props.getProperty("port")));
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, self.getPort()));
        Thread acceptor = new Thread(this::accept, "tcp-accept-" + self);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    @SuppressWarnings("unchecked")
    public void registerSerializer(short msgId, ISerializer<? extends ProtoMessage> serializer) {
        serializers.put(msgId, (ISerializer<ProtoMessage>) serializer);
    }

    /** Returns false when another listener already has this message id. */
    public boolean registerListener(short msgId, MessageListener listener) {
        return listeners.putIfAbsent(msgId, listener) == null;
    }

    public void registerEventListener(short eventId, Consumer<TCPEvent> listener) {
        eventListeners.computeIfAbsent(eventId, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    private void fire(TCPEvent event) {
        eventListeners.getOrDefault(event.getId(), List.of()).forEach(l -> l.accept(event));
    }

    public synchronized void openConnection(Host peer) {
        if (out.containsKey(peer))
            return;
        Out o = new Out();
        out.put(peer, o);
        Thread t = new Thread(() -> connect(peer, o), "tcp-out-" + peer);
        t.setDaemon(true);
        t.start();
    }

    public synchronized void closeConnection(Host peer) {
        Out o = out.remove(peer);
        if (o != null && o.socket != null)
            try { o.socket.close(); } catch (IOException ignored) { }
    }

    public void sendMessage(ProtoMessage msg, Host peer, short sourceProto) {
        ISerializer<ProtoMessage> serializer = serializers.get(msg.getId());
        if (serializer == null) {
            logger.error("No serializer for message " + msg.getId());
            return;
        }
        ByteBuf buf = Unpooled.buffer();
        try {
            buf.writeShort(msg.getId());
            buf.writeShort(sourceProto);
            serializer.serialize(msg, buf);
        } catch (IOException e) {
            logger.error("Could not serialize message " + msg.getId(), e);
            return;
        }
        byte[] frame = new byte[buf.readableBytes()];
        buf.readBytes(frame);
        synchronized (this) {
            openConnection(peer);
            Out o = out.get(peer);
            if (o.stream == null) {
                o.queued.add(frame);
                return;
            }
            write(o, frame);
        }
    }

    private void write(Out o, byte[] frame) {
        // A failed write only closes the socket and reports no failed message, whereas Babel tells
        // the sending protocol through its message failure handler.
        try {
            o.stream.writeInt(frame.length);
            o.stream.write(frame);
            o.stream.flush();
        } catch (IOException e) {
            // the reader of this connection sees the socket closed and reports it down
            try { o.socket.close(); } catch (IOException ignored) { }
        }
    }

    private void connect(Host peer, Out o) {
        Socket socket = new Socket();
        try {
            // The connect timeout is fixed at 3000 ms here, whereas Babel's TCPChannel takes it
            // from its properties.
            socket.connect(new InetSocketAddress(peer.getAddress(), peer.getPort()), 3000);
            DataOutputStream stream = new DataOutputStream(socket.getOutputStream());
            ByteBuf hello = Unpooled.buffer();
            Host.serializer.serialize(self, hello);
            stream.write(hello.array(), hello.arrayOffset(), hello.readableBytes());
            synchronized (this) {
                if (out.get(peer) != o) {
                    socket.close();
                    return;
                }
                o.socket = socket;
                o.stream = stream;
                o.queued.forEach(f -> write(o, f));
                o.queued.clear();
            }
        } catch (IOException e) {
            try { socket.close(); } catch (IOException ignored) { }
            if (removeOut(peer, o))
                fire(new OutConnectionFailed<>(peer, e));
            return;
        }
        fire(new OutConnectionUp(peer, null));
        IOException cause = null;
        try {
            while (socket.getInputStream().read() >= 0) { }
        } catch (IOException e) {
            cause = e;
        }
        if (removeOut(peer, o))
            fire(new OutConnectionDown(peer, cause));
    }

    private synchronized boolean removeOut(Host peer, Out o) {
        return out.remove(peer, o);
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> receive(socket), "tcp-in-" + socket.getRemoteSocketAddress());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                logger.error("Accept failed on " + self, e);
            }
        }
    }

    private void receive(Socket socket) {
        Host peer;
        DataInputStream in;
        try {
            in = new DataInputStream(socket.getInputStream());
            byte[] address = new byte[in.readByte()];
            in.readFully(address);
            peer = new Host(InetAddress.getByAddress(address), in.readUnsignedShort());
        } catch (IOException e) {
            try { socket.close(); } catch (IOException ignored) { }
            return;
        }
        fire(new InConnectionUp(peer, null));
        IOException cause = null;
        try {
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                deliver(frame, peer);
            }
        } catch (EOFException e) {
            // the peer closed the connection
        } catch (IOException e) {
            cause = e;
        }
        try { socket.close(); } catch (IOException ignored) { }
        fire(new InConnectionDown(peer, cause));
    }

    private void deliver(byte[] frame, Host peer) {
        ByteBuf buf = Unpooled.wrappedBuffer(frame);
        short msgId = buf.readShort();
        short sourceProto = buf.readShort();
        ISerializer<ProtoMessage> serializer = serializers.get(msgId);
        MessageListener listener = listeners.get(msgId);
        if (serializer == null || listener == null) {
            logger.warn("No handler for message " + msgId + " from " + peer);
            return;
        }
        try {
            listener.deliver(serializer.deserialize(buf), peer, sourceProto);
        } catch (IOException | RuntimeException e) {
            logger.error("Could not deserialize message " + msgId + " from " + peer, e);
        }
    }
}
