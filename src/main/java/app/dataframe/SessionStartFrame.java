package app.dataframe;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/** SESSION START ACK (0x81): [result], 0 when the session was created. */
public class SessionStartFrame extends DataFrame {
    public SessionStartFrame(ByteArrayInputStream inputStream) {
        super(inputStream);
    }

    public byte getResult() throws IOException {
        return byteAt(0);
    }
}
