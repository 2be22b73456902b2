/*
 * Holds the mutable record of one helper node: a fixed UUID and index, separate endpoints for the
 * gossip and server protocols, and a lifecycle state. The state changes only through the setX
 * methods and is read through the matching isX methods. The order of transitions is not checked.
 * This CState has the same constants as ClientData.CState but is a separate type, so a value of
 * one cannot be passed where the other is expected.
 */
package tardis.cfl.app.data;

import java.util.UUID;

import pt.unl.fct.di.novasys.network.data.Host;

public class HelperData {
	
	// Possible states for a helper
	public enum CState{ ONLINE, STANDBY, READY, RUNNING, WAITING, OFFLINE } 
	
	private final UUID id;
	private Host gossipHost; // endpoint of the gossip protocol
	private Host serverHost; // endpoint of the server protocol
	private final int index;
	private CState state;
	
	/**
	 * Every helper starts ONLINE. Both endpoints are stored as given, and neither has a setter
	 * here.
	 */
	public HelperData(Host gossipHost, Host serverHost, UUID id, int index) {
		this.gossipHost = gossipHost;
		this.serverHost = serverHost;
		this.index = index;
		this.id = id;
		this.state = CState.ONLINE;
	}

	public UUID getID() {
		return id;
	}
	
	public Host getGossipEndpoint() {
		return gossipHost;
	}
	
	public Host getServerEndpoint() {
		return serverHost;
	}
	
	public int getIndex() {
		return index;
	}
	
	public boolean isOnline() {
		return state==CState.ONLINE;
	}
	
	public boolean isStandby() {
		return state==CState.STANDBY;
	}
	
	public boolean isReady() {
		return state==CState.READY;
	}
	
	public boolean isRunning() {
		return state==CState.RUNNING;
	}
	
	public boolean isOffline() {
		return state==CState.OFFLINE;
	}
	
	public boolean isWaiting() {
		return state==CState.WAITING;
	}
	
	public void setOnline() {
		state = CState.ONLINE;
	}
	
	public void setStandby() {
		state = CState.STANDBY;
	}
	
	public void setReady() {
		state = CState.READY;
	}
	
	public void setRunning() {
		state = CState.RUNNING;
	}
	
	public void setOffline() {
		state = CState.OFFLINE;
	}
	
	public void setWaiting() {
		state = CState.WAITING;
	}
	
	public String getStateText() {
		return printState(state);
	}
	
	@Override
	public String toString() {
		// The UUID is followed directly by a tab with no line break, so the server endpoint prints
		// on the same line.
		return	"\n\t"+ "Helper UUID: " + id.toString() + 
				"\tHelper Host (Server protocol): " + serverHost + "\n" +
				"\tHelper Host (Gossip protocol): " + gossipHost + "\n" +
				"\tHelper Index: " + index + "\n" +
				"\tState: " + printState(state) + "\n"				
				;
	}
	
	/**
	 * Maps each of the six HelperData.CState constants to display text. A null s throws
	 * NullPointerException at the switch.
	 */
	public static final String printState(CState s) {
		String s1;
		switch (s) {
		case ONLINE: s1 = "Online"; 
			break;
		case OFFLINE: s1 = "Offline"; 
			break;
		case READY: s1 = "Ready"; 
			break;
		case RUNNING: s1 = "Running"; 
			break;
		case STANDBY: s1 = "Stand-by";
			break;
		case WAITING: s1 = "Waiting";
			break;
		default: s1="Unknown";
			break;
		}
		return s1;
	}
}
