import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class QrCodeTest {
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
