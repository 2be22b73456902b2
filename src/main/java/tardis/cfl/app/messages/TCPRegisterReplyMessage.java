/*
 * Carries a reply made of a type string and a data string, and holds the serializer that puts it
 * on the wire and reads it back. The serializer writes the type as a length-prefixed byte array,
 * then the data as a length-prefixed Java-serialized object. Deserialize reads the same two blocks
 * in the same order, so any change to one side must be mirrored in the other.
 */
package tardis.cfl.app.messages;

import io.netty.buffer.ByteBuf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;

public class TCPRegisterReplyMessage extends ProtoMessage {

    /**
     * Passed to the superclass as this message's id.
     */
    public final static short MSG_CODE = 6674;
    private final String type;
    private final String data;

    public TCPRegisterReplyMessage(String type, String data) {
        super(MSG_CODE);
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public static final ISerializer<TCPRegisterReplyMessage> serializer = new ISerializer<>() {

        @Override
        public void serialize(TCPRegisterReplyMessage msg, ByteBuf out) {
            // The type is written as raw bytes in the platform default charset, after their count;
            // for type "ok" this is the int 2 followed by 2 bytes, and deserialize decodes with
            // the default charset too.
            byte[] typeBytes = msg.type.getBytes();
            out.writeInt(typeBytes.length);
            out.writeBytes(typeBytes);

            try {
                // The data string goes through a Java object stream, so dataBytes holds the stream
                // header plus the encoded object. Their total length is written first so the
                // reader knows how many bytes to take.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(msg.data);
                // Flushing before toByteArray moves any bytes still buffered in the object stream
                // into baos.
                oos.flush();
                byte[] dataBytes = baos.toByteArray();
                out.writeInt(dataBytes.length);
                out.writeBytes(dataBytes);
            } catch (IOException e) {
                // Checked stream errors are rethrown as unchecked, because the method signature
                // declares no exception.
                throw new RuntimeException("Erro ao serializar TCPMessage", e);
            }

        }

        @Override
        public TCPRegisterReplyMessage deserialize(ByteBuf in) {
            try {
                // Fields are read in exactly the order serialize wrote them: type length, type
                // bytes, data length, data bytes.
                int typeLen = in.readInt();
                byte[] typeBytes = new byte[typeLen];
                in.readBytes(typeBytes);
                String type = new String(typeBytes);

                int dataLen = in.readInt();
                byte[] dataBytes = new byte[dataLen];
                in.readBytes(dataBytes);
                ByteArrayInputStream bais = new ByteArrayInputStream(dataBytes);
                ObjectInputStream ois = new ObjectInputStream(bais);
                // The filter accepts java.lang.String and rejects every other class in the stream,
                // so the cast below only ever sees a String or null.
                ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.String;!*"));
                String data = (String) ois.readObject();

                return new TCPRegisterReplyMessage(type, data);
            } catch (IOException | ClassNotFoundException e) {
                throw new RuntimeException("Erro ao desserializar TCPMessage", e);
            }
        }
    };

}
