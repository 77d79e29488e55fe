import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.Code128;

class Code128Test {
    static BufferedImage draw(String content) {
        Code128 symbol = new Code128();
        symbol.setContent(content);
        return Emulator.draw(symbol, 2);
    }

    /** The symbol with its check symbol drawn as value check instead. */
    static BufferedImage drawWithCheck(String content, int check) {
        Code128 symbol = new Code128() {
            @Override
            protected void encode() {
                super.encode();
                pattern[0] = pattern[0].substring(0, pattern[0].length() - 13) + CODE128_TABLE[check] + "2331112";
            }
        };
        symbol.setContent(content);
        return Emulator.draw(symbol, 2);
    }

    static String[] read(BufferedImage image, String... options) {
        DecodeHints hints = Emulator.hints("code128");
        for (String option : options) hints.options.put(option, "true");
        return Emulator.decode(image, hints);
    }

    /** lookupMode of a reader that checks nothing, for start, data and a dummy check value. */
    static String text(int... values) {
        StringBuilder s = new StringBuilder();
        for (int v : values) s.append((char) v);
        return new SimpleLinearReader(null, 0, true, 1, false).lookupMode(s.append((char) 0).toString());
    }

    @Test
    void readsSetsBAndCMixedTwoOnAPageAndUpsideDown() {
        assertArrayEquals(new String[] {"Tray-42/B"}, read(draw("Tray-42/B")));
        assertArrayEquals(new String[] {"12345678"}, read(draw("12345678")));
        assertArrayEquals(new String[] {"Lot 12345678x"}, read(draw("Lot 12345678x")));
        assertArrayEquals(new String[] {"12345678", "Tray-42/B"}, read(Emulator.page(draw("Tray-42/B"), draw("12345678"))));
        assertArrayEquals(new String[] {"Lot 12345678x"}, read(Emulator.rotate(draw("Lot 12345678x"), 2)));
    }

    @Test
    void wrongCheckSymbolIsReadOnlyWithNoChecksum() {
        // "Tray-42/B" has check 63
        BufferedImage image = drawWithCheck("Tray-42/B", 64);
        assertArrayEquals(new String[0], read(image));
        assertArrayEquals(new String[] {"Tray-42/B"}, read(image, "noChecksum"));
        String values = "" + (char) 104 + (char) 33 + (char) 34;
        assertEquals("AB", new SimpleLinearReader(null, 0, false, 1, false).lookupMode(values + (char) 102));
        assertEquals(null, new SimpleLinearReader(null, 0, false, 1, false).lookupMode(values + (char) 101));
    }

    @Test
    void codeSetsSwitchAndShift() {
        // A: letters and controls, SHIFT reads one value in B
        assertEquals("A\ra A", text(103, 33, 77, 98, 65, 0, 33));
        // B: SHIFT reads one value in A, CODE C, CODE A, CODE B, CODE A, CODE C, CODE B
        assertEquals("a\ra1200\0a\0a99a", text(104, 65, 98, 77, 65, 99, 12, 101, 16, 16, 64, 100, 65, 101, 64, 100, 65, 99, 99, 100, 65));
        // FNC1 first is dropped, later it is GS
        assertEquals("0123\u001d45", text(105, 102, 1, 23, 102, 45));
    }

    @Test
    void quietZoneNarrowerThanAQuarterOfTheStartNeedsSmallQuietZone() {
        BufferedImage image = draw("Tray-42/B");
        Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.BLACK);
        // a bar ending two modules before the start pattern
        g.fillRect(0, 0, 2 * 8, image.getHeight());
        g.dispose();
        assertArrayEquals(new String[0], read(image));
        assertArrayEquals(new String[] {"Tray-42/B"}, read(image, "smallQuietZone"));
    }
}
