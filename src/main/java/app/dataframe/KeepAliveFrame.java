package app.dataframe;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/** SESSION KEEP ALIVE ACK (0x87): [status], 1 while the session is alive. */
public class KeepAliveFrame extends DataFrame {
    public KeepAliveFrame(ByteArrayInputStream inputStream) {
        super(inputStream);
    }

    public byte getStatus() throws IOException {
        return byteAt(0);
    }
}
