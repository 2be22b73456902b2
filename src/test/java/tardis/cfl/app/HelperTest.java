/*
 * Starts a SplitLearningHelper process and a DecentralizedFL node with split learning enabled. It
 * checks that the node registers the helper and lists it as Online under the helpers command. It
 * also checks that training rounds report batches served by the helper. The second test kills the
 * helper mid-run and expects the node to show it Offline and to finish with rounds served by no
 * helper.
 */
package tardis.cfl.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static tardis.cfl.app.NodeProcess.freePorts;
import static tardis.cfl.app.NodeProcess.host;
import static tardis.cfl.app.NodeProcess.node;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A node and the split-learning helper stand-in, which the node finds by discovery. */
class HelperTest {

    @AfterEach
    void stop() throws InterruptedException {
        NodeProcess.killAll();
    }

    /** Starts a helper and a split-learning node, and waits until the helper registered. */
    private static NodeProcess[] nodeWithHelper(int helperPort, String rounds, String epochs) throws Exception {
        NodeProcess helper = new NodeProcess("splithelper.SplitLearningHelper", "babel.interface=eth0",
                "babel.port=" + helperPort);
        // Waiting for the helper to report its 36-character id and host ensures it is running
        // before the node is started.
        helper.await("Helper [-0-9a-f]{36} at " + host(helperPort), 60);
        NodeProcess node = node(freePorts(), "DecentralizedFL.SplitLearning=true",
                "DecentralizedFL.Rounds=" + rounds, "DecentralizedFL.LocalEpoch=" + epochs);
        node.await("RECEIVE REGISTER MESSAGE FROM HELPER: " + host(helperPort), 60);
        // The mark is taken before the command is sent, so the following await only searches
        // output written after it and cannot match an earlier listing.
        int mark = node.mark();
        node.send("helpers");
        // [\s\S]*? spans line breaks but stops at the first match, so the State checked is the
        // first one after this helper's host line.
        node.await(mark, "Helpers Information \\(1\\)[\\s\\S]*?Helper Host \\(Server protocol\\): "
                + host(helperPort) + "[\\s\\S]*?State: Online", 10);
        return new NodeProcess[] {helper, node};
    }

    @Test
    void splitLearningRoundsGoThroughTheHelper() throws Exception {
        NodeProcess node = nodeWithHelper(freePorts(), "3", "2")[1];
        node.send("start");
        // The node ends by itself after the last round; only after exit are the round lines
        // checked, which is why a 1 s wait is enough for them.
        assertEquals(0, node.awaitExit(90));
        // The first round is expected to use no helper batches, and rounds 2 and 3 at least one
        // each.
        node.await("round 1/3: .*, 0 batches served by the helper", 1);
        node.await("round 2/3: .*, [1-9][0-9]* batches served by the helper", 1);
        node.await("round 3/3: .*, [1-9][0-9]* batches served by the helper", 1);
    }

    @Test
    void lostHelperIsShownOfflineAndTheRunGoesOnFederated() throws Exception {
        int helperPort = freePorts();
        NodeProcess[] h = nodeWithHelper(helperPort, "5", "2");
        NodeProcess node = h[1];
        node.send("start");
        // Waiting until the helper has served batches in round 2 ensures it is lost during the
        // run, not before it.
        node.await("round 2/5: .*, [1-9][0-9]* batches served by the helper", 60);
        h[0].kill();
        node.await("Helper lost: " + host(helperPort) + " Old state: Online", 30);
        int mark = node.mark();
        node.send("helpers");
        node.await(mark, "Helper Host \\(Server protocol\\): " + host(helperPort) + "[\\s\\S]*?State: Offline", 10);

        assertEquals(0, node.awaitExit(120));
        // With the helper gone, the last round must report 0 batches served.
        node.await("round 5/5: .*, 0 batches served by the helper", 1);
    }
}
