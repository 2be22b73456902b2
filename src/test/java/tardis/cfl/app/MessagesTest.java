/*
 * Round-trip tests of the byte encodings of NodeMessage, RegisterMessage, TCPRegisterMessage and
 * TCPRegisterReplyMessage. They also check that each decoder refuses a payload in which an
 * ArrayList takes the place of a String.
 */
package tardis.cfl.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import tardis.cfl.app.data.NodeMessage;
import tardis.cfl.app.messages.RegisterMessage;
import tardis.cfl.app.messages.TCPRegisterMessage;
import tardis.cfl.app.messages.TCPRegisterReplyMessage;

/** The encodings that every gossiped message and every helper exchange rest on. */
class MessagesTest {

    @Test
    void nodeMessageKeepsEveryFieldAndWeightsPast64KiB() throws Exception {
        // A 14-character string repeated 10,000 times gives 140,000 characters. That is past the
        // 65,535-byte limit of DataOutput.writeUTF, so the round trip only passes if the weights
        // field can carry a string that long.
        String weights = "[[0.5, -1.25]]".repeat(10_000);
        NodeMessage m = NodeMessage.fromByteArray(
                new NodeMessage("id-1", "RoundCompleted", "train-7", 3, weights, 116, 5, 2).toByteArray());
        assertEquals("id-1", m.getSenderId());
        assertEquals("RoundCompleted", m.getAlias());
        assertEquals("train-7", m.getTrainId());
        assertEquals(weights, m.getWeight());
        assertEquals(3, m.getCurrentRound());
        assertEquals(116, m.getTrainSetLen());
        assertEquals(5, m.getRounds());
        assertEquals(2, m.getLocalEpoch());
    }

    @Test
    void payloadsCarryingOtherObjectsThanStringsAreRefused() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Writes a long and two strings, then an ArrayList where the next String would be
            // expected; decoding must fail with InvalidClassException instead of building the
            // list.
            out.writeLong(1);
            out.writeUTF("id");
            out.writeUTF("RoundCompleted");
            out.writeObject(new ArrayList<String>());
        }
        assertThrows(InvalidClassException.class, () -> NodeMessage.fromByteArray(bytes.toByteArray()));

        ByteBuf buf = Unpooled.buffer();
        // The frame is a 4-byte length 3, the bytes of "FWD", then a 4-byte length and the
        // object-stream bytes. The reply serializer reads from a copy, so the buffer's read
        // position is still at the start when the second serializer reads it.
        buf.writeInt(3).writeBytes("FWD".getBytes()).writeInt(bytes.size()).writeBytes(bytes.toByteArray());
        assertThrows(RuntimeException.class, () -> TCPRegisterReplyMessage.serializer.deserialize(buf.copy()));
        assertThrows(RuntimeException.class, () -> TCPRegisterMessage.serializer.deserialize(buf));
    }

    @Test
    void helperMessagesRoundTrip() throws IOException {
        // One buffer is reused for every message: each deserialize must consume exactly what the
        // serialize before it wrote. A single byte too many or too few would misalign the next
        // round trip.
        ByteBuf buf = Unpooled.buffer();
        RegisterMessage.serializer.serialize(new RegisterMessage("5f0c6e1a-0000-4000-8000-000000000001"), buf);
        assertEquals("5f0c6e1a-0000-4000-8000-000000000001", RegisterMessage.serializer.deserialize(buf).getHostID());

        TCPRegisterMessage.serializer.serialize(new TCPRegisterMessage("FWD", "2 8 3;0.1 0.2"), buf);
        TCPRegisterMessage fwd = TCPRegisterMessage.serializer.deserialize(buf);
        assertEquals("FWD", fwd.getType());
        assertEquals("2 8 3;0.1 0.2", fwd.getData());

        TCPRegisterReplyMessage.serializer.serialize(new TCPRegisterReplyMessage("FWD", "0.5;-0.5"), buf);
        assertEquals("0.5;-0.5", TCPRegisterReplyMessage.serializer.deserialize(buf).getData());
    }
}
