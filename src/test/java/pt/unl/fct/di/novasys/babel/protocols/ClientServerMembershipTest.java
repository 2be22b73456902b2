/*
 * Runs MembershipProbe in separate JVMs, one as ServerProtocol and one as ClientProtocol, and
 * asserts on the lines each process prints. One test checks that the client reports the configured
 * server going up and then down when it is killed. The other checks how many times a client
 * retries a port where nothing listens.
 */
package pt.unl.fct.di.novasys.babel.protocols;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import tardis.cfl.app.NodeProcess;

/** The public client-server membership protocols, each in its own JVM in the LAN stand-in. */
class ClientServerMembershipTest {

    @AfterEach
    void stop() throws InterruptedException {
        NodeProcess.killAll();
    }

    private static NodeProcess probe(String side, int port, String... settings) throws Exception {
        // MembershipProbe reads args[0] as the side and every later entry as a key=value setting,
        // so the fixed entries come first and the extra settings are copied in after them.
        String[] args = new String[settings.length + 3];
        args[0] = side;
        args[1] = "babel.interface=eth0";
        args[2] = "babel.port=" + port;
        System.arraycopy(settings, 0, args, 3, settings.length);
        NodeProcess p = new NodeProcess(MembershipProbe.class.getName(), args);
        // Returns only after the probe has printed the line written once Babel has started,
        // waiting up to 60 s.
        p.await("Probe started", 60);
        return p;
    }

    @Test
    void clientReachesTheConfiguredServerAndSeesItGo() throws Exception {
        int s = NodeProcess.freePorts(), c = NodeProcess.freePorts();
        NodeProcess server = probe("server", s);
        NodeProcess client = probe("client", c, "ClientProtocol.Server=" + NodeProcess.host(s));
        client.await("NeighborUp " + NodeProcess.host(s), 20);
        server.await("NeighborUp " + NodeProcess.host(c), 20);

        // The kill is forced, so the client must notice the server's loss without any goodbye from
        // it.
        server.kill();
        client.await("NeighborDown " + NodeProcess.host(s), 20);
    }

    @Test
    void clientTriesAClosedPortMaxReconnectionTimes() throws Exception {
        int closed = NodeProcess.freePorts();
        NodeProcess client = probe("client", NodeProcess.freePorts(), "ClientProtocol.Server=" + NodeProcess.host(closed),
                "ClientProtocol.Max-Reconnection=2");
        client.await("OutConnectionFailed " + NodeProcess.host(closed), 20);
        // After the first failure, the test waits 3 s so that any attempt beyond the limit would
        // have time to show up. With Max-Reconnection=2 it expects exactly two failure lines.
        Thread.sleep(3000);
        assertEquals(2, Pattern.compile("OutConnectionFailed").matcher(client.output()).results().count());
    }
}
