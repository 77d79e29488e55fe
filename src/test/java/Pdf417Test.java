import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.Pdf417;

class Pdf417Test {
    /** A PDF417 symbol of 4 data columns at this error-correction level. */
    static Pdf417 symbol(String content, int eccLevel, boolean bytes) {
        Pdf417 symbol = new Pdf417();
        symbol.setDataColumns(4);
        symbol.setPreferredEccLevel(eccLevel);
        symbol.setForceByteCompaction(bytes);
        symbol.setContent(content);
        return symbol;
    }

    static String[] read(BufferedImage image) {
        return Emulator.decode(image, Emulator.hints("pdf417"));
    }

    @Test
    void readsInvoice() {
        String text = "Invoice 2026-12-17 total 48.30 EUR";
        assertArrayEquals(new String[] {text}, read(Emulator.draw(symbol(text, 2, false), 2)));
    }

    /** Text submodes (lower, mixed, punctuation shift and latch); symbol turned a quarter. */
    @Test
    void textCompaction() {
        String text = "Dr. Smith <d@x.org>; Tel: +49 (30) 55!";
        assertArrayEquals(new String[] {text}, read(Emulator.rotate(Emulator.draw(symbol(text, 2, false), 2), 1)));
    }

    /** 50 digits: one group of 15 codewords and a shorter one, base 900 to decimal by hand. */
    @Test
    void numericCompaction() {
        String digits = "31415926535897932384626433832795028841971693993751";
        assertArrayEquals(new String[] {digits}, read(Emulator.rotate(Emulator.draw(symbol(digits, 2, false), 2), 2)));
    }

    /** 901 with five single bytes after whole groups (35 bytes) and 924 (36 bytes), side by side. */
    @Test
    void byteCompaction() {
        String odd = "Grüße aus Köln: 3½ Äpfel für 2,50 £";
        String even = odd + "!";
        assertArrayEquals(new String[] {odd, even}, read(Emulator.rotate(Emulator.page(
                Emulator.draw(symbol(odd, 2, true), 2), Emulator.draw(symbol(even, 2, true), 2)), 3)));
    }

    /**
     * Level 3 (16 error-correction codewords): two codewords painted black (erasures) and two
     * overwritten with another codeword of their row (errors) are corrected.
     */
    @Test
    void errorCorrection() {
        String text = "Invoice 2026-12-17 total 48.30 EUR";
        BufferedImage image = Emulator.draw(symbol(text, 3, false), 2);
        Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.BLACK);
        g.fillRect(cell(1), row(1), 34, 6);
        g.fillRect(cell(3), row(4), 34, 6);
        g.copyArea(cell(2), row(6), 34, 6, cell(1) - cell(2), 0);
        g.copyArea(cell(1), row(2), 34, 6, cell(4) - cell(1), 0);
        g.dispose();
        assertArrayEquals(new String[] {text}, read(image));
    }

    /** Left pixel of data column j (1..4) at 2 pixels a module: margin, start, left indicator. */
    static int cell(int j) {
        return 2 * (10 + 17 + 17 * j);
    }

    static int row(int r) {
        return 2 * (10 + 3 * r);
    }
}
