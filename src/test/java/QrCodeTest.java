import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.QrCode;

class QrCodeTest {
    private static final String URL = "https://example.org/q?id=9051";
    private static final int[] EXP = new int[512], LOG = new int[256];

    static {
        for (int i = 0, x = 1; i < 512; i++, x = (x << 1) ^ ((x & 0x80) != 0 ? 0x11D : 0)) {
            EXP[i] = x;
            if (i < 255) LOG[x] = i;
        }
    }

    /** A QR Reed-Solomon block: data followed by ec check codewords (generator roots alpha^0 up). */
    private static int[] block(int[] data, int ec) {
        int[] gen = {1};
        for (int r = 0; r < ec; r++) {
            int[] next = new int[gen.length + 1];
            for (int i = 0; i < gen.length; i++) {
                next[i] ^= gen[i];
                if (gen[i] != 0) next[i + 1] ^= EXP[LOG[gen[i]] + r];
            }
            gen = next;
        }
        int[] word = java.util.Arrays.copyOf(data, data.length + ec);
        int[] rem = word.clone();
        for (int i = 0; i < data.length; i++) {
            int c = rem[i];
            if (c != 0) for (int j = 0; j <= ec; j++) if (gen[j] != 0) rem[i + j] ^= EXP[LOG[c] + LOG[gen[j]]];
        }
        System.arraycopy(rem, data.length, word, data.length, ec);
        return word;
    }

    private static QrCode symbol(String text, int version, QrCode.EccLevel level, int eci) {
        QrCode symbol = new QrCode();
        if (version > 0) symbol.setPreferredVersion(version);
        if (level != null) symbol.setPreferredEccLevel(level);
        if (eci > 0) symbol.setEciMode(eci);
        symbol.setContent(text);
        return symbol;
    }

    private static String[] read(BufferedImage image, String option, String value) {
        DecodeHints hints = Emulator.hints("qrCode");
        if (option != null) hints.options.put(option, value);
        return Emulator.decode(image, hints);
    }

    private static void assertReads(String text, BufferedImage image) {
        assertArrayEquals(new String[] {text}, read(image, null, null), text);
    }

    @Test
    void readsAQrSymbolAsTheAppDoes() {
        assertArrayEquals(new String[] {URL}, Emulator.decode(Emulator.draw(symbol(URL, 0, null, 0), 3), Emulator.hints("qrCode")));
    }

    @Test
    void readsEachVersionRangeTurnedAndThresholdedGlobally() {
        assertReads("V1", Emulator.draw(symbol("V1", 1, null, 0), 3));
        // from version 7 the version information is read; 15 has a 4 x 4 alignment grid
        assertReads(URL, Emulator.draw(symbol(URL, 8, null, 0), 2));
        assertReads(URL, Emulator.draw(symbol(URL, 15, null, 0), 2));
        // three threads classify in bands of 49 rows, which cut the finders, so the Collider joins them
        assertArrayEquals(new String[] {URL}, read(Emulator.rotate(Emulator.draw(symbol(URL, 3, null, 0), 3), 1), "threads", "3"));
        assertArrayEquals(new String[] {URL}, read(Emulator.draw(symbol(URL, 0, null, 0), 3), "adaptiveThresholding", "false"));
    }

    @Test
    void readsEachDataModeAndMask() throws ProcessException {
        assertReads("01234567890123", Emulator.draw(symbol("01234567890123", 0, null, 0), 2));
        assertReads("HELLO WORLD $%*+-./:", Emulator.draw(symbol("HELLO WORLD $%*+-./:", 0, null, 0), 2));
        assertReads("\u00c0\u00c9 latin", Emulator.draw(symbol("\u00c0\u00c9 latin", 0, null, 0), 2));
        assertReads("Gr\u00fc\u00dfe \u20ac", Emulator.draw(symbol("Gr\u00fc\u00dfe \u20ac", 0, null, 26), 2));
        assertReads("\u6f22\u5b57\u30c6\u30b9\u30c8", Emulator.draw(symbol("\u6f22\u5b57\u30c6\u30b9\u30c8", 0, null, 0), 2));
        // the encoder picks masks 0 to 7 for these
        for (String text : new String[] {"M0", "M29", "M1", "M26", "M14", "M36", "M150", "M10"}) {
            assertReads(text, Emulator.draw(symbol(text, 0, null, 0), 2));
        }
        // structured append: position 2 of 3, parity 0xAA, then byte "A" and the terminator
        int[] info = new int[3];
        int[] data = {0x31, 0x2A, 0xA4, 0x01, 0x41, 0x00};
        assertEquals("A", Evaluation.decodeSegments(data, 48, 4, new int[] {10, 9, 8, 8}, info));
        assertArrayEquals(new int[] {2, 3, 0xAA}, info);
        // Micro QR M2: a 1-bit mode, numeric "123", and a numeric count of 0 ends it
        assertEquals("123", Evaluation.decodeSegments(new int[] {0x18, 0xF6, 0x00}, 20, 1, new int[] {4, 3, 0, 0}, null));
    }

    @Test
    void formatAndVersionInformationCorrectThreeBitErrors() {
        // level M, mask 5 as the standard's example gives it
        assertEquals(5, Evaluation.decodeFormat(0x40CE ^ 0x4104, 0x5412));
        assertEquals(-1, Evaluation.decodeFormat(0x40CE ^ 0x000F, 0x5412));
        assertEquals(7, Evaluation.decodeBch(0x07C94 ^ 0x20201, 7, 40, 0x1F25, 12, 0));
    }

    @Test
    void readsADamagedSymbol() {
        BufferedImage image = Emulator.draw(symbol(URL, 4, QrCode.EccLevel.H, 0), 3);
        Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        // a 6 x 6 module blot in the data below the top right finder
        g.fillRect((10 + 22) * 3, (10 + 12) * 3, 6 * 3, 6 * 3);
        g.dispose();
        assertReads(URL, image);
    }

    @Test
    void reedSolomonCorrectsUpToCapacity() {
        int[] data = new int[16];
        for (int i = 0; i < data.length; i++) data[i] = i * 37 + 11 & 0xFF;
        int[] good = block(data, 10);
        // five errors in a block of 10 check codewords: the full capacity of an even count
        int[] bad = good.clone();
        for (int k = 0; k < 5; k++) bad[k * 5 + 1] ^= 0x5A + k;
        assertEquals(5, new ReedSolomonDecoder(17).decode(bad, 16, 10));
        assertArrayEquals(good, bad);
        // three errors whose locators sum to zero leave the locator's first coefficient zero
        bad = good.clone();
        bad[2] ^= 1; bad[13] ^= 2; bad[23] ^= 3;
        assertEquals(3, new ReedSolomonDecoder(17).decode(bad, 16, 10));
        assertArrayEquals(good, bad);
        // six errors are beyond it
        for (int k = 0; k < 6; k++) bad[k * 4] ^= 0x33;
        assertEquals(-1, new ReedSolomonDecoder(17).decode(bad, 16, 10));
    }
}
