// Stand-in for the Babel framework (not served by any registry): a membership protocol's peer link is down.
package pt.unl.fct.di.novasys.babel.protocols.membership.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.network.data.Host;

public class NeighborDown extends ProtoNotification {
    public static final short NOTIFICATION_ID = 402;
    private final Host peer;

    public NeighborDown(Host peer, boolean reconnecting) {
        super(NOTIFICATION_ID);
        this.peer = peer;
    }

    public Host getPeer() {
        return peer;
    }
}
