// Stand-in for the Babel framework (not served by any registry): configuration, the registry of
// protocols, notification routing, channels, and discovery by UDP multicast on the address of
// babel.interface (or babel.address).
package pt.unl.fct.di.novasys.babel.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol.NotificationHandler;
import pt.unl.fct.di.novasys.babel.exceptions.ProtocolAlreadyExistsException;
import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.channel.tcp.TCPChannel;
import pt.unl.fct.di.novasys.network.data.Host;

public class Babel {
    private static final Logger logger = LogManager.getLogger(Babel.class);
    private static Babel instance;

    private record Subscription(GenericProtocol protocol, NotificationHandler<ProtoNotification> handler) { }

    private final Properties config = new Properties();
    private final Map<Short, GenericProtocol> protocols = new ConcurrentHashMap<>();
    private final Map<Short, List<Subscription>> subscriptions = new ConcurrentHashMap<>();
    private final List<TCPChannel> channels = new CopyOnWriteArrayList<>();

    public static synchronized Babel getInstance() {
        if (instance == null)
            instance = new Babel();
        return instance;
    }

    /** Reads the file if it exists; each key=value argument then overrides. */
    public static Properties loadConfig(String[] args, String file) throws IOException {
        Properties props = getInstance().config;
        if (file != null && Files.exists(Path.of(file)))
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0)
                props.setProperty(arg.substring(0, eq).trim(), arg.substring(eq + 1).trim());
        }
        return props;
    }

    public void registerProtocol(GenericProtocol p) throws ProtocolAlreadyExistsException {
        if (protocols.putIfAbsent(p.getProtoId(), p) != null)
            throw new ProtocolAlreadyExistsException("Protocol " + p.getProtoId() + " is already registered");
    }

    GenericProtocol getProtocol(short id) {
        return protocols.get(id);
    }

    void subscribe(short id, GenericProtocol p, NotificationHandler<ProtoNotification> handler) {
        subscriptions.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(new Subscription(p, handler));
    }

    void notify(ProtoNotification n, short sourceProto) {
        for (Subscription s : subscriptions.getOrDefault(n.getNotificationId(), List.of()))
            s.protocol().enqueue(() -> s.handler().uponNotification(n, sourceProto));
    }

    synchronized int createChannel(Properties props) throws IOException {
        channels.add(new TCPChannel(props));
        return channels.size() - 1;
    }

    TCPChannel getChannel(int id) {
        return channels.get(id);
    }

    public void start() {
        List<DiscoverableProtocol> discoverable = new ArrayList<>();
        for (GenericProtocol p : protocols.values()) {
            if (p instanceof DiscoverableProtocol d)
                discoverable.add(d);
            else
                p.startEventThread();
        }
        if (discoverable.isEmpty())
            return;
        try {
            startDiscovery(discoverable);
        } catch (IOException | RuntimeException e) {
            logger.warn("Discovery is not available: " + e);
        }
        Thread starter = new Thread(() -> {
            for (DiscoverableProtocol d : discoverable) {
                while (!d.readyToStart())
                    try { Thread.sleep(100); } catch (InterruptedException e) { return; }
                d.start();
            }
        }, "babel-start");
        starter.start();
    }

    /**
     * Each discoverable protocol announces "id ip port" of its contact every second; a protocol that
     * needs discovery gets addContact for announcements of its own id from other hosts.
     */
    private void startDiscovery(List<DiscoverableProtocol> discoverable) throws IOException {
        NetworkInterface nic = config.containsKey("babel.address")
                ? NetworkInterface.getByInetAddress(InetAddress.getByName(config.getProperty("babel.address")))
                : NetworkInterface.getByName(config.getProperty("babel.interface", "eth0"));
        InetSocketAddress group = new InetSocketAddress(
                InetAddress.getByName(config.getProperty("babel.discovery.group", "239.77.0.1")),
                Integer.parseInt(config.getProperty("babel.discovery.port", "7777")));
        MulticastSocket socket = new MulticastSocket(group.getPort());
        socket.setNetworkInterface(nic);
        socket.joinGroup(group, nic);

        Thread announcer = new Thread(() -> {
            while (true) {
                for (DiscoverableProtocol d : discoverable) {
                    Host contact = d.getContact();
                    if (!d.isDiscoverable() || contact == null)
                        continue;
                    byte[] text = (d.getProtoId() + " " + contact.getAddress().getHostAddress() + " " + contact.getPort())
                            .getBytes(StandardCharsets.UTF_8);
                    try {
                        socket.send(new DatagramPacket(text, text.length, group));
                    } catch (IOException e) {
                        logger.warn("Discovery announcement failed: " + e);
                    }
                }
                try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
            }
        }, "babel-discovery-announce");
        Thread listener = new Thread(() -> {
            byte[] buf = new byte[512];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(packet);
                    String[] parts = new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8).split(" ");
                    short id = Short.parseShort(parts[0]);
                    Host contact = new Host(InetAddress.getByName(parts[1]), Integer.parseInt(parts[2]));
                    for (DiscoverableProtocol d : discoverable)
                        if (d.getProtoId() == id && d.needsDiscovery() && !contact.equals(d.getContact()))
                            d.addContact(contact);
                } catch (IOException | RuntimeException e) {
                    logger.warn("Bad discovery announcement: " + e);
                }
            }
        }, "babel-discovery-listen");
        announcer.setDaemon(true);
        listener.setDaemon(true);
        announcer.start();
        listener.start();
    }
}
