/*
 * Test program that starts one membership protocol together with a probe protocol that prints what
 * that membership protocol reports. main loads the settings from every argument after the first,
 * initialises both protocols, registers them and starts Babel. The probe turns NeighborUp and
 * NeighborDown notifications into printed lines. For every channel announced through
 * ChannelAvailableNotification, it also registers a handler that prints each OutConnectionFailed
 * event. The tests look for these lines in the process output.
 */
package pt.unl.fct.di.novasys.babel.protocols;

import java.util.Arrays;
import java.util.Properties;

import pt.unl.fct.di.novasys.babel.core.Babel;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.protocols.client.ClientProtocol;
import pt.unl.fct.di.novasys.babel.protocols.general.notifications.ChannelAvailableNotification;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.babel.protocols.server.ServerProtocol;
import pt.unl.fct.di.novasys.channel.tcp.events.OutConnectionFailed;

/** Runs a ClientProtocol or a ServerProtocol ("client"/"server", then key=value settings) and prints what it reports. */
public class MembershipProbe extends GenericProtocol {

    MembershipProbe() {
        // Id 9000 must differ from the membership protocol's id, because registerProtocol refuses
        // a second protocol with the same id.
        super("MembershipProbe", (short) 9000);
    }

    @Override
    public void init(Properties props) throws HandlerRegistrationException {
        subscribeNotification(NeighborUp.NOTIFICATION_ID, (NeighborUp n, short source) -> System.out.println("NeighborUp " + n.getPeer()));
        subscribeNotification(NeighborDown.NOTIFICATION_ID, (NeighborDown n, short source) -> System.out.println("NeighborDown " + n.getPeer()));
        // Channels are only known once announced, so the OutConnectionFailed handler is attached
        // per channel when its notification arrives.
        subscribeNotification(ChannelAvailableNotification.NOTIFICATION_ID, (ChannelAvailableNotification n, short source) ->
                registerChannelEventHandler(n.getChannelID(), OutConnectionFailed.EVENT_ID,
                        (OutConnectionFailed<?> e, int channel) -> System.out.println("OutConnectionFailed " + e.getNode())));
    }

    public static void main(String[] args) throws Exception {
        // args[0] is the side, not a setting, so it is skipped; with a null file name, the
        // configuration comes from the arguments alone.
        Properties props = Babel.loadConfig(Arrays.copyOfRange(args, 1, args.length), null);
        MembershipProbe probe = new MembershipProbe();
        probe.init(props);
        // Any first argument other than "server" yields a client.
        ClientServerMembershipProtocol membership = args[0].equals("server") ? new ServerProtocol() : new ClientProtocol();
        membership.init(props);
        Babel.getInstance().registerProtocol(membership);
        Babel.getInstance().registerProtocol(probe);
        Babel.getInstance().start();
        // Printed only after start has returned; the tests wait for this exact line before going
        // on.
        System.out.println("Probe started");
    }
}
