/*
 * Binds a TCP channel and never dials first: when a host connects in, the server opens an outgoing
 * connection back to it. A host counts as a console, and NeighborUp is raised, only once that
 * return connection is up while the incoming one is still open. incomming holds hosts with an open
 * incoming connection, pending holds hosts being dialled back, and consoles holds hosts connected
 * both ways. When the outgoing side drops while the incoming side lives, NeighborDown is raised
 * with true and the host is redialled. Otherwise it is raised with false and the outgoing side is
 * closed.
 */
package pt.unl.fct.di.novasys.babel.protocols.server;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.HashSet;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.protocols.ClientServerMembershipProtocol;
import pt.unl.fct.di.novasys.babel.protocols.general.notifications.ChannelAvailableNotification;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.InConnectionUp;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionDown;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionFailed;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionUp;
import pt.unl.fct.di.novasys.network.data.Host;

public class ServerProtocol  extends ClientServerMembershipProtocol
{
	private static final Logger logger = LogManager.getLogger(ServerProtocol.class);

	public final static String PAR_CHANNEL_ADDRESS =  "ServerProtocol.Channel.Address";
	public final static String PAR_CHANNEL_PORT =  "ServerProtocol.Channel.Port";

	private int channelID;
	private Host myself;
	/**
	 * Hosts with both an incoming and an established outgoing connection.
	 */
	private HashSet<Host> consoles;
	private HashSet<Host> incomming;
	/**
	 * Hosts whose return connection is being opened.
	 */
	private HashSet<Host> pending;

	public ServerProtocol()
	{
		this(null);
	}

	/**
	 * self may be null; init always replaces myself with the bound address and port.
	 */
	public ServerProtocol(Host self)
	{
		myself = self;
		consoles = new HashSet<>();
		incomming = new HashSet<>();
		pending = new HashSet<>();
	}

	@Override
	public void init(Properties p)
	{
		Properties tmp = new Properties();
		String address = null;
		String port = null;

		try
		{
			if (p.containsKey(PAR_CHANNEL_ADDRESS))
				address = p.getProperty(PAR_CHANNEL_ADDRESS);
			if (p.containsKey(PAR_CHANNEL_PORT))
				port = p.getProperty(PAR_CHANNEL_PORT);

			if (address == null && p.containsKey("babel.address"))
				address = p.getProperty("babel.address");

			if (address == null && p.containsKey("babel.interface"))
			{
				NetworkInterface nic = NetworkInterface.getByName(p.getProperty("babel.interface"));
				for (InterfaceAddress ifaceAddress : nic.getInterfaceAddresses())
				{
					InetAddress addr = ifaceAddress.getAddress();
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

			if (address == null)
				throw new RuntimeException("Could not determine the address to bind.");
			if (port == null)
				throw new RuntimeException("Could not determine the port to bind.");

			// myself is rebuilt here from the chosen values, so getContact reports the bound
			// address even when a Host was given.
			myself = new Host(InetAddress.getByName(address), Integer.parseInt(port));
			logger.debug("Configuring Channel (server): " + address + ":" + port);
			tmp.setProperty("address", address);
			tmp.setProperty("port", port);

		} catch (Exception e) {
			throw new RuntimeException("Cannot determine the interface and address to bind to", e);
		}

		try
		{
			channelID = createChannel("TCPChannel", tmp);
			if(myself == null)
				myself = new Host(InetAddress.getByName(tmp.getProperty("address")), Integer.parseInt(tmp.getProperty("port")));
			setMyself(myself);

			// Announced under the base class's ID and name, which the client also uses.
			triggerNotification(new ChannelAvailableNotification(ClientServerMembershipProtocol.PROTOCOL_ID,
					ClientServerMembershipProtocol.PROTOCOL_NAME, channelID,
					"TCPChannel", myself));
		} catch (IOException e) {
			throw new RuntimeException(
					"Cannot instanciate channel with:"
							+ " address=" + tmp.getProperty("address")
							+ " and port=" + tmp.getProperty("port"), e);
		}

		try
		{
			registerChannelEventHandler(channelID, OutConnectionDown.EVENT_ID, this::uponOutConnectionDown);
			registerChannelEventHandler(channelID, OutConnectionFailed.EVENT_ID, this::uponOutConnectionFailed);
			registerChannelEventHandler(channelID, OutConnectionUp.EVENT_ID, this::uponOutConnectionUp);
			registerChannelEventHandler(channelID, InConnectionUp.EVENT_ID, this::uponInConnectionUp);
			registerChannelEventHandler(channelID, InConnectionDown.EVENT_ID, this::uponInConnectionDown);
		} catch (Exception e) {
			throw new RuntimeException("Error registering channel event handlers", e);
		}
	}


	@Override
	public void start()
	{
		if(!hasProtocolThreadStarted())
			startEventThread();
	}

	@Override
	public boolean readyToStart()
	{
		// We do not need any contacts to start
		return true;
	}

	@Override
	public boolean needsDiscovery() {
		// We only provide information on our address
		return false;
	}

	/**
	 * The server only hands out its own address, so contacts it is given are dropped.
	 */
	@Override
	public void addContact(Host host) {
		// Ignore, we are the provider of information
		logger.debug("Received information about host " + host + ": ignoring");
	}

	@Override
	public Host getContact() {
		return myself;
	}

	/**
	 * Example: a console whose outgoing connection drops while its incoming one is still open gets
	 * NeighborDown with true, moves to pending and is redialled. If the incoming side is gone too,
	 * it gets NeighborDown with false, and any pending dial is closed.
	 */
	private void uponOutConnectionDown(OutConnectionDown event, int channelId)
	{
		Host h = event.getNode();
		if(incomming.contains(h)) {
			// The incoming connection is still up, so reopen the outgoing one
			if (consoles.contains(h)) {
				triggerNotification(new NeighborDown(h, true));
				consoles.remove(h);
			}
			pending.add(h);
			openConnection(h);
		}else
		{
			if(consoles.contains(h)) {
				triggerNotification(new NeighborDown(h,false));
				consoles.remove(h);
			}
			// Closed only when a dial-back was still outstanding for this host.
			if(pending.remove(h))
				closeConnection(h);
		}
	}

	/**
	 * Mirrors uponOutConnectionDown, so a failed dial-back is retried for as long as the host
	 * stays connected in.
	 */
	private void uponOutConnectionFailed(OutConnectionFailed<?> event, int channelId)
	{
		Host h = event.getNode();
		logger.trace("Connection to host {} failed, cause: {}", h, event.getCause());
		if(incomming.contains(h)) {
			// The incoming connection is still up, so reopen the outgoing one
			if (consoles.contains(h)) {
				triggerNotification(new NeighborDown(h, true));
				consoles.remove(h);
			}
			pending.add(h);
			openConnection(h);
		}else
		{
			if(consoles.contains(h))
			{
				triggerNotification(new NeighborDown(h,false));
				consoles.remove(h);
			}
			if(pending.remove(h))
				closeConnection(h);
		}
	}

	private void uponOutConnectionUp(OutConnectionUp event, int channelId)
	{
		Host h = event.getNode();
		logger.trace("Host (out) {} is up", h);
		// If the incoming connection closed while the return connection was opening, the new
		// outgoing connection is closed instead of creating a console.
		if(incomming.contains(h)) {
			pending.remove(h);
			consoles.add(h);
			triggerNotification(new NeighborUp(h));
		}else{
			pending.remove(h);
			closeConnection(h);
		}
	}

	private void uponInConnectionUp(InConnectionUp event, int channelId)
	{
		Host h = event.getNode();
		logger.trace("Host (in) {} is up", h);
		// incomming.add is evaluated last, so a host already in consoles or pending is not
		// recorded again and no second dial-back is opened.
		if(!consoles.contains(h) && !pending.contains(h) && incomming.add(h))
			openConnection(h);
	}

	private void uponInConnectionDown(InConnectionDown event, int channelId)
	{
		Host h = event.getNode();
		logger.trace("Connection from host {} is down, cause: {}", h, event.getCause());
		incomming.remove(h);
		// Losing the incoming side ends a console. The outgoing connection is closed, and
		// NeighborDown is raised with false because no redial follows.
		if(consoles.remove(h)) {
			triggerNotification(new NeighborDown(h,false));
			closeConnection(h);
			pending.remove(h); // Should not be necessary; makes sure the host is not left in pending
		}else if(pending.contains(h))
		{
			// Remove from pending and close connection
			pending.remove(h);
			closeConnection(h);
		}
	}

}
