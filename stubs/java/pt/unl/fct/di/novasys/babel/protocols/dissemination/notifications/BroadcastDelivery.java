// Stand-in for the Babel framework (not served by any registry): a broadcast message delivered to this node.
package pt.unl.fct.di.novasys.babel.protocols.dissemination.notifications;

import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.network.data.Host;

public class BroadcastDelivery extends ProtoNotification {
    public static final short NOTIFICATION_ID = 501;
    private final UUID id;
    private final Host sender;
    private final byte[] payload;

    public BroadcastDelivery(UUID id, Host sender, byte[] payload) {
        super(NOTIFICATION_ID);
        this.id = id;
        this.sender = sender;
        this.payload = payload;
    }

    public UUID getId() {
        return id;
    }

    public Host getSender() {
        return sender;
    }

    public byte[] getPayload() {
        return payload;
    }
}
