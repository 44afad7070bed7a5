package app.dataframe;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/** STATUS KEY EXCHANGE (0x86): [status], 0 when the keys were exchanged. */
public class StatusKeyExchangeFrame extends DataFrame {
    public StatusKeyExchangeFrame(ByteArrayInputStream inputStream) {
        super(inputStream);
    }

    public byte getStatus() throws IOException {
        return byteAt(0);
    }
}
