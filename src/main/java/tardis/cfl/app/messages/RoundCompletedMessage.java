/*
 * Defines the message, code 6668, that carries a client id, a round number and that client's local
 * weights as a string.
 */
package tardis.cfl.app.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;

/*
 * This message is sent to the server at the end of a training round with the local weights.
 */
public class RoundCompletedMessage extends ProtoMessage {

	public final static short MSG_CODE = 6668;
	private final String clientID, localWeights;	
	private final int round;
	
	public RoundCompletedMessage(String clientID, int round, String localWeights) {
		super(RoundCompletedMessage.MSG_CODE);	
		
		this.clientID = clientID;
		this.round = round;
		this.localWeights = localWeights;
	}
	
	/**
	 * Converts the UUID to its text form, so both constructors store the id as a String.
	 */
	public RoundCompletedMessage(UUID clientID, int round, String localWeights) {
		this(clientID.toString(), round, localWeights);
	}
	
	public String getClientID() {
		return this.clientID;
	}
	
	public int getRound() {
		return this.round;
	}
	
	public String getLocalWeights() {
		return this.localWeights;
	}
	
	public static final ISerializer<RoundCompletedMessage> serializer = new ISerializer<RoundCompletedMessage>() {

		
		@Override
		public void serialize(RoundCompletedMessage m, ByteBuf out) throws IOException {
			// Layout: a 16-bit length and the client id bytes, the round as an int, then a 4-byte
			// length and the weight bytes. The weights get a wider length prefix than the id's
			// 2-byte one.
			out.writeShort(m.clientID.getBytes().length);
			out.writeBytes(m.clientID.getBytes());
			out.writeInt(m.round);
			out.writeInt(m.localWeights.length());
			out.writeBytes(m.localWeights.getBytes());
		}

		@Override
		public RoundCompletedMessage deserialize(ByteBuf in) throws IOException {
			// Fields are read in the order serialize writes them, and each byte array is sized
			// from its own length prefix.
			byte[] ci = new byte[in.readShort()];
			in.readBytes(ci);
			int r = in.readInt();
			byte[] lw = new byte[in.readInt()];
			in.readBytes(lw);
			
			return new RoundCompletedMessage( new String( ci ) , r, new String( lw ));
		}
	};
}
