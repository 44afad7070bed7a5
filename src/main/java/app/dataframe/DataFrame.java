package app.dataframe;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The data part of a frame from the reader, read from the stream that follows the type byte.
 * Fields are read on demand, so a frame too short for a field fails only that field's getter.
 */
public class DataFrame {
    private final byte[] bytes;

    public DataFrame(ByteArrayInputStream inputStream) {
        bytes = new byte[inputStream.available()];
        inputStream.read(bytes, 0, bytes.length);
    }

    public byte[] getBytes() {
        return bytes;
    }

    protected byte byteAt(int offset) throws IOException {
        if (offset >= bytes.length) {
            throw new IOException("frame has no byte at " + offset);
        }
        return bytes[offset];
    }

    /** Four bytes, little endian. */
    protected int intAt(int offset) throws IOException {
        if (offset + 4 > bytes.length) {
            throw new IOException("frame has no int at " + offset);
        }
        return ByteBuffer.wrap(bytes, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }
}
