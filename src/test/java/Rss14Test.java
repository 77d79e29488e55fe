import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.DataBar14;

class Rss14Test {
    /** An RSS-14 symbol for the 13 data digits, drawn at 2 pixels a module. */
    private static BufferedImage draw(String data) {
        DataBar14 symbol = new DataBar14();
        symbol.setContent(data);
        return Emulator.draw(symbol, 2);
    }

    @Test
    void readsGtinsUprightAndUpsideDown() {
        // The second symbol's finders are 8 and 8: check value 78, past both unused finder pairs.
        BufferedImage page = Emulator.page(draw("2401234567890"), Emulator.rotate(draw("4277000814182"), 2));
        assertArrayEquals(new String[] {"24012345678905", "42770008141826"}, Emulator.decode(page, Emulator.hints("rss14")));
    }

    @Test
    void symbolFailingTheCheckGivesNoResult() {
        // The left outer character (modules 2 to 18 after the 10-module margin) redrawn from
        // another symbol: all four characters read, but their check no longer matches the finders.
        BufferedImage image = draw("2401234567890");
        BufferedImage other = draw("1234567890123");
        for (int x = 12 * 2; x < 28 * 2; x++)
            for (int y = 0; y < image.getHeight(); y++)
                image.setRGB(x, y, other.getRGB(x, y));
        assertArrayEquals(new String[0], Emulator.decode(image, Emulator.hints("rss14")));
    }
}
