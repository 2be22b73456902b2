// Stand-in for the Babel framework (not served by any registry).
package pt.unl.fct.di.novasys.channel.tcp.events;

import pt.unl.fct.di.novasys.network.data.Host;

public class OutConnectionDown extends TCPEvent {
    public static final short EVENT_ID = 3;

    public OutConnectionDown(Host node, Throwable cause) {
        super(EVENT_ID, node, cause);
    }
}
