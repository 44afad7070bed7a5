package app.dataframe;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import model.BalanceEntry;

/** GET BALANCE ACK (0x88): [count] then count times [tag][amount, int32 little endian]. */
public class BalanceFrame extends DataFrame {
    public List<BalanceEntry> entries = new LinkedList<>();

    /** A frame cut short keeps the entries read before the cut. */
    public BalanceFrame(ByteArrayInputStream inputStream) {
        super(inputStream);
        try {
            int count = byteAt(0) & 0xff;
            for (int i = 0; i < count; i++) {
                entries.add(new BalanceEntry(byteAt(1 + i * 5), intAt(2 + i * 5)));
            }
        } catch (IOException e) {
            // the entries read so far stand
        }
    }
}
