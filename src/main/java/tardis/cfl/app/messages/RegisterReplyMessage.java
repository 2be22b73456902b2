/*
 * Defines the reply to a register request, code 6662. It carries the host id, a short result code,
 * and three ints for index, rounds and local epoch.
 */
package tardis.cfl.app.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;

/*
 * This message is sent by the server to notify the node whether a register was a success.
 */
public class RegisterReplyMessage extends ProtoMessage {

	public final static short MSG_CODE = 6662;
	
	/**
	 * A result of 1 means success and 2 means re-entry. Any other value, such as 0, makes isFailed
	 * return true.
	 */
	public final static short RESULT_SUCESS = 1, RESULT_REINGRESS = 2;
	
	private final String hostID;
	private final short result;
	private final int index, rounds, local_epoch;
	
	
	
	/**
	 * Used when only the result matters. Index, rounds and local epoch are set to -1.
	 */
	public RegisterReplyMessage(String hostID, short result) {
		this(hostID, result, -1, -1, -1);
	}
	public RegisterReplyMessage(String hostID, short result, int index, int rounds, int epoch) {
		super(RegisterReplyMessage.MSG_CODE);
		
		this.hostID = hostID;
		this.result = result;
		this.index = index;
		this.rounds = rounds;
		this.local_epoch = epoch;
	}
	
	public String getHostID() {
		return this.hostID;
	}
	
	public boolean isSuccessful() {
		return result==RESULT_SUCESS;
	}
	
	public boolean isReingress() {
		return result==RESULT_REINGRESS;
	}
	
	public boolean isFailed() {
		return result!=RESULT_SUCESS && result!=RESULT_REINGRESS;
	}
	
	public int getIndex() {
		return index;
	}
	
	public int getRounds() {
		return rounds;
	}
	public int getLocalEpoch() {
		return local_epoch;
	}
	
	public static final ISerializer<RegisterReplyMessage> serializer = new ISerializer<RegisterReplyMessage>() {

		
		@Override
		public void serialize(RegisterReplyMessage m, ByteBuf out) throws IOException {
			// Layout: a 16-bit length and the host id bytes, then the short result and the three
			// ints. A 2-byte id therefore takes 2 + 2 + 2 + 12 = 18 bytes.
			out.writeShort(m.getHostID().getBytes().length);
			out.writeBytes(m.getHostID().getBytes());
			out.writeShort(m.result);
			out.writeInt(m.index);
			out.writeInt(m.rounds);
			out.writeInt(m.local_epoch);
		}

		@Override
		public RegisterReplyMessage deserialize(ByteBuf in) throws IOException {
			// Reads in the order serialize writes. Changing the order on one side without the
			// other shifts every later field.
			short len = in.readShort();
			byte[] text = new byte[len];
			in.readBytes(text);
			short res = in.readShort();
			int index = in.readInt();
			int rounds = in.readInt();
			int epoch = in.readInt();
			return new RegisterReplyMessage( new String( text ) , res, index, rounds, epoch);
		}
	};
}
