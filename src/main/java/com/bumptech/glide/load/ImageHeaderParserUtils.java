/*
 * Reads an image's orientation or type by offering the same data to a list of header parsers. Each
 * public entry point wraps its source (a rewindable file descriptor, an input stream or a byte
 * buffer) in a small reader that runs one parser. Where the source has a position, the reader puts
 * it back afterwards. Two private loops then hand the reader each parser in list order and stop at
 * the first result other than unknown. A parser may therefore consume the data freely, because the
 * next parser, and the caller, get it back at its start.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

// Runs each header parser in turn until one of them recognises the data.
public final class ImageHeaderParserUtils {

    /**
     * Each parser gets a new buffered stream over the descriptor, opened only after a rewind, so
     * every parser reads from the first byte.
     */
    public static int getOrientation(List<ImageHeaderParser> list, final ParcelFileDescriptorRewinder rewinder, final ArrayPool bufferPool) throws IOException {
        return getOrientationInternal(list, new OrientationReader() {
            @Override
            public int getOrientationAndRewind(ImageHeaderParser parser) throws IOException {
                InputStream stream = null;
                int orientation;
                try {
                    stream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), bufferPool);
                    orientation = parser.getOrientation(stream, bufferPool);
                } catch (Throwable error) {
                    // The stream is still null when opening the descriptor or building the
                    // buffered stream threw, so there is nothing to close.
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // The descriptor is rewound even on failure before the original error is
                    // rethrown, so the caller gets it back at its start.
                    rewinder.rewindAndGet();
                    throw error;
                }
                // A failure to close is ignored because the parse result is already in hand.
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
                rewinder.rewindAndGet();
                return orientation;
            }
        });
    }

    /**
     * A null stream yields unknown orientation without calling any parser.
     */
    public static int getOrientation(List<ImageHeaderParser> list, InputStream inputStream, final ArrayPool bufferPool) throws IOException {
        if (inputStream == null) {
            return ImageHeaderParser.UNKNOWN_ORIENTATION;
        }
        // Parsers are run one after another, so the stream needs mark and reset; the buffered
        // wrapper provides them and takes its buffers from bufferPool.
        if (!inputStream.markSupported()) {
            inputStream = new RecyclableBufferedInputStream(inputStream, bufferPool);
        }
        // The read limit is 5242880 bytes (5 × 1024 × 1024, i.e. 5 MiB). Up to that many bytes can
        // be read between mark and reset without losing the mark.
        inputStream.mark(5242880);
        final InputStream markedStream = inputStream;
        return getOrientationInternal(list, new OrientationReader() {
            @Override
            public int getOrientationAndRewind(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getOrientation(markedStream, bufferPool);
                } finally {
                    // The reset sits in finally so the next parser starts at the marked position
                    // even when this parser throws.
                    markedStream.reset();
                }
            }
        });
    }

    /**
     * List order sets the priority. With parsers [A, B], if A returns unknown and B returns a
     * known value, B's value is returned and no later parser runs. An empty list returns unknown.
     */
    private static int getOrientationInternal(List<ImageHeaderParser> list, OrientationReader reader) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            int orientation = reader.getOrientationAndRewind(list.get(i));
            if (orientation != ImageHeaderParser.UNKNOWN_ORIENTATION) {
                return orientation;
            }
        }
        return ImageHeaderParser.UNKNOWN_ORIENTATION;
    }

    /**
     * Follows the same open, parse, close and rewind sequence as the descriptor-based orientation
     * lookup, but the parser's getType takes no buffer pool.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> list, final ParcelFileDescriptorRewinder rewinder, final ArrayPool bufferPool) throws IOException {
        return getTypeInternal(list, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getTypeAndRewind(ImageHeaderParser parser) throws IOException {
                InputStream stream = null;
                ImageHeaderParser.ImageType type;
                try {
                    stream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), bufferPool);
                    type = parser.getType(stream);
                } catch (Throwable error) {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException ignored) {
                        }
                    }
                    rewinder.rewindAndGet();
                    throw error;
                }
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
                rewinder.rewindAndGet();
                return type;
            }
        });
    }

    /**
     * Like the stream-based orientation lookup: null gives UNKNOWN, and the stream is wrapped and
     * marked once, then reset after each parser.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> list, InputStream inputStream, final ArrayPool bufferPool) throws IOException {
        if (inputStream == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        if (!inputStream.markSupported()) {
            inputStream = new RecyclableBufferedInputStream(inputStream, bufferPool);
        }
        inputStream.mark(5242880);
        final InputStream markedStream = inputStream;
        return getTypeInternal(list, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getTypeAndRewind(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getType(markedStream);
                } finally {
                    markedStream.reset();
                }
            }
        });
    }

    /**
     * The same buffer object goes to every parser, and no position is saved or restored here.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> list, final ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return getTypeInternal(list, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getTypeAndRewind(ImageHeaderParser parser) throws IOException {
                return parser.getType(byteBuffer);
            }
        });
    }

    /**
     * Returns the first type other than UNKNOWN, trying parsers in list order; an empty list gives
     * UNKNOWN.
     */
    private static ImageHeaderParser.ImageType getTypeInternal(List<ImageHeaderParser> list, TypeReader reader) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser.ImageType type = reader.getTypeAndRewind(list.get(i));
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * Runs one parser and leaves the source ready for the next parser.
     */
    private interface OrientationReader {
        int getOrientationAndRewind(ImageHeaderParser parser) throws IOException;
    }

    private interface TypeReader {
        ImageHeaderParser.ImageType getTypeAndRewind(ImageHeaderParser parser) throws IOException;
    }
}
