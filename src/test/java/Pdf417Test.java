import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.Pdf417;

class Pdf417Test {
    /** A PDF417 symbol of these data columns and error-correction level. */
    static Pdf417 symbol(String content, int columns, int eccLevel) {
        Pdf417 symbol = new Pdf417();
        symbol.setDataColumns(columns);
        symbol.setPreferredEccLevel(eccLevel);
        symbol.setContent(content);
        return symbol;
    }

    static String[] read(Pdf417 symbol) {
        return Emulator.decode(Emulator.draw(symbol, 2), Emulator.hints("pdf417"));
    }

    @Test
    void readsInvoice() {
        String text = "Invoice 2026-12-17 total 48.30 EUR";
        assertArrayEquals(new String[] {text}, read(symbol(text, 4, 2)));
    }
}
