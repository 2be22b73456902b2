/*
 * Defines the message, code 6663, that passes the total number of clients as a single 4-byte int.
 */
package tardis.cfl.app.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;

/*
 * This message prepares the training and carries the total number of clients.
 */
public class PrepareTrainingMessage extends ProtoMessage {

	public final static short MSG_CODE = 6663;
	
	private final int total_clients;
	
	public PrepareTrainingMessage(int total_clients) {
		super(MSG_CODE);
		this.total_clients = total_clients;
	}
	
	public int getTotalClients() {
		return this.total_clients;
	}
	
	public static final ISerializer<PrepareTrainingMessage> serializer = new ISerializer<PrepareTrainingMessage>() {

		
		@Override
		public void serialize(PrepareTrainingMessage m, ByteBuf out) throws IOException {
			// The body is just total_clients as a big-endian int, which deserialize reads back.
			// Zero or negative values are carried unchanged.
			out.writeInt(m.total_clients);
		}

		@Override
		public PrepareTrainingMessage deserialize(ByteBuf in) throws IOException {
			int total_clients = in.readInt();
			return new PrepareTrainingMessage( total_clients );
		}
	};
}
