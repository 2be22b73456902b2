/*
 * A message with no payload. The serializer writes nothing, and deserialize builds a new instance
 * without reading the buffer, so the message carries nothing beyond its code.
 */
package tardis.cfl.app.messages;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;

public class TerminateMessage extends ProtoMessage {

    public final static short MSG_CODE = 6669;

    public TerminateMessage() {
        super(MSG_CODE);
    }

    public static final ISerializer<TerminateMessage> serializer = new ISerializer<>() {

        @Override
        public void serialize(TerminateMessage m, ByteBuf out) throws IOException {

        }

        @Override
        public TerminateMessage deserialize(ByteBuf in) throws IOException {
            return new TerminateMessage();
        }
    };
}
