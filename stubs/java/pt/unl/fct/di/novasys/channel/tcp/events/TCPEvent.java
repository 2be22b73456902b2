// Stand-in for the Babel framework (not served by any registry): an event of the TCP channel about a peer.
package pt.unl.fct.di.novasys.channel.tcp.events;

import pt.unl.fct.di.novasys.network.data.Host;

public abstract class TCPEvent {
    private final short id;
    private final Host node;
    private final Throwable cause;

    protected TCPEvent(short id, Host node, Throwable cause) {
        this.id = id;
        this.node = node;
        this.cause = cause;
    }

    public short getId() {
        return id;
    }

    public Host getNode() {
        return node;
    }

    public Throwable getCause() {
        return cause;
    }
}
