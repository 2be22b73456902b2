/*
 * Immutable record of how long one client took, identified by id and endpoint. toString renders
 * the duration in minutes and seconds.
 */
package tardis.cfl.app.data;

import pt.unl.fct.di.novasys.network.data.Host;

public class ClientTimes {
	
	private String id;
	private Host client;
	private long duration;	
	
	public ClientTimes(Host client, String id, long duration) {
		this.id = id;
		this.client = client;
		this.duration = duration;
	}

	public String getID() {
		return id;
	}
	
	public Host getClientEndpoint() {
		return client;
	}	
	
	public long getDuration() {
		return duration;
	}
	
	@Override
	public String toString() {
		// duration is in milliseconds. For example, 125500 gives 2 min with 5500 ms left over,
		// which prints as 5.5 s.
		long minutes = duration / 60000; // 60000 milliseconds in a minute
        double seconds = (duration % 60000) / 1000.0; // Convert remaining milliseconds to seconds
		
		return	"\tClient Identifier: " + id + "\n" +
				"\tClient Host: " + client + "\n" +
				"\tDuration: " + minutes + " min " + seconds + " s\n"
				;
	}
}
