import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.Code3Of9;
import uk.org.okapibarcode.backend.DataBarLimited;
import uk.org.okapibarcode.backend.Ean;
import uk.org.okapibarcode.backend.Symbol;

/** Code 39 (EncodedPatternReader), EAN-13 (EanReader) and RSS Limited (Rss14Reader) as ImageForm scans them. */
class LinearReadersTest {
    private static BufferedImage code39(String text) {
        Code3Of9 symbol = new Code3Of9();
        symbol.setContent(text);
        return Emulator.draw(symbol, 2);
    }

    private static BufferedImage ean13(String digits) {
        Ean symbol = new Ean();
        symbol.setMode(Ean.Mode.EAN13);
        symbol.setContent(digits);
        return Emulator.draw(symbol, 2);
    }

    private static BufferedImage rssLimited(String digits) {
        Symbol symbol = new DataBarLimited();
        symbol.setContent(digits);
        return Emulator.draw(symbol, 2);
    }

    /** The image must read as texts upright, turned a quarter, upside down and turned back a quarter. */
    private static void assertReadsInEveryDirection(BufferedImage image, String hint, String... texts) {
        for (int quarters = 0; quarters < 4; quarters++)
            assertArrayEquals(texts, Emulator.decode(Emulator.rotate(image, quarters), Emulator.hints(hint)), "turned " + quarters);
    }

    @Test
    void code39() {
        assertReadsInEveryDirection(code39("HELLO-39"), "code39", "HELLO-39");
    }

    /** The leading digit comes from the parity of the left six and goes in front of them. */
    @Test
    void ean13() {
        assertReadsInEveryDirection(ean13("590123412345"), "ean13", "5901234123457");
    }

    /** Both character values of this GTIN go wrong when the odd and even sets are ranked with each other's narrow rule. */
    @Test
    void rssLimited() {
        assertReadsInEveryDirection(rssLimited("0201359105255"), "rssLimited", "02013591052554");
    }

    /**
     * Two symbols side by side, read with the default scan and with the "threads" hint at 2, whose
     * passes hand their merged runs on. The second symbols add Code 39's punctuation, an EAN-13
     * check digit of 0 and an RSS Limited GTIN with indicator 1.
     */
    @Test
    void pageOfTwoWithAndWithoutThreads() {
        BufferedImage[] pages = {Emulator.page(code39("HELLO-39"), code39("-. $/+%")),
                Emulator.page(ean13("590123412345"), ean13("345678901234")),
                Emulator.page(rssLimited("0350000000000"), rssLimited("1999999999999"))};
        String[] hints = {"code39", "ean13", "rssLimited"};
        String[][] texts = {{"-. $/+%", "HELLO-39"}, {"3456789012340", "5901234123457"}, {"03500000000002", "19999999999991"}};
        for (int i = 0; i < pages.length; i++) {
            DecodeHints threads = Emulator.hints(hints[i]);
            threads.options.put("threads", "2");
            assertArrayEquals(texts[i], Emulator.decode(pages[i], Emulator.hints(hints[i])), hints[i]);
            assertArrayEquals(texts[i], Emulator.decode(pages[i], threads), hints[i] + " threads 2");
        }
    }

    /** Rss14Reader's scans across a symbol cut by the image edge read past it: the page's whole symbol must still read. */
    @Test
    void rssLimitedBesideOneCutByTheEdge() {
        BufferedImage whole = rssLimited("0350000000000");
        BufferedImage page = Emulator.page(whole, rssLimited("1000000000001"));
        BufferedImage cut = page.getSubimage(0, 0, whole.getWidth() + 80, page.getHeight());
        assertArrayEquals(new String[] {"03500000000002"}, Emulator.decode(Emulator.rotate(cut, 1), Emulator.hints("rssLimited")));
    }

    /**
     * Each task of the "threads" hint scans its share of the lines and the last one the rest: a
     * symbol below the first hint-many rows must still read, and more tasks than lines must work.
     */
    @Test
    void threadsHintAboveHalfTheLines() {
        BufferedImage symbol = code39("HELLO-39");
        BufferedImage low = new BufferedImage(symbol.getWidth(), 2 * symbol.getHeight() + 20, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = low.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, low.getWidth(), low.getHeight());
        g.drawImage(symbol, 0, symbol.getHeight() + 20, null);
        g.dispose();
        for (String threads : new String[] {"" + (symbol.getHeight() + 20), "1000"}) {
            DecodeHints hints = Emulator.hints("code39");
            hints.options.put("threads", threads);
            assertArrayEquals(new String[] {"HELLO-39"}, Emulator.decode(low, hints), "threads " + threads);
        }
    }

    /** despeckleMore joins a one-pixel run with the runs on both sides: light 2, dark 1, light 2 is one run of 5. */
    @Test
    void despeckleMoreJoinsAOnePixelRun() {
        BufferedImage row = new BufferedImage(5, 1, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 5; x++) row.setRGB(x, 0, x == 2 ? 0 : 0xFFFFFF);
        Emulator.app();
        byte[] png = Emulator.png(row);
        ImageScanner scanner = new ImageScanner(Image.createImage(png, 0, png.length));
        DecodeHints hints = Emulator.hints("code39");
        hints.options.put("despeckleMore", "true");
        scanner.decode(hints);
        int[] runs = new int[8];
        assertEquals(1, scanner.fillRuns(0, 0, runs, 128, 90, new int[5], null));
        assertEquals(5, runs[0]);
        assertEquals(0, runs[1]);
    }
}
