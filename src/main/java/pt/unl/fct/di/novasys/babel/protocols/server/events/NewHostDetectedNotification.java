/*
 * Carries the Host given at construction under notification id 6600; the notification only stores
 * that host and hands it back from getHost, with no checks of its own.
 */
package pt.unl.fct.di.novasys.babel.protocols.server.events;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * A host to connect to was found, configured or discovered.
 */
public class NewHostDetectedNotification extends ProtoNotification {

    public final static short NOTIFICATION_ID = 6600;
    private final Host host;

    public NewHostDetectedNotification(Host host) {
        super(NOTIFICATION_ID);
        this.host = host;
    }

    public Host getHost() {
        return host;
    }
}
