// Stand-in for the Babel framework (not served by any registry): a protocol with one event thread.
// Every handler of a protocol runs on that thread, in arrival order; what arrives before the
// thread starts waits in its queue; a handler that throws is logged and the thread goes on.
package pt.unl.fct.di.novasys.babel.core;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.channel.tcp.TCPChannel;
import pt.unl.fct.di.novasys.channel.tcp.events.TCPEvent;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

public abstract class GenericProtocol {
    private static final Logger logger = LogManager.getLogger(GenericProtocol.class);

    public interface NotificationHandler<T extends ProtoNotification> {
        void uponNotification(T notification, short sourceProto);
    }

    public interface RequestHandler<T extends ProtoRequest> {
        void uponRequest(T request, short sourceProto);
    }

    public interface ChannelEventHandler<T extends TCPEvent> {
        void handleEvent(T event, int channelId);
    }

    public interface MessageInHandler<T extends ProtoMessage> {
        void receive(T msg, Host from, short sourceProto, int channelId);
    }

    private final String protoName;
    private final short protoId;
    private final BlockingQueue<Runnable> events = new LinkedBlockingQueue<>();
    private final Map<Short, RequestHandler<ProtoRequest>> requestHandlers = new ConcurrentHashMap<>();
    private volatile Thread eventThread;
    private int defaultChannel = -1;

    public GenericProtocol(String protoName, short protoId) {
        this.protoName = protoName;
        this.protoId = protoId;
    }

    public abstract void init(Properties props) throws HandlerRegistrationException, IOException;

    public short getProtoId() {
        return protoId;
    }

    void enqueue(Runnable event) {
        events.add(event);
    }

    protected final void startEventThread() {
        eventThread = new Thread(() -> {
            while (true) {
                try {
                    events.take().run();
                } catch (InterruptedException e) {
                    return;
                } catch (Throwable t) {
                    logger.error("Handler of " + protoName + " failed", t);
                }
            }
        }, protoName);
        eventThread.start();
    }

    protected final boolean hasProtocolThreadStarted() {
        return eventThread != null;
    }

    @SuppressWarnings("unchecked")
    protected final <V extends ProtoNotification> void subscribeNotification(short id, NotificationHandler<V> handler)
            throws HandlerRegistrationException {
        Babel.getInstance().subscribe(id, this, (NotificationHandler<ProtoNotification>) handler);
    }

    protected final void triggerNotification(ProtoNotification notification) {
        Babel.getInstance().notify(notification, protoId);
    }

    @SuppressWarnings("unchecked")
    protected final <V extends ProtoRequest> void registerRequestHandler(short id, RequestHandler<V> handler)
            throws HandlerRegistrationException {
        if (requestHandlers.putIfAbsent(id, (RequestHandler<ProtoRequest>) handler) != null)
            throw new HandlerRegistrationException("Request " + id + " already has a handler in " + protoName);
    }

    protected final void sendRequest(ProtoRequest request, short destProtoId) {
        GenericProtocol dest = Babel.getInstance().getProtocol(destProtoId);
        RequestHandler<ProtoRequest> handler = dest == null ? null : dest.requestHandlers.get(request.getId());
        if (handler == null) {
            logger.error("No handler for request " + request.getId() + " in protocol " + destProtoId);
            return;
        }
        dest.enqueue(() -> handler.uponRequest(request, protoId));
    }

    protected final int createChannel(String channelName, Properties props) throws IOException {
        if (!"TCPChannel".equals(channelName))
            throw new IOException("Unknown channel " + channelName);
        int id = Babel.getInstance().createChannel(props);
        // Only the name TCPChannel is known to this stub, and any other name gives an IOException,
        // while Babel creates any channel whose initializer was registered with it.
        if (defaultChannel < 0)
            defaultChannel = id;
        return id;
    }

    protected final void registerSharedChannel(int channelId) {
        // This stub only looks the channel up, whereas in Babel the protocol also registers its
        // interest in the channel, and that channel becomes its default when none is set yet.
        Babel.getInstance().getChannel(channelId);
    }

    protected final void setDefaultChannel(int channelId) {
        defaultChannel = channelId;
    }

    @SuppressWarnings("unchecked")
    protected final <V extends TCPEvent> void registerChannelEventHandler(int channelId, short eventId,
            ChannelEventHandler<V> handler) {
        Babel.getInstance().getChannel(channelId)
                .registerEventListener(eventId, e -> enqueue(() -> handler.handleEvent((V) e, channelId)));
    }

    @SuppressWarnings("unchecked")
    protected final <V extends ProtoMessage> void registerMessageHandler(int channelId, short msgId,
            MessageInHandler<V> handler) throws HandlerRegistrationException {
        if (!Babel.getInstance().getChannel(channelId).registerListener(msgId,
                (m, from, source) -> enqueue(() -> handler.receive((V) m, from, source, channelId))))
            throw new HandlerRegistrationException("Message " + msgId + " already has a handler on channel " + channelId);
    }

    protected final void registerMessageSerializer(int channelId, short msgId, ISerializer<? extends ProtoMessage> serializer) {
        Babel.getInstance().getChannel(channelId).registerSerializer(msgId, serializer);
    }

    protected final void sendMessage(int channelId, ProtoMessage msg, Host destination) {
        Babel.getInstance().getChannel(channelId).sendMessage(msg, destination, protoId);
    }

    protected final void openConnection(Host peer) {
        Babel.getInstance().getChannel(defaultChannel).openConnection(peer);
    }

    protected final void closeConnection(Host peer) {
        Babel.getInstance().getChannel(defaultChannel).closeConnection(peer);
    }
}
