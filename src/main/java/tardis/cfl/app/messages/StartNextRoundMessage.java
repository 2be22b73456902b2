/*
 * Defines the message, code 6667, that gives a client or helper a round number and the global
 * weights string.
 */
package tardis.cfl.app.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;

/*
 * This message is used to inform client/Helper to start its next training round with the global weights.
 */
public class StartNextRoundMessage extends ProtoMessage {

	public final static short MSG_CODE = 6667;
	
	private int round;
	private final String globalWeights;
	
	public StartNextRoundMessage(int round, String globalWeights) {
		super(StartNextRoundMessage.MSG_CODE);
		
		this.round = round;
		this.globalWeights = globalWeights;
	}
	
	public int getRound() {
		return round;
	}
	public String getGlobalWeights() {
		return globalWeights;
	}
	
	public static final ISerializer<StartNextRoundMessage> serializer = new ISerializer<StartNextRoundMessage>() {

		
		@Override
		public void serialize(StartNextRoundMessage m, ByteBuf out) throws IOException {
			// Layout: the round as an int, then an int length, then the weight bytes in the
			// platform default charset.
			out.writeInt(m.round);
			out.writeInt(m.globalWeights.length());
			out.writeBytes(m.globalWeights.getBytes());
		}

		@Override
		public StartNextRoundMessage deserialize(ByteBuf in) throws IOException {
			// Mirrors serialize: the round comes first, then the length that sizes the byte array
			// for the weights.
			int r = in.readInt();
			byte[] gw = new byte[in.readInt()];
			in.readBytes(gw);
			return new StartNextRoundMessage( r, new String(gw) );
		}
	};
}
