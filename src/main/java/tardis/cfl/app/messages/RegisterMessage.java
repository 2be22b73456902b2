/*
 * Defines the register request, code 6661, whose only payload is a host id string.
 */
package tardis.cfl.app.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;

/*
 * This message is sent by a node to request a register.
 */
public class RegisterMessage extends ProtoMessage {

	public final static short MSG_CODE = 6661;
	
	private final String hostID;
	
	public RegisterMessage(String hostID) {
		super(RegisterMessage.MSG_CODE);
		
		this.hostID = hostID;
	}
	
	public String getHostID() {
		return this.hostID;
	}
	
	public static final ISerializer<RegisterMessage> serializer = new ISerializer<RegisterMessage>() {

		
		@Override
		public void serialize(RegisterMessage m, ByteBuf out) throws IOException {
			// Wire form is a 16-bit byte count followed by the id's bytes in the platform default
			// charset. For example, id "n1" goes out as length 2 followed by its two bytes.
			// deserialize reads them in that order.
			out.writeShort(m.getHostID().getBytes().length);
			out.writeBytes(m.getHostID().getBytes());
		}

		@Override
		public RegisterMessage deserialize(ByteBuf in) throws IOException {
			short len = in.readShort();
			byte[] text = new byte[len];
			in.readBytes(text);
			return new RegisterMessage( new String( text ) );
		}
	};
}
