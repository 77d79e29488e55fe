import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.MicroQrCode;
import uk.org.okapibarcode.backend.MicroQrCode.EccMode;

class MicroQrTest {
    /** A Micro QR symbol of the given version (0 for the smallest that fits). */
    static final class Mqr extends MicroQrCode {
        Mqr(String text, int version, EccMode ecc) {
            setPreferredVersion(version);
            if (ecc != null) setEccMode(ecc);
            setContent(text);
        }

        /** The modules, [row][column], true for dark, from the rows' run lengths. */
        boolean[][] modules() {
            boolean[][] m = new boolean[row_count][row_count];
            for (int y = 0; y < row_count; y++) {
                int x = 0;
                boolean dark = true;
                for (char c : pattern[y].toCharArray()) {
                    for (int k = 0; k < c - '0'; k++) m[y][x++] = dark;
                    dark = !dark;
                }
            }
            return m;
        }
    }

    @Test
    void readsSymbolsInImage() {
        BufferedImage damaged = Emulator.draw(new Mqr("DAMAGED", 4, EccMode.L), 3);
        // inverts the first codeword: the 2 x 4 modules at the symbol's bottom right
        for (int y = 3 * 23; y < 3 * 27; y++) {
            for (int x = 3 * 25; x < 3 * 27; x++) damaged.setRGB(x, y, ~damaged.getRGB(x, y));
        }
        assertArrayEquals(new String[] {"1234", "DAMAGED", "MQR 2026", "ROTATED", "lowercase mqr"}, Emulator.decode(Emulator.page(
                Emulator.draw(new Mqr("MQR 2026", 0, null), 3), Emulator.draw(new Mqr("1234", 1, null), 3),
                Emulator.draw(new Mqr("lowercase mqr", 4, EccMode.L), 3),
                Emulator.rotate(Emulator.draw(new Mqr("ROTATED", 0, null), 3), 1), damaged), Emulator.hints("microQr")));
    }

    /** Symbol number (M1, M2-L, M2-M, M3-L, M3-M, M4-L, M4-M, M4-Q) * 4 + mask, also with 3 bits damaged. */
    @Test
    void formatInformation() {
        Object[][] cases = {{"1234", 1, null, 2}, {"12345678", 2, EccMode.L, 4}, {"ZZ9", 2, null, 9},
            {"12345678901234567890123", 3, EccMode.L, 12}, {"MQR 2026", 3, null, 19}, {"lowercase mqr", 4, EccMode.L, 20},
            {"ABC123abc", 4, EccMode.M, 26}, {"hello", 4, EccMode.Q, 31}};
        for (Object[] c : cases) {
            boolean[][] m = new Mqr((String) c[0], (Integer) c[1], (EccMode) c[2]).modules();
            assertEquals(c[3], ScanlineReader.format(m), (String) c[0]);
            m[8][1] = !m[8][1];
            m[8][8] = !m[8][8];
            m[1][8] = !m[1][8];
            assertEquals(c[3], ScanlineReader.format(m), (String) c[0]);
        }
    }

    /** Mode indicators of 0 to 3 bits and the count lengths of each mode in M1 to M4, kanji included. */
    @Test
    void segmentModes() throws Exception {
        Object[][] cases = {{"1234", 1, null}, {"12345678", 2, EccMode.L}, {"AB12", 2, EccMode.M}, {"Aa1", 3, null},
            {"\u6f22\u5b57", 3, null}, {"ABC123abc", 4, EccMode.M}, {"\u6f22\u5b57\u30c6\u30b9\u30c8", 4, null},
            {"12345678901234567890123", 3, EccMode.L}};
        for (Object[] c : cases) {
            assertEquals(c[0], ScanlineReader.decode(new Mqr((String) c[0], (Integer) c[1], (EccMode) c[2]).modules()));
        }
    }

    /** Two damaged codewords of an M3-L (6 check codewords), one of them its last 4-bit data codeword. */
    @Test
    void damagedCodewords() throws Exception {
        boolean[][] m = new Mqr("12345678901234567890123", 3, EccMode.L).modules();
        for (int y = 11; y < 15; y++) {
            m[y][13] = !m[y][13];
        }
        // the 4-bit codeword, bits 80 to 83: columns 10 and 9 of rows 2 and 1
        m[2][10] = !m[2][10];
        m[1][9] = !m[1][9];
        assertEquals("12345678901234567890123", ScanlineReader.decode(m));
    }
}
