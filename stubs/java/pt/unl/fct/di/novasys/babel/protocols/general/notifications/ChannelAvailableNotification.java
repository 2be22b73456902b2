// Stand-in for the Babel framework (not served by any registry): a protocol announces the channel it opened.
package pt.unl.fct.di.novasys.babel.protocols.general.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.network.data.Host;

public class ChannelAvailableNotification extends ProtoNotification {
    public static final short NOTIFICATION_ID = 1;
    private final int channelID;

    public ChannelAvailableNotification(short protoId, String protoName, int channelID, String channelName, Host host) {
        super(NOTIFICATION_ID);
        this.channelID = channelID;
    }

    public int getChannelID() {
        return channelID;
    }
}
