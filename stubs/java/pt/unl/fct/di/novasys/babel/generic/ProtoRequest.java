// Stand-in for the Babel framework (not served by any registry): base of every request of a protocol.
package pt.unl.fct.di.novasys.babel.generic;

public abstract class ProtoRequest {
    private final short id;

    public ProtoRequest(short id) {
        this.id = id;
    }

    public short getId() {
        return id;
    }
}
