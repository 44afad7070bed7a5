/*
 * Checks that ImageHeaderParserUtils walks a parser list in order and restores the source to its
 * start before each parser. GIVES_UP is first in the stream tests and reads ahead before it
 * answers, so the default parser behind it can report the JPEG's orientation 6 or the PNG's PNG_A
 * type only after a rewind. Stream sources come in two forms: a markable ByteArrayInputStream and
 * a wrapper that refuses marks. ByteBuffer and ParcelFileDescriptorRewinder sources over a temp
 * file are also covered. Null sources must give -1 or UNKNOWN rather than an exception.
 */
package com.bumptech.glide.load;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;
import com.bumptech.glide.load.resource.bitmap.ExifInterfaceImageHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Robolectric provides the Android classes such as ParcelFileDescriptor, and the plain Application
 * keeps the app's own startup code out of these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageHeaderParserUtilsTest {
    // SOI, an APP1 "Exif" segment whose one IFD entry is Orientation = 6 (rotate 90), EOI.
    private static final byte[] JPEG = bytes(0xFF, 0xD8, 0xFF, 0xE1, 0x00, 0x22,
            'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0x00, 0x2A, 0, 0, 0, 8,
            0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0, 0xFF, 0xD9);
    // PNG signature and the start of IHDR up to colour type 6 (RGBA).
    private static final byte[] PNG = bytes(0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A,
            0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 1, 0, 0, 0, 1, 8, 6);

    /** Reads ahead and gives up, so the next parser only succeeds if the source was rewound. */
    private static final ImageHeaderParser GIVES_UP = new ImageHeaderParser() {
        // Discards the first 8 bytes and moves the stream position, so a later parser would start
        // at byte 8 unless the utility resets the stream.
        public ImageType getType(InputStream is) throws IOException {
            is.read(new byte[8]);
            return ImageType.UNKNOWN;
        }
        // Reads nothing from the buffer, so only the stream methods of this parser move any
        // position.
        public ImageType getType(ByteBuffer buffer) {
            return ImageType.UNKNOWN;
        }
        // Uses the same 8-byte read-ahead as getType, so the orientation path also needs a rewind
        // between parsers.
        public int getOrientation(InputStream is, ArrayPool pool) throws IOException {
            is.read(new byte[8]);
            return UNKNOWN_ORIENTATION;
        }
        public int getOrientation(ByteBuffer buffer, ArrayPool pool) {
            return UNKNOWN_ORIENTATION;
        }
    };

    /**
     * An LruArrayPool built with its default size, handed through to every parser's getOrientation
     * call.
     */
    private final ArrayPool pool = new LruArrayPool();
    /**
     * Order matters: because GIVES_UP always answers UNKNOWN, each stream result asserted below
     * has to come from the default parser on its second turn.
     */
    private final List<ImageHeaderParser> parsers = Arrays.asList(GIVES_UP, new DefaultImageHeaderParser());

    @Test
    public void streamsGoThroughTheParsersFromTheMark() throws IOException {
        assertEquals(6, ImageHeaderParserUtils.getOrientation(parsers, new ByteArrayInputStream(JPEG), pool));
        // A stream whose markSupported is false must still give 6 after GIVES_UP's 8-byte read, so
        // the utility cannot depend on the caller's mark support.
        assertEquals(6, ImageHeaderParserUtils.getOrientation(parsers, unmarkable(JPEG), pool));
        assertEquals(ImageType.JPEG, ImageHeaderParserUtils.getType(parsers, unmarkable(JPEG), pool));
        assertEquals(ImageType.PNG_A, ImageHeaderParserUtils.getType(parsers, new ByteArrayInputStream(PNG), pool));
        // No parser knows a PNG's orientation.
        assertEquals(-1, ImageHeaderParserUtils.getOrientation(parsers, new ByteArrayInputStream(PNG), pool));
        // The casts pick the InputStream overloads, because a bare null would be ambiguous among
        // the source types.
        assertEquals(-1, ImageHeaderParserUtils.getOrientation(parsers, (InputStream) null, pool));
        assertEquals(ImageType.UNKNOWN, ImageHeaderParserUtils.getType(parsers, (InputStream) null, pool));
    }

    /**
     * GIVES_UP is left out here. These sources are checked for their own overloads, not for
     * rewinding.
     */
    @Test
    public void bufferAndDescriptorSources() throws IOException {
        // The EXIF parser never knows a type: the default parser answers.
        List<ImageHeaderParser> list = Arrays.asList(new ExifInterfaceImageHeaderParser(), new DefaultImageHeaderParser());
        assertEquals(ImageType.PNG_A, ImageHeaderParserUtils.getType(list, ByteBuffer.wrap(PNG)));
        // With two arguments, null can only resolve to the ByteBuffer overload, which answers
        // UNKNOWN.
        assertEquals(ImageType.UNKNOWN, ImageHeaderParserUtils.getType(list, null));

        // ParcelFileDescriptor.open needs a real file, so the JPEG bytes are written to a temp
        // file first.
        File file = File.createTempFile("header", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(JPEG);
        }
        // One parser and one descriptor per call: on the JVM, unlike Android, closing a
        // FileInputStream over a descriptor closes the descriptor too.
        List<ImageHeaderParser> one = Arrays.asList(new DefaultImageHeaderParser());
        // Each call opens a fresh read-only descriptor, following the comment above.
        assertEquals(6, ImageHeaderParserUtils.getOrientation(one, new ParcelFileDescriptorRewinder(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)), pool));
        assertEquals(ImageType.JPEG, ImageHeaderParserUtils.getType(one, new ParcelFileDescriptorRewinder(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)), pool));
        file.delete();
    }

    /**
     * FilterInputStream passes reads through unchanged. Only markSupported is changed to return
     * false.
     */
    private static InputStream unmarkable(byte[] data) {
        return new FilterInputStream(new ByteArrayInputStream(data)) {
            @Override
            public boolean markSupported() {
                return false;
            }
        };
    }

    /**
     * Narrows each int to a byte so the tables can be written as unsigned literals. Values above
     * 127 wrap around: 0xFF becomes -1 and 0xD8 becomes -40.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }
}
