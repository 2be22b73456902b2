/*
 * Runs whole federated training runs across several DecentralizedFL processes. cluster starts each
 * node with its own data file, with every later node contacting the first. It then waits until
 * every node has logged a RegisterMessage from every other. Each test sends start to the first
 * node, waits for the processes to exit, and compares the per-round weight digests read back from
 * each node's output. The cases cover two nodes, a node joining mid-run, a peer killed during a
 * run and a peer killed before it.
 */
package tardis.cfl.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tardis.cfl.app.NodeProcess.freePorts;
import static tardis.cfl.app.NodeProcess.host;
import static tardis.cfl.app.NodeProcess.node;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Federated training runs from `start` to the end, with the trainer stand-in. */
class TrainingRunTest {
    /**
     * Group 1 is the round number, group 2 the count of models averaged, group 3 the weights
     * digest. From "round 2/3: 2 models averaged ... weights ab12", digests stores 2 mapped to
     * ab12.
     */
    private static final Pattern PROGRESS = Pattern.compile("round (\\d+)/\\d+: (\\d+) models averaged.*weights (\\w+)");

    @AfterEach
    void stop() throws InterruptedException {
        NodeProcess.killAll();
    }

    /** Starts nodes at the given ports, each later one joining through the first, and waits until all have met. */
    private static NodeProcess[] cluster(String rounds, String epochs, int... ports) throws Exception {
        NodeProcess[] nodes = new NodeProcess[ports.length];
        for (int i = 0; i < ports.length; i++) {
            nodes[i] = node(ports[i], "DecentralizedFL.Rounds=" + rounds, "DecentralizedFL.LocalEpoch=" + epochs,
                    "DecentralizedFL.Data=stubs/data/node" + (i + 1) + ".csv",
                    i == 0 ? "babel.interface=eth0" : "HyParView.Contact=" + host(ports[0]));
            nodes[i].await("cmd> ", 60);
        }
        for (int i = 0; i < ports.length; i++)
            for (int j = 0; j < ports.length; j++)
                if (i != j)
                    nodes[i].await("HOST: " + host(ports[j] + 1) + " label: RegisterMessage", 30);
        return nodes;
    }

    /** Round number to the digest of the averaged weights that the node's trainer reported. */
    private static Map<Integer, String> digests(NodeProcess n) {
        Map<Integer, String> d = new TreeMap<>();
        Matcher m = PROGRESS.matcher(n.output());
        while (m.find())
            d.put(Integer.parseInt(m.group(1)), m.group(3));
        return d;
    }

    @Test
    void twoNodeRunEndsOnBothWithTheSameAveragedWeights() throws Exception {
        int a = freePorts(), b = freePorts();
        NodeProcess[] n = cluster("3", "2", a, b);
        n[0].send("start");
        n[0].await("round 1/3: 2 models averaged", 60);
        int mark = n[0].mark();
        n[0].send("times 1");
        // Lazy matching up to the second "Duration" takes round 1's block, which must name the
        // client hosts of both nodes.
        String times = n[0].await(mark, "Round: 1\\)[\\s\\S]*?Duration[\\s\\S]*?Duration", 10).group();
        assertTrue(times.contains("Client Host: " + host(a + 1)) && times.contains("Client Host: " + host(b + 1)), times);

        for (NodeProcess node : n) {
            assertEquals(0, node.awaitExit(60));
            node.await("PYTHON \\(Node\\) TERMINATED", 1);
        }
        // Three rounds must give three digests, and equal maps mean both nodes reported the same
        // averaged weights in every round.
        assertEquals(3, digests(n[0]).size());
        assertEquals(digests(n[0]), digests(n[1]));
    }

    @Test
    void lateJoinerTakesPartFromTheNextRoundToTheEnd() throws Exception {
        int a = freePorts(), b = freePorts(), c = freePorts();
        // Node 1 holds twice the data of node 2, so node 2 ends each round well before it. The
        // late node catches up on node 2's weights; its ENTERING_TRAINING must reach the others
        // before the round ends, and it must be up before node 2's next weights come.
        NodeProcess[] n = cluster("4", "1500", a, b);
        n[0].send("start");
        // The late node is only launched after the first round has finished, so it joins during
        // the run.
        n[0].await("round 1/4: ", 120);
        NodeProcess late = node(c, "DecentralizedFL.Rounds=4", "DecentralizedFL.LocalEpoch=1500",
                "DecentralizedFL.Data=stubs/data/node3.csv", "HyParView.Contact=" + host(a));
        late.await("Attempting late join", 60);

        for (NodeProcess node : new NodeProcess[] {n[0], n[1], late})
            assertEquals(0, node.awaitExit(120));
        Map<Integer, String> joined = digests(late);
        // The first key of the TreeMap is the earliest round the late node reported, which must be
        // 2 or later.
        assertTrue(joined.keySet().iterator().next() >= 2, "late node trained from round " + joined);
        assertTrue(joined.containsKey(4), "late node ended with the others: " + joined);
        // Three models averaged in the last round shows that the late node's model was counted by
        // node 1.
        n[0].await("round 4/4: 3 models averaged", 1);
        assertEquals(digests(n[0]).get(4), joined.get(4));
    }

    @Test
    void peerLostDuringARunDoesNotStopTheOthers() throws Exception {
        // All three nodes take part in round 1; the third is then killed, and the other two must
        // still finish round 4, averaging only their two models.
        NodeProcess[] n = cluster("4", "150", freePorts(), freePorts(), freePorts());
        n[0].send("start");
        n[0].await("round 1/4: 3 models averaged", 60);
        n[2].kill();

        for (int i = 0; i < 2; i++) {
            assertEquals(0, n[i].awaitExit(120));
            n[i].await("round 4/4: 2 models averaged", 1);
        }
    }

    @Test
    void peerLostBeforeARunIsNotWaitedFor() throws Exception {
        int a = freePorts(), b = freePorts(), c = freePorts();
        NodeProcess[] n = cluster("3", "2", a, b, c);
        n[2].kill();
        // Both remaining nodes must have seen the loss before start is sent, so the run begins
        // without the dead peer.
        for (int i = 0; i < 2; i++)
            n[i].await("Neighbor lost: " + host(c + 1) + " Old state", 30);
        n[0].send("start");

        for (int i = 0; i < 2; i++) {
            assertEquals(0, n[i].awaitExit(60));
            // The survivors must finish all three rounds averaging only their own two models.
            n[i].await("round 3/3: 2 models averaged", 1);
        }
    }
}
