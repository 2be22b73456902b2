// Stand-in for the Babel framework (not served by any registry): base of every message of a protocol.
package pt.unl.fct.di.novasys.babel.generic;

public abstract class ProtoMessage {
    private final short id;

    public ProtoMessage(short id) {
        this.id = id;
    }

    public short getId() {
        return id;
    }
}
