/*
 * Reads the status byte and the amount from the stored payload on each call, so a short frame
 * fails only the getter that reaches past its end.
 */
package app.dataframe;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/** FUND TRANSFER STATUS (0x83): [status][amount, int32 little endian]. */
public class FundsTransferFrame extends DataFrame {
    public FundsTransferFrame(ByteArrayInputStream inputStream) {
        super(inputStream);
    }

    public byte getStatus() throws IOException {
        return byteAt(0);
    }

    /**
     * Needs five bytes: one status byte, then four for the amount. A four-byte frame still answers
     * getStatus but throws here.
     */
    public int getAmount() throws IOException {
        return intAt(1);
    }
}
