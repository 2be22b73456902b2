/*
 * Carries one node-to-node update: a timestamp, sender id, alias, model weights as a string, train
 * id, round counters and the training-set length. toByteArray writes the fields in a fixed order
 * through Java object streams. fromByteArray reads them back in that same order and rebuilds the
 * message through the timestamp-taking constructor. The reading stream resolves only the String
 * class, and weights is the only value read as an object. All fields are final, so a message does
 * not change after construction.
 */
package tardis.cfl.app.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;

//Message exchanged between nodes:
//Sender, Alias, Weights and training progress
public class NodeMessage implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private static final String PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
	
	
	private final long timestamp;
	/**
	 * Some constructors store -1 for rounds, local_epoch or trainSetLen when the caller supplies
	 * no value for them.
	 */
	private final int rounds,
								   local_epoch,
								   current_round,
								   trainSetLen;
	private final String senderId,
								   alias,
								   weights,
								   trainId;

	/**
	 * Builds a message without weights. weights is set to empty, so hasWeight returns false, and
	 * rounds, local_epoch and trainSetLen are -1.
	 */
	public NodeMessage(long ts, String sender, String alias, String trainId, int currentRound) {
		this(ts, sender, alias, trainId, "", -1, -1, currentRound, -1 );

	}
	/**
	 * Stamps the current time. Unlike the timestamp-taking constructor, it stores null arguments
	 * as given.
	 */
	public NodeMessage(String senderId, String alias, String trainId, int currentRound, String weights, int trainSetLenght, int rounds, int local_epoch) {
		this.timestamp = System.currentTimeMillis();
		this.senderId = senderId;
		this.alias = alias;
		this.weights = weights;
		this.trainId = trainId;
		this.rounds = rounds;
		this.local_epoch = local_epoch;
		this.current_round = currentRound;
		this.trainSetLen = trainSetLenght;
	}
	
	/**
	 * Same as the constructor above but without a training-set length, which is set to -1. Note
	 * that weights comes before rounds in this argument order.
	 */
	public NodeMessage(String senderId, String alias, String trainId, String weights, int rounds, int local_epoch, int currentRound) {
		this.timestamp = System.currentTimeMillis();
		this.senderId = senderId;
		this.alias = alias;
		this.weights = weights;
		this.trainId = trainId;
		this.rounds = rounds;
		this.local_epoch = local_epoch;
		this.current_round = currentRound;
		this.trainSetLen = -1;
	}
	
	/**
	 * fromByteArray uses this to rebuild a received message. A null senderId, weights or trainId
	 * becomes an empty string, but alias is kept exactly as given.
	 */
	public NodeMessage(long ts, String senderId, String alias, String trainId, String weights, int rounds, int local_epoch, int currentRound, int trainSetLenght) {
		this.timestamp = ts;
		this.senderId = senderId == null ? "" : senderId;
		this.alias = alias;
		this.weights = weights == null ? "" : weights;
		this.trainId = trainId == null ? "" : trainId;
		this.rounds = rounds;
		this.local_epoch = local_epoch;
		this.current_round = currentRound;
		this.trainSetLen = trainSetLenght;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getSenderId() {
		return senderId;
	}
	
	public String getAlias() {
		return alias;
	}
	
	public String getWeight() {
		return weights;
	}
	/**
	 * Needs weights to be non-null. An empty string means no weights were sent.
	 */
	public Boolean hasWeight() {
		return !this.weights.equals("");
	}

	public String getTrainId() {
		return trainId;
	}

	public int getRounds() {
		return rounds;
	}

	public int getLocalEpoch() {
		return local_epoch;
	}

	public int getCurrentRound() {
		return this.current_round;
	}	
	public int getTrainSetLen() {
		return this.trainSetLen;
	}

    @Override
	public String toString() {
		return "\nTimeStamp: " + this.timestamp + 
				"\nsenderId: " + this.senderId +
				"\nalias: " + this.alias +
				"\nweight: ..."	+
				"\ntrainId: " + this.trainId +
				"\nrounds: " + this.rounds +
				"\nlocal_epoch: " + this.local_epoch +
				"\ncurrent_round: " + current_round + 
				"\ntrainSetLenght: " + trainSetLen
				;
	} 
    
    /**
     * writeUTF throws NullPointerException on a null string, so senderId, alias and trainId must
     * be non-null here. weights goes through writeObject, which has no 65535-byte limit on the
     * encoded string, unlike writeUTF.
     */
    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        
        oos.writeLong(this.timestamp);
        oos.writeUTF(this.senderId);
        oos.writeUTF(this.alias);
        oos.writeObject(this.weights);
        oos.writeUTF(this.trainId);
        oos.writeInt(this.rounds);
        oos.writeInt(this.local_epoch);
        oos.writeInt(this.current_round);
        oos.writeInt(this.trainSetLen);
        
        // flush pushes ObjectOutputStream's block buffer into baos. Without it, the primitive
        // fields could be missing from the returned bytes.
        oos.flush();
        return baos.toByteArray();
    }

    /**
     * Reads the fields in exactly the order toByteArray writes them. A change to one method must
     * be mirrored in the other, or every later value shifts and readObject may land on non-object
     * data.
     */
    public static NodeMessage fromByteArray(byte[] uMsg) throws IOException, ClassNotFoundException {
        ObjectInputStream ois = stringInputStream(uMsg);
        
        long ts = ois.readLong();
        String senderId = ois.readUTF();
        senderId = senderId == null ? "" : senderId;
        String alias = ois.readUTF();
        String weights = (String) ois.readObject();
        weights = weights == null ? "" : weights;
        String trainId = ois.readUTF();
        int rounds = ois.readInt();
        int local_epoch = ois.readInt();
        int current_round = ois.readInt();
        int trainSetLen = ois.readInt();

        return new NodeMessage(ts, senderId, alias, trainId, weights, rounds, local_epoch, current_round, trainSetLen);
    }

    private static ObjectInputStream stringInputStream(byte[] bytes) throws IOException {
        return new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Any class descriptor other than java.lang.String is refused with
                // InvalidClassException before that class is loaded.
                if (!String.class.getName().equals(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in stream");
                }
                return super.resolveClass(desc);
            }
        };
    }
}
