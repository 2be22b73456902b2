// Stand-in for the Babel framework (not served by any registry): asks a dissemination protocol to broadcast.
package pt.unl.fct.di.novasys.babel.protocols.dissemination.requests;

import pt.unl.fct.di.novasys.babel.generic.ProtoRequest;
import pt.unl.fct.di.novasys.network.data.Host;

public class BroadcastRequest extends ProtoRequest {
    public static final short REQUEST_ID = 501;
    private final Host sender;
    private final byte[] payload;

    public BroadcastRequest(Host sender, byte[] payload, short protoId) {
        super(REQUEST_ID);
        this.sender = sender;
        this.payload = payload;
    }

    public Host getSender() {
        return sender;
    }

    public byte[] getPayload() {
        return payload;
    }
}
