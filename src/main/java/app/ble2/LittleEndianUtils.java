/*
 * Encodes a short as two little-endian bytes, e.g. 0x1234 becomes {0x34, 0x12}.
 */
package app.ble2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LittleEndianUtils {
    private static ByteBuffer allocateLittleEndian(int numBytes) {
        return ByteBuffer.allocate(numBytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    public static byte[] shortToBytes(short value){
        ByteBuffer buffer = allocateLittleEndian(Short.BYTES);
        buffer.putShort(value);
        // putShort fills the two-byte backing array exactly.
        return buffer.array();
    }
}
