/*
 * An immutable notification holding one sender's round result: the sender's host and id, the round
 * number it reported, its weights as a string and its training set length. All fields are set once
 * in the constructor and read through getters.
 */
package tardis.cfl.app.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.network.data.Host;

public class RoundCompleted extends ProtoNotification {

    public final static short NOTIFICATION_ID = 6664;
    private final Host sender;
    private final String senderId;
    private final int received_current_round;
    private final String weights;
    private final int trainset_len;
    

    public RoundCompleted(Host sender, String senderId, int received_current_round, String weights, int trainset_len) {
        super(NOTIFICATION_ID);
        this.sender = sender;
        this.senderId = senderId;
        this.received_current_round = received_current_round;
        this.weights = weights;
        this.trainset_len = trainset_len;
    }


    public Host getSender() {
        return sender;
    }


    public String getSenderId() {
        return senderId;
    }


    public int getReceivedCurrentRound() {
        return received_current_round;
    }

    public String getWeights() {
        return weights;
    }

    /**
     * Returns trainset_len; the getter name is spelled "Lenght", and callers must use that
     * spelling.
     */
    public int getTrainSetLenght() {
        return trainset_len;
    }

}
