import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.Code3Of9;

class SmokeTest {
    @Test
    void code39() {
        Code3Of9 symbol = new Code3Of9();
        symbol.setContent("HELLO-39");
        assertArrayEquals(new String[] {"HELLO-39"}, Emulator.decode(Emulator.draw(symbol, 2), Emulator.hints("code39")));
    }
}
