// Stand-in for a split-learning helper (another program in the real deployment). It runs the
// project's ServerProtocol at babel.port (announced by discovery) and, on that channel, registers
// with every node that connects and answers each TCPRegisterMessage("FWD", data) with the
// gradients of the top layer. It keeps no state.
// Run: java -cp target/DecentralizedFL.jar splithelper.SplitLearningHelper babel.interface=eth0 babel.port=7000
package splithelper;

import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.core.Babel;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.protocols.general.notifications.ChannelAvailableNotification;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.babel.protocols.server.ServerProtocol;
import pt.unl.fct.di.novasys.network.data.Host;
import tardis.cfl.app.messages.RegisterMessage;
import tardis.cfl.app.messages.TCPRegisterMessage;
import tardis.cfl.app.messages.TCPRegisterReplyMessage;

/**
 * Computes, for each request, the gradients of a softmax cross-entropy loss averaged over the
 * batch. Logits are the hidden rows times W2, shifted by their maximum before exponentiating so
 * large values do not overflow. Each logit gradient is the probability minus one at the label,
 * divided by B. dW2 sums hidden value times logit gradient over rows, and d hidden sums logit
 * gradient times W2 over classes, all as flat row-major arrays.
 */
public class SplitLearningHelper extends GenericProtocol {
    private static final Logger logger = LogManager.getLogger(SplitLearningHelper.class);

    private final UUID id = UUID.randomUUID();
    private int channel = -1;

    public SplitLearningHelper() {
        super("SplitLearningHelper", (short) 7000);
    }

    @Override
    public void init(Properties props) throws HandlerRegistrationException {
        subscribeNotification(ChannelAvailableNotification.NOTIFICATION_ID, this::uponChannelAvailable);
        subscribeNotification(NeighborUp.NOTIFICATION_ID, this::uponNeighborUp);
    }

    private void uponChannelAvailable(ChannelAvailableNotification not, short sourceProto) {
        channel = not.getChannelID();
        registerSharedChannel(channel);
        registerMessageSerializer(channel, RegisterMessage.MSG_CODE, RegisterMessage.serializer);
        registerMessageSerializer(channel, TCPRegisterMessage.MSG_CODE, TCPRegisterMessage.serializer);
        registerMessageSerializer(channel, TCPRegisterReplyMessage.MSG_CODE, TCPRegisterReplyMessage.serializer);
        try {
            registerMessageHandler(channel, TCPRegisterMessage.MSG_CODE, this::uponWork);
        } catch (HandlerRegistrationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void uponNeighborUp(NeighborUp not, short sourceProto) {
        logger.info("Node connected: " + not.getPeer() + ", registering as helper " + id);
        sendMessage(channel, new RegisterMessage(id.toString()), not.getPeer());
    }

    /** data: "B H C;hidden activations (B x H);labels (B);W2 (H x C)"; reply: "dW2 (H x C);d hidden (B x H)". */
    private void uponWork(TCPRegisterMessage m, Host from, short sourceProto, int channelId) {
        String[] parts = m.getData().split(";");
        int[] dims = Arrays.stream(parts[0].split(" ")).mapToInt(Integer::parseInt).toArray();
        int b = dims[0], hidden = dims[1], classes = dims[2];
        double[] h = numbers(parts[1]), w2 = numbers(parts[3]);
        int[] y = Arrays.stream(parts[2].split(" ")).mapToInt(Integer::parseInt).toArray();

        double[] dLogits = new double[b * classes];
        for (int i = 0; i < b; i++) {
            double[] logits = new double[classes];
            double max = Double.NEGATIVE_INFINITY, sum = 0;
            for (int c = 0; c < classes; c++) {
                for (int k = 0; k < hidden; k++)
                    logits[c] += h[i * hidden + k] * w2[k * classes + c];
                max = Math.max(max, logits[c]);
            }
            for (int c = 0; c < classes; c++)
                sum += logits[c] = Math.exp(logits[c] - max);
            for (int c = 0; c < classes; c++)
                dLogits[i * classes + c] = (logits[c] / sum - (c == y[i] ? 1 : 0)) / b;
        }
        double[] dW2 = new double[hidden * classes], dH = new double[b * hidden];
        for (int i = 0; i < b; i++)
            for (int k = 0; k < hidden; k++)
                for (int c = 0; c < classes; c++) {
                    dW2[k * classes + c] += h[i * hidden + k] * dLogits[i * classes + c];
                    dH[i * hidden + k] += dLogits[i * classes + c] * w2[k * classes + c];
                }
        sendMessage(channel, new TCPRegisterReplyMessage(m.getType(), text(dW2) + ";" + text(dH)), from);
    }

    private static double[] numbers(String s) {
        return Arrays.stream(s.trim().split(" ")).mapToDouble(Double::parseDouble).toArray();
    }

    private static String text(double[] values) {
        return Arrays.stream(values).mapToObj(Double::toString).collect(Collectors.joining(" "));
    }

    public static void main(String[] args) throws Exception {
        Properties props = Babel.loadConfig(args, null);
        Babel babel = Babel.getInstance();
        SplitLearningHelper helper = new SplitLearningHelper();
        helper.init(props);
        ServerProtocol server = new ServerProtocol();
        server.init(props);
        babel.registerProtocol(server);
        babel.registerProtocol(helper);
        babel.start();
        logger.info("Helper " + helper.id + " at " + server.getContact());
    }
}
