// Stand-in for the Babel framework (not served by any registry): a protocol that Babel starts
// and that takes part in discovery.
package pt.unl.fct.di.novasys.babel.core;

import pt.unl.fct.di.novasys.network.data.Host;

public abstract class DiscoverableProtocol extends GenericProtocol {
    public DiscoverableProtocol(String protoName, short protoId) {
        super(protoName, protoId);
    }

    /** Discovery announces getContact(), so the stand-in keeps nothing here. */
    public void setMyself(Host myself) {
    }

    public abstract void start();

    public abstract boolean readyToStart();

    public abstract boolean needsDiscovery();

    public abstract void addContact(Host host);

    public abstract Host getContact();

    public boolean isDiscoverable() {
        return true;
    }
}
