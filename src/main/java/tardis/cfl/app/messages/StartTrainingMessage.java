/*
 * Defines a signal with an empty body, code 6665. The code alone tells the receiver what the
 * message means.
 */
package tardis.cfl.app.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;

/*
 * This message is used to inform helper/client to start its training.
 */
public class StartTrainingMessage extends ProtoMessage {

	public final static short MSG_CODE = 6665;
	
	public StartTrainingMessage() {
		super(StartTrainingMessage.MSG_CODE);
	}
	
	public static final ISerializer<StartTrainingMessage> serializer = new ISerializer<StartTrainingMessage>() {

		
		// Writes nothing, so deserialize reads nothing and just builds a new instance.
		@Override
		public void serialize(StartTrainingMessage m, ByteBuf out) throws IOException {
		}

		@Override
		public StartTrainingMessage deserialize(ByteBuf in) throws IOException {
		
			return new StartTrainingMessage();
		}
	};
}
