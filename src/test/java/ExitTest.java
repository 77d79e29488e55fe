/*
 * Starts the emulated app, fires its Exit command, and waits until the splash screen shows and
 * then until the MIDlet's context is gone.
 */
import javax.microedition.lcdui.Display;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** In its own test JVM: the app ends. */
class ExitTest {
    @Test
    void exitShowsSplashThenEnds() {
        BarJmeDemo app = Emulator.app();
        Emulator.fire("Exit");
        Emulator.waitFor(() -> Display.getDisplay(app).getCurrent() instanceof SplashScreen ? Boolean.TRUE : null);
        // A null context is taken as the app having ended; waitFor polls every 50 ms and fails
        // after 60 seconds.
        Emulator.waitFor(() -> MIDletBridge.getMIDletContext(app) == null ? Boolean.TRUE : null);
    }
}
