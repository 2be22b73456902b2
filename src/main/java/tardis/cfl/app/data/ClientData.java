/*
 * Tracks one registered client as a mutable record: a fixed UUID and index, its current network
 * endpoint, a lifecycle state from CState, and the round, train id and training-set size it
 * reports. Callers move the client between states with the setX methods and test the state with
 * the matching isX methods. Nothing here checks whether a transition is legal. checkHostIsUpToDate
 * can replace the endpoint after construction, so getClientEndpoint may return a different Host
 * after that call.
 */
package tardis.cfl.app.data;

import java.util.UUID;

import pt.unl.fct.di.novasys.network.data.Host;

public class ClientData {
	
	// Possible states for a client
	public enum CState{ ONLINE, STANDBY, READY, RUNNING, WAITING, OFFLINE }
	
	private final UUID id;
	private Host client;
	private final int index;
	private CState state;
	private int round;
	private String trainId;
	private int trainDataSetSize;
	
	/**
	 * New clients start ONLINE at round 0, with an empty train id and a training-set size of 0.
	 */
	public ClientData(Host client, UUID id, int index) {
		this.id = id;
		this.client = client;
		this.index = index;
		this.state = CState.ONLINE;
		this.round = 0;
		this.trainId = "";
		this.setTrainDataSetSize(0);
	}
	
	/**
	 * Works like the first constructor but starts at the given round and train id. The state still
	 * starts at ONLINE and the set size at 0.
	 */
	public ClientData(Host client, UUID id, int index, String trainID, int round) {
		this.id = id;
		this.client = client;
		this.index = index;
		this.state = CState.ONLINE;
		this.round = round;
		this.trainId = trainID;
		this.setTrainDataSetSize(0);
	}

	
	
	public UUID getID() {
		return id;
	}
	
	public Host getClientEndpoint() {
		return client;
	}
	
	public int getIndex() {
		return index;
	}
	
	// If hosts match, return null; otherwise store 'from' and return the previous host
	public Host checkHostIsUpToDate(Host from) {
		// Example: with A stored, passing B returns A and stores B. A second call with B then
		// returns null.
		if(!client.equals(from)) {
			Host h = client; client=from; return h;
		}
		return null;
	}
	
	public int getRound() {
		return this.round;
	}
	
	public void setRound(int round) {
		this.round = round;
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
	
	public int getTrainDataSetSize() {
		return trainDataSetSize;
	}

	public void setTrainDataSetSize(int trainDataSetSize) {
		this.trainDataSetSize = trainDataSetSize;
	}

	public void setTrainId(String id) {
		this.trainId = id;
	}
	
	public String getTrainId() {
		return this.trainId;
	}
	
	@Override
	public String toString() {
		// trainDataSetSize is left out of this text.
		return	"\tClient Identifier: " + id.toString() + "\n" +
				"\tClient Host: " + client + "\n" +
				"\tClient Index: " + index + "\n" +
				"\tTrain ID: " + this.trainId + "\n" +
				"\tRound: " + this.round + "\n" +
				"\tState: " + printState(state)+ "\n";
	}
	
	/**
	 * A null s throws NullPointerException at the switch. All six CState constants have a case, so
	 * none of them yields "Unknown".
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
