package ikra;

import java.io.ByteArrayOutputStream;

/**
 * Paletli PNG kodlayıcı. CLDC'de java.util.zip olmadığından IDAT, sıkıştırılmamış (stored)
 * deflate bloklarından oluşan bir zlib akışıdır.
 */
final class Png {

    static int[] crcTab;

    /**
     * px holds one palette index a pixel, row by row; pal holds the 0xRRGGBB colours. Every row
     * is led by filter byte 0 (none).
     */
    static byte[] encode(byte[] px, int w, int h, int[] pal) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] sig = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};
        o.write(sig, 0, 8);
        byte[] hd = new byte[13];
        put(hd, 0, w);
        put(hd, 4, h);
        hd[8] = 8;  // bit depth
        hd[9] = 3;  // colour type: palette
        chunk(o, "IHDR", hd, hd.length);
        byte[] pl = new byte[pal.length * 3];
        for (int i = 0; i < pal.length; i++) {
            pl[i * 3] = (byte) (pal[i] >> 16);
            pl[i * 3 + 1] = (byte) (pal[i] >> 8);
            pl[i * 3 + 2] = (byte) pal[i];
        }
        chunk(o, "PLTE", pl, pl.length);
        // Raw scanlines: (w + 1) bytes a row.
        int n = (w + 1) * h;
        byte[] raw = new byte[n];
        for (int y = 0; y < h; y++) System.arraycopy(px, y * w, raw, y * (w + 1) + 1, w);
        // zlib: 2 header bytes, 5 bytes a stored block of at most 65535, then Adler-32.
        int nb = Math.max(1, (n + 65534) / 65535);
        byte[] z = new byte[2 + nb * 5 + n + 4];
        z[0] = 0x78;
        z[1] = 1;
        int p = 2;
        for (int i = 0, q = 0; i < nb; i++) {
            int len = Math.min(65535, n - q);
            z[p] = (byte) (i == nb - 1 ? 1 : 0);
            z[p + 1] = (byte) len;
            z[p + 2] = (byte) (len >> 8);
            z[p + 3] = (byte) ~len;
            z[p + 4] = (byte) (~len >> 8);
            System.arraycopy(raw, q, z, p + 5, len);
            p += 5 + len;
            q += len;
        }
        int a = 1, b = 0;
        for (int i = 0; i < n; i++) {
            a = (a + (raw[i] & 0xFF)) % 65521;
            b = (b + a) % 65521;
        }
        put(z, p, b << 16 | a);
        chunk(o, "IDAT", z, z.length);
        chunk(o, "IEND", new byte[0], 0);
        return o.toByteArray();
    }

    static void put(byte[] d, int i, int v) {
        d[i] = (byte) (v >> 24);
        d[i + 1] = (byte) (v >> 16);
        d[i + 2] = (byte) (v >> 8);
        d[i + 3] = (byte) v;
    }

    /** Length, type, data, then the CRC-32 of type and data. */
    static void chunk(ByteArrayOutputStream o, String type, byte[] d, int len) {
        byte[] t = new byte[8];
        put(t, 0, len);
        for (int i = 0; i < 4; i++) t[4 + i] = (byte) type.charAt(i);
        o.write(t, 0, 8);
        o.write(d, 0, len);
        int c = crc(-1, t, 4, 4);
        c = ~crc(c, d, 0, len);
        put(t, 0, c);
        o.write(t, 0, 4);
    }

    static int crc(int c, byte[] d, int off, int len) {
        if (crcTab == null) {
            int[] tb = new int[256];
            for (int n = 0; n < 256; n++) {
                int k = n;
                for (int j = 0; j < 8; j++) k = (k & 1) != 0 ? 0xEDB88320 ^ (k >>> 1) : k >>> 1;
                tb[n] = k;
            }
            crcTab = tb;
        }
        for (int i = off; i < off + len; i++) c = crcTab[(c ^ d[i]) & 0xFF] ^ (c >>> 8);
        return c;
    }
}
