// Stand-in for the Babel framework (not served by any registry): a network endpoint.
package pt.unl.fct.di.novasys.network.data;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Objects;

import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * Pairs an address with a port; the serializer writes a one-byte address length, the address
 * bytes, then a two-byte port read back unsigned.
 */
public class Host {
    private final InetAddress address;
    private final int port;

    public Host(InetAddress address, int port) {
        this.address = address;
        this.port = port;
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Host h && h.port == port && h.address.equals(address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(address, port);
    }

    @Override
    public String toString() {
        return address.getHostAddress() + ":" + port;
    }

    public static final ISerializer<Host> serializer = new ISerializer<>() {
        @Override
        public void serialize(Host h, ByteBuf out) {
            byte[] a = h.address.getAddress();
            out.writeByte(a.length);
            out.writeBytes(a);
            out.writeShort(h.port);
        }

        @Override
        public Host deserialize(ByteBuf in) throws IOException {
            byte[] a = new byte[in.readByte()];
            in.readBytes(a);
            return new Host(InetAddress.getByAddress(a), in.readUnsignedShort());
        }
    };
}
