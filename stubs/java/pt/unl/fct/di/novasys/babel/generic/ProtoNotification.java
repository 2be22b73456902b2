// Stand-in for the Babel framework (not served by any registry): base of every notification of a protocol.
package pt.unl.fct.di.novasys.babel.generic;

public abstract class ProtoNotification {
    private final short id;

    public ProtoNotification(short id) {
        this.id = id;
    }

    public short getNotificationId() {
        return id;
    }
}
