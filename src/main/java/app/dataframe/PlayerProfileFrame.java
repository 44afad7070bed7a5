/*
 * Reads each profile field from the stored payload when it is asked for. The two flags and the two
 * tags come from the first four bytes, and the amount from the next four.
 */
package app.dataframe;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/** PLAYER PROFILE (0x84): [e-cash enabled][pin enabled][fund tag 1][fund tag 2][fund amount, int32 little endian]. */
public class PlayerProfileFrame extends DataFrame {
    public PlayerProfileFrame(ByteArrayInputStream inputStream) {
        super(inputStream);
    }

    public byte getEcashEnabled() throws IOException {
        return byteAt(0);
    }

    public byte getPinEnabled() throws IOException {
        return byteAt(1);
    }

    /**
     * Boxed from byteAt, so it is never null: a missing byte throws IOException instead.
     */
    public Byte getFundTag1() throws IOException {
        return byteAt(2);
    }

    public Byte getFundTag2() throws IOException {
        return byteAt(3);
    }

    /**
     * Needs eight bytes; a seven-byte frame throws here while the four one-byte getters still
     * work.
     */
    public Integer getFundAmount() throws IOException {
        return intAt(4);
    }
}
