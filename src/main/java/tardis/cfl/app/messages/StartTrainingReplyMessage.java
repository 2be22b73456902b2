/*
 * Defines the reply, code 6666, that carries a client id and the size of that client's training
 * set.
 */
package tardis.cfl.app.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;

/*
 * This message is used to inform server that client/Helper started its training.
 */
public class StartTrainingReplyMessage extends ProtoMessage {

	public final static short MSG_CODE = 6666;
	
	private final String clientID;
	private final int trainsetLen;
	
	public StartTrainingReplyMessage( String client, int setLen) {
		super(StartTrainingReplyMessage.MSG_CODE);
		
		this.clientID = client;
		this.trainsetLen = setLen;
	}
	
	/**
	 * The UUID overload stores the id's text form, the same as the String constructor would.
	 */
	public StartTrainingReplyMessage(UUID client, int setLen) {
		this(client.toString(), setLen);
	}
	
	public String getClientID() {
		return this.clientID;
	}
	
	public int getTrainsetLen() {
		return this.trainsetLen;
	}
	
	public static final ISerializer<StartTrainingReplyMessage> serializer = new ISerializer<StartTrainingReplyMessage>() {

		
		@Override
		public void serialize(StartTrainingReplyMessage m, ByteBuf out) throws IOException {
			// Layout: a 16-bit length, the id bytes in the platform default charset, then the set
			// length as an int. deserialize reads in that order.
			out.writeShort(m.clientID.getBytes().length);
			out.writeBytes(m.clientID.getBytes());
			out.writeInt(m.trainsetLen);
		}

		@Override
		public StartTrainingReplyMessage deserialize(ByteBuf in) throws IOException {
			byte[] id = new byte[in.readShort()];
			in.readBytes(id);
			int len = in.readInt();
			return new StartTrainingReplyMessage( new String( id ) , len);
		}
	};
}
