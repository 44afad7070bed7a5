package app.dataframe;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/** VERSION_INFO_RESPONSE (0x80): the reader's protocol version. */
public class ResponseFrame extends DataFrame {
    public ResponseFrame(ByteArrayInputStream inputStream) {
        super(inputStream);
    }
}
