// Stand-in for the Babel framework (not served by any registry): writes and reads a value on a ByteBuf.
package pt.unl.fct.di.novasys.network;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

public interface ISerializer<T> {
    void serialize(T t, ByteBuf out) throws IOException;

    T deserialize(ByteBuf in) throws IOException;
}
