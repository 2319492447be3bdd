/*
 * Encodes a 300x300 indexed image with `Png.encode` and parses it, skipping the 8-byte signature.
 * Each chunk's CRC-32 is checked over its type and data, and the width in IHDR and the 96-byte
 * palette are verified. The IDAT is then inflated back to rows, each starting with filter byte 0.
 */
package ikra;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

import org.junit.Test;

public class PngTest {

    /** Every chunk's CRC-32 holds, and IDAT inflates (Adler-32 checked) to the rows, each led by filter 0. */
    @Test
    public void chunksCheckAndIdatHoldsTheRows() throws Exception {
        int w = 300, h = 300;
        byte[] px = new byte[w * h];
        for (int i = 0; i < px.length; i++) px[i] = (byte) (i * 7 % 32);
        byte[] png = Png.encode(px, w, h, PixelScreen.PAL);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(png, 8, png.length - 8));
        byte[] idat = null;
        String type = "";
        while (!type.equals("IEND")) {
            int len = in.readInt();
            byte[] t = new byte[4 + len];
            in.readFully(t);
            type = new String(t, 0, 4, "US-ASCII");
            CRC32 crc = new CRC32();
            crc.update(t);
            // The CRC is stored as an unsigned 32-bit value, so the int read is widened and masked
            // before comparing.
            assertEquals(type, crc.getValue(), in.readInt() & 0xFFFFFFFFL);
            if (type.equals("IHDR")) assertEquals(w, (t[4] & 0xFF) << 24 | (t[5] & 0xFF) << 16 | (t[6] & 0xFF) << 8 | (t[7] & 0xFF));
            if (type.equals("PLTE")) assertEquals(96, len);
            if (type.equals("IDAT")) {
                idat = new byte[len];
                System.arraycopy(t, 4, idat, 0, len);
            }
        }
        // 90300 bytes of rows: two stored blocks, the first of 65535
        assertEquals(0, idat[2]);
        // After the two-byte zlib header, byte 2 is 0: a stored block that is not the last. Bytes
        // 3 and 4 are its length, 0xFFFF.
        assertEquals((byte) 0xFF, idat[3]);
        assertEquals((byte) 0xFF, idat[4]);
        Inflater inf = new Inflater();
        inf.setInput(idat);
        // The buffer is one byte larger than the rows, so an inflate count of exactly (w+1)*h
        // shows no extra data follows.
        byte[] raw = new byte[(w + 1) * h + 1];
        assertEquals((w + 1) * h, inf.inflate(raw));
        assertTrue(inf.finished());
        for (int y = 0; y < h; y++) {
            assertEquals(0, raw[y * (w + 1)]);
            for (int x = 0; x < w; x++) assertEquals(px[y * w + x], raw[y * (w + 1) + 1 + x]);
        }
    }
}
