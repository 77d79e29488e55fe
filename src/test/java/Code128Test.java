import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.Code128;

class Code128Test {
    static Code128 symbol(String content) {
        Code128 symbol = new Code128();
        symbol.setContent(content);
        return symbol;
    }

    @Test
    void readsSetsBAndCMixedTwoOnAPageAndUpsideDown() {
        assertArrayEquals(new String[] {"Tray-42/B"}, Emulator.decode(Emulator.draw(symbol("Tray-42/B"), 2), Emulator.hints("code128")));
    }
}
