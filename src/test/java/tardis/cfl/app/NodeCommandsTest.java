/*
 * Starts DecentralizedFL nodes from babel.conf and drives the console commands a user types:
 * clients, times, monitor, an unknown command and exit. Every check searches only the output
 * written after a mark taken just before the command is sent.
 */
package tardis.cfl.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static tardis.cfl.app.NodeProcess.freePorts;
import static tardis.cfl.app.NodeProcess.host;
import static tardis.cfl.app.NodeProcess.node;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A node started as the README starts it, and the commands a user types. */
class NodeCommandsTest {

    @AfterEach
    void stop() throws InterruptedException {
        NodeProcess.killAll();
    }

    private static NodeProcess startedNode(int port, String... overrides) throws Exception {
        NodeProcess n = node(port, overrides);
        // The "cmd> " prompt shows that the console is ready to read commands.
        n.await("cmd> ", 60);
        return n;
    }

    @Test
    void twoNodesMeetAndEachListsTheOther() throws Exception {
        int a = freePorts(), b = freePorts();
        NodeProcess first = startedNode(a);
        NodeProcess second = startedNode(b, "HyParView.Contact=" + host(a));
        for (NodeProcess n : new NodeProcess[] {first, second})
            n.await("label: RegisterMessage", 30);

        int mark = first.mark();
        first.send("clients");
        // Expects a count of 2 and the other node's client host at its base port + 1, in state
        // Online.
        first.await(mark, "Peers Information \\(2\\)\\s+-+\\s+Client Identifier: [-0-9a-f]{36}\\s+Client Host: "
                + host(b + 1) + "[\\s\\S]*?State: Online", 10);
        mark = second.mark();
        second.send("clients");
        second.await(mark, "Peers Information \\(2\\)\\s+-+\\s+Client Identifier: [-0-9a-f]{36}\\s+Client Host: "
                + host(a + 1) + "[\\s\\S]*?State: Online", 10);
    }

    @Test
    void timesAnswersForUnknownRoundsAndRejectsWords() throws Exception {
        NodeProcess n = startedNode(freePorts());
        int mark = n.mark();
        n.send("times 1");
        // No round has run yet, so round 1 is unknown.
        n.await(mark, "Round ID not found", 10);

        mark = n.mark();
        n.send("times x");
        // A non-numeric argument gets its own message, different from the one for an unknown
        // round.
        n.await(mark, "CMD TIMES: argument not valid", 10);
        // the prompt comes back: the next command is served
        mark = n.mark();
        n.send("times 7");
        n.await(mark, "Round ID not found", 10);
    }

    @Test
    void monitorShowsCpuAndRam() throws Exception {
        NodeProcess n = startedNode(freePorts());
        int mark = n.mark();
        n.send("monitor");
        // Only the layout and units are checked; the regex accepts any decimal values.
        n.await(mark, "Total RAM: [\\d.]+ GB\\s+Available RAM: [\\d.]+ GB\\s+CPU Usage: [\\d.]+% \\| RAM Usage: [\\d.]+%", 20);
    }

    @Test
    void unknownCommandIsReportedAndExitStopsTheNode() throws Exception {
        NodeProcess n = startedNode(freePorts());
        int mark = n.mark();
        n.send("foo bar");
        n.await(mark, "Command \\[foo bar\\] not found", 10);
        n.send("exit");
        // exit must end the process with code 0; the shutdown line is then already in the output,
        // so 1 s is enough.
        assertEquals(0, n.awaitExit(20));
        n.await("All processes terminated", 1);
    }
}
