/*
 * Binds a TCP channel and keeps outgoing connections to a configured server and to every host
 * announced through NewHostDetectedNotification, raising NeighborUp when one is established and
 * NeighborDown when it is lost. init must run first: it subscribes to the notification, announces
 * any configured server, creates the channel and then registers the channel handlers. A host being
 * dialled sits in pendingConnection with its attempt number, and a connected host sits in
 * availableHosts. The handlers move hosts between the two and redial until maxReconnectionAttempts
 * is used up. Incoming connections are only logged.
 */
package pt.unl.fct.di.novasys.babel.protocols.client;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.protocols.ClientServerMembershipProtocol;
import pt.unl.fct.di.novasys.babel.protocols.general.notifications.ChannelAvailableNotification;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.babel.protocols.server.events.NewHostDetectedNotification;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionUp;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionFailed;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionUp;
import pt.unl.fct.di.novasys.network.data.Host;

public class ClientProtocol  extends ClientServerMembershipProtocol
{
	private static final Logger logger = LogManager.getLogger(ClientProtocol.class);

	/**
	 * These hold the same values as the inherited constants and hide them inside this class.
	 */
	public final static short PROTOCOL_ID = 6602;
	public final static String PROTOCOL_NAME = "Client-Server-Membership-Protocol";

	public final static String PAR_CHANNEL_ADDRESS =  "ClientProtocol.Channel.Address";
	public final static String PAR_CHANNEL_PORT =  "ClientProtocol.Channel.Port";
	public final static String PAR_SERVER_HOST = "ClientProtocol.Server";
	public final static String PAR_MAX_RECONNECTION_ATTEMPTS = "ClientProtocol.Max-Reconnection";
	public final static String DEFAULT_MAX_RECONNECTION_ATTEMPTS = "3";

	/**
	 * Caps how many attempts are made for one host. With the default of 3, attempts 0, 1 and 2 are
	 * made; when attempt 2 fails, next_attempt becomes 3, which is not below 3, so the host is
	 * dropped. At 0 or below, the first attempt is still made, but nothing is retried and lost
	 * connections are not redialled.
	 */
	public int maxReconnectionAttempts;
	private int channelID;
	private Host myself;
	private HashSet<Host> availableHosts;
	/**
	 * Maps each host being dialled to the zero-based number of the attempt in progress.
	 */
	private HashMap<Host, Integer> pendingConnection;
	/**
	 * Set only when PAR_SERVER_HOST parses into a host, and read by needsDiscovery.
	 */
	private boolean isServerProvided;

	public ClientProtocol()
	{
		this(null);
	}

	/**
	 * self may be null, in which case init builds myself from the address and port it binds.
	 */
	public ClientProtocol(Host self)
	{
		myself = self;
		availableHosts = new HashSet<>();
		pendingConnection = new HashMap<>();
		isServerProvided = false;
	}

	@Override
	public void init(Properties p)
	{

		Properties tmp = new Properties();
		String address = null;
		String port = null;

		try {
			// The subscription comes before the server announcement below, so that announcement
			// reaches this protocol's own handler.
			subscribeNotification(NewHostDetectedNotification.NOTIFICATION_ID, this::uponNewHostDetectedNotification);

		} catch (HandlerRegistrationException e) {
			throw new RuntimeException("Error registering protocol handlers", e);
		}
		try
		{
			if (p.containsKey(PAR_SERVER_HOST)) {
				String[] elements = p.getProperty(PAR_SERVER_HOST).split(":");
				if (elements.length == 2)
				{
					try {
						// A bad address or port is only logged, and init goes on. isServerProvided
						// then stays false, so needsDiscovery asks for discovery.
						Host server = new Host(InetAddress.getByName(elements[0]), Integer.parseInt(elements[1]));
						triggerNotification(new NewHostDetectedNotification(server));
						isServerProvided = true;
					} catch (Exception e) {
						logger.error("Could not parse server host (format should be IP:PORT): " + p.getProperty(PAR_SERVER_HOST));
					}
				} else {
					logger.error("Could not parse server host (format should be IP:PORT): " + p.getProperty(PAR_SERVER_HOST));
				}
			}

			// The address and port are chosen in this order: the protocol-specific keys, then
			// babel.address, then the first suitable address of babel.interface, then babel.port,
			// and last the fields of a Host given to the constructor.
			if (p.containsKey(PAR_CHANNEL_ADDRESS))
				address = p.getProperty(PAR_CHANNEL_ADDRESS);
			if (p.containsKey(PAR_CHANNEL_PORT))
				port = p.getProperty(PAR_CHANNEL_PORT);

			if (address == null && p.containsKey("babel.address"))
				address = p.getProperty("babel.address");

			if (address == null && p.containsKey("babel.interface"))
			{
				// An unknown interface name yields null here. The exception that follows is
				// wrapped by the catch below.
				NetworkInterface nic = NetworkInterface.getByName(p.getProperty("babel.interface"));
				for (InterfaceAddress ifaceAddress : nic.getInterfaceAddresses())
				{
					InetAddress addr = ifaceAddress.getAddress();
					// Picks the first IPv4, non-loopback address that answers within 1000 ms. If
					// none does, address stays null.
					if ((addr instanceof Inet4Address) && !addr.isLoopbackAddress() && addr.isReachable(1000))
					{
						address = addr.getHostAddress();
						break;
					}
				}
			}

			if (port == null && p.containsKey("babel.port"))
				port = p.getProperty("babel.port");

			// Fall back to the provided myself for a missing address or port
			if(myself != null) {

				if (address == null) {
					address = myself.getAddress().getHostAddress();
				}
				if (port == null) {
					port = "" + myself.getPort();
				}
			}

			// These exceptions are also caught below and rewrapped with the interface message.
			if (address == null)
				throw new RuntimeException("Could not determine the address to bind.");
			if (port == null)
				throw new RuntimeException("Could not determine the port to bind.");

			logger.debug("Configuring Channel (client): " + address + ":" + port);
			tmp.setProperty("address", address);
			tmp.setProperty("port", port);

		} catch (Exception e) {
			throw new RuntimeException("Cannot determine the interface and address to bind to", e);
		}

		try
		{
			channelID = createChannel("TCPChannel", tmp);
			// A Host given to the constructor is kept even when the properties chose a different
			// address or port.
			if(myself == null)
				myself = new Host(InetAddress.getByName(tmp.getProperty("address")), Integer.parseInt(tmp.getProperty("port")));
			setMyself(myself);

			triggerNotification(new ChannelAvailableNotification(PROTOCOL_ID, PROTOCOL_NAME,
					channelID, "TCPChannel", myself));
		} catch (IOException e) {
			throw new RuntimeException(
					"Cannot instanciate channel with:"
							+ " address=" + tmp.getProperty("address")
							+ " and port=" + tmp.getProperty("port"), e);
		}

		// A value that is not a number throws NumberFormatException out of init, and no handlers
		// are registered.
		maxReconnectionAttempts = Integer.parseInt(p.getProperty(PAR_MAX_RECONNECTION_ATTEMPTS, DEFAULT_MAX_RECONNECTION_ATTEMPTS));

		try
		{
			// Registration needs the channelID, so it has to follow createChannel.
			registerChannelEventHandler(channelID, OutConnectionDown.EVENT_ID, this::uponOutConnectionDown);
			registerChannelEventHandler(channelID, OutConnectionFailed.EVENT_ID, this::uponOutConnectionFailed);
			registerChannelEventHandler(channelID, OutConnectionUp.EVENT_ID, this::uponOutConnectionUp);
			registerChannelEventHandler(channelID, InConnectionUp.EVENT_ID, this::uponInConnectionUp);
			registerChannelEventHandler(channelID, InConnectionDown.EVENT_ID, this::uponInConnectionDown);
		} catch (Exception e) {
			throw new RuntimeException("Error registering channel event handlers", e);
		}


	}

	/**
	 * A host that is already connected or already being dialled is ignored. Otherwise dialling
	 * starts at attempt 0.
	 */
	public void uponNewHostDetectedNotification(NewHostDetectedNotification notification, short protoSrc)
	{
		Host h = notification.getHost();
		if(availableHosts.contains(h) || pendingConnection.containsKey(h))
			return;
		logger.debug("Attempting to extablish a connection to " + h);
		pendingConnection.put(h, 0);
		openConnection(h);
	}

	@Override
	public void start()
	{
		// Guarded so that calling start again does not launch a second event thread.
		if(!hasProtocolThreadStarted())
			startEventThread();
	}

	@Override
	public boolean readyToStart()
	{
		// We do not need any contacts
		return true;
	}

	@Override
	public boolean needsDiscovery() {
		// Discovery is only needed when no server was configured
		return !isServerProvided;
	}

	@Override
	public boolean isDiscoverable() {
		return false;
	}

	@Override
	public void addContact(Host host) {
		// Only raises the notification; the connection is opened by
		// uponNewHostDetectedNotification.
		synchronized (this)
		{
			triggerNotification(new NewHostDetectedNotification(host));
		}
	}

	@Override
	public Host getContact() {
		// Null before init when the protocol was built without a Host.
		return myself;
	}

	/**
	 * For a host still being dialled, this counts the attempt and retries while attempts remain.
	 * For a connected host, it raises NeighborDown and, if retries are allowed, starts dialling
	 * again from attempt 0. A host in neither map is ignored.
	 */
	private void uponOutConnectionDown(OutConnectionDown event, int channelId)
	{
		Host h = event.getNode();
		Integer attempt = pendingConnection.remove(h);
		if (attempt != null) {
			int next_attempt = attempt + 1;
			if (next_attempt < maxReconnectionAttempts) {
				pendingConnection.put(h, next_attempt);
				openConnection(h);
			}
		} else {
			if(availableHosts.remove(h))
			{
				triggerNotification(new NeighborDown(h,true));
				if (maxReconnectionAttempts > 0) {
					pendingConnection.put(h, 0);
					openConnection(h);
				}
			}
		}
	}

	/**
	 * Same retry logic as uponOutConnectionDown. The difference is that for a connected host,
	 * NeighborDown is raised only when maxReconnectionAttempts is positive and a redial follows.
	 */
	private void uponOutConnectionFailed(OutConnectionFailed<?> event, int channelId)
	{
		Host h = event.getNode();
		logger.trace("Connection to host {} failed, cause: {}", h, event.getCause());

		Integer attempt = pendingConnection.remove(h);
		if( attempt != null)
		{
			int next_attempt = attempt + 1;
			if(next_attempt < maxReconnectionAttempts) {
				pendingConnection.put(h, next_attempt);
				openConnection(h);
			}
		}else
		{
			if(availableHosts.remove(h))
			{
				if (maxReconnectionAttempts > 0) {
					triggerNotification(new NeighborDown(h, true));
					pendingConnection.put(h, 0);
					openConnection(h);
				}
			}
		}
	}

	/**
	 * Clears any retry count. NeighborUp is raised only when the host was not already in
	 * availableHosts.
	 */
	private void uponOutConnectionUp(OutConnectionUp event, int channelId)
	{
		Host h = event.getNode();
		logger.trace("Host (out) {} is up", h);
		pendingConnection.remove(h);
		if(availableHosts.add(h))
		{
			triggerNotification(new NeighborUp(h));
		}
	}

	/**
	 * Incoming connections do not affect membership.
	 */
	private void uponInConnectionUp(InConnectionUp event, int channelId)
	{
		logger.trace("Host (in) {} is up", event.getNode());
	}

	private void uponInConnectionDown(InConnectionDown event, int channelId)
	{
		logger.trace("Connection from host {} is down, cause: {}", event.getNode(), event.getCause());
	}

}
