/*
 * Defines a message, code 6673, holding two strings, a type and some data, which go on the wire in
 * two different encodings. type is written as raw bytes with an int length prefix. data is first
 * run through Java object serialization, and the resulting bytes are framed the same way. On
 * receipt, the data bytes are read back through an object stream that resolves only the String
 * class. I/O errors on either side surface as RuntimeException.
 */
package tardis.cfl.app.messages;

import io.netty.buffer.ByteBuf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;

/*
 * This message is used to register a connection in server client's/Helpers.
 */
public class TCPRegisterMessage extends ProtoMessage{
	
	public final static short MSG_CODE = 6673;
	private final String type;
	private final String data;
	
	
	public TCPRegisterMessage(String type, String data) {
        super(TCPRegisterMessage.MSG_CODE);
        this.type = type;
        this.data = data;
    }

    public String getType() {
    	return this.type;
    }
    
    public String getData() {
    	return this.data;
    }

    /**
     * Only the String class descriptor is resolved. Any other one raises InvalidClassException,
     * which deserialize rewraps.
     */
    private static ObjectInputStream stringInputStream(byte[] bytes) throws IOException {
        return new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!String.class.getName().equals(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in stream");
                }
                return super.resolveClass(desc);
            }
        };
    }
    
    public static final ISerializer<TCPRegisterMessage> serializer = new ISerializer<TCPRegisterMessage>() {

        @Override
        public void serialize(TCPRegisterMessage msg, ByteBuf out) {
            // Escreve a string type
            byte[] typeBytes = msg.type.getBytes();
            // A null type throws NullPointerException at getBytes. The bytes use the platform
            // default charset.
            out.writeInt(typeBytes.length);
            out.writeBytes(typeBytes);

            // Serializa data usando ObjectOutputStream
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                // writeObject accepts a null data, which deserialize then reads back as null.
                oos.writeObject(msg.data);
                // flush moves the object stream's buffered bytes into baos before they are
                // measured and copied.
                oos.flush();

                byte[] dataBytes = baos.toByteArray();
                out.writeInt(dataBytes.length);
                out.writeBytes(dataBytes);
            } catch (IOException e) {
                throw new RuntimeException("Erro ao serializar TCPMessage", e);
            }
        }

		@Override
        public TCPRegisterMessage deserialize(ByteBuf in) {
            try {
                // Lê a string type
                int typeLen = in.readInt();
                byte[] typeBytes = new byte[typeLen];
                in.readBytes(typeBytes);
                String type = new String(typeBytes);

                // Desserializa data
                int dataLen = in.readInt();
                byte[] dataBytes = new byte[dataLen];
                in.readBytes(dataBytes);
                ObjectInputStream ois = stringInputStream(dataBytes);
                String data = (String)ois.readObject();
                

                // IOException and ClassNotFoundException, including the InvalidClassException from
                // the String-only stream, are wrapped in RuntimeException because this deserialize
                // declares no checked exceptions.
                return new TCPRegisterMessage(type, data);
            } catch (IOException | ClassNotFoundException e) {
                throw new RuntimeException("Erro ao desserializar TCPMessage", e);
            }
        }
    };
	
}
