import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.MicroQrCode;

class MicroQrTest {
    /** A Micro QR symbol of the given version (0 for the smallest) and its modules. */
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

    static String read(Mqr symbol) throws ProcessException {
        return ScanlineReader.decode(symbol.modules());
    }

    @Test
    void readsSymbolsInImage() {
        assertArrayEquals(new String[] {"MQR 2026"},
                Emulator.decode(Emulator.draw(new Mqr("MQR 2026", 0, null), 3), Emulator.hints("microQr")));
    }

    @Test
    void gridDecode() throws Exception {
        assertEquals("MQR 2026", read(new Mqr("MQR 2026", 0, null)));
        assertEquals("1234", read(new Mqr("1234", 1, null)));
        assertEquals("12345678901234567890123", read(new Mqr("12345678901234567890123", 3, MicroQrCode.EccMode.L)));
        assertEquals("lowercase mqr", read(new Mqr("lowercase mqr", 4, MicroQrCode.EccMode.L)));
    }
}
