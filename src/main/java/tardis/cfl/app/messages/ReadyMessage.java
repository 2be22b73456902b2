/*
 * Defines the message, code 6664, that carries one client id string, built either from a UUID or
 * from its text.
 */
package tardis.cfl.app.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;

/*
 * This message signals client node is ready for training (initialized).
 */
public class ReadyMessage extends ProtoMessage {

	public final static short MSG_CODE = 6664;
	private final String clientID;
	
	public ReadyMessage(UUID clientID) {
		super(ReadyMessage.MSG_CODE);
		
		this.clientID = clientID.toString();
	}

	public ReadyMessage(String clientID) {
		super(ReadyMessage.MSG_CODE);
		
		this.clientID = clientID;
	}

	
	public String getClientID() {
		return this.clientID;
	}
	
	public static final ISerializer<ReadyMessage> serializer = new ISerializer<ReadyMessage>() {

		
		@Override
		public void serialize(ReadyMessage m, ByteBuf out) throws IOException {
			// Layout is a 16-bit length followed by the id bytes in the platform default charset.
			// A 36-character UUID string takes 2 + 36 = 38 bytes.
			out.writeShort(m.clientID.getBytes().length);
			out.writeBytes(m.clientID.getBytes());
		}

		@Override
		public ReadyMessage deserialize(ByteBuf in) throws IOException {
			// Reads the length, then exactly that many bytes, in the same order serialize writes
			// them.
			byte[] id = new byte[in.readShort()];
			in.readBytes(id);
			return new ReadyMessage( new String(id) );
		}
	};
}
