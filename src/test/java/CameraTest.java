/*
 * Draws a Code 39 symbol and names its file in the camera.image property before the app is
 * created. It then opens the camera, checks its commands, goes back to the browser, reopens the
 * camera and snaps, expecting that symbol's text as the result.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.Code3Of9;

/** In its own test JVM: the stand-in camera sees a Code 39 symbol. */
class CameraTest {
    @Test
    void snapDecodesWhatTheCameraSees() throws Exception {
        Code3Of9 symbol = new Code3Of9();
        symbol.setContent("CAMERA-39");
        // The property is set before Emulator.app(), so the camera shows this file.
        System.setProperty("camera.image", Emulator.save(Emulator.draw(symbol, 2), "../camera.png").getPath());
        BarJmeDemo app = Emulator.app();
        Emulator.choose("Code 39");
        Emulator.fire("Camera");
        Emulator.waitFor(() -> Emulator.current() instanceof VideoCaptureCanvas ? Boolean.TRUE : null);
        assertTrue(Emulator.hasCommand("Snap") && Emulator.hasCommand("Back") && Emulator.hasCommand("Exit"));
        Emulator.fire("Back");
        Emulator.waitFor(() -> Emulator.current() == app.browser ? Boolean.TRUE : null);
        Emulator.fire("Camera");
        Emulator.fire("Snap");
        assertEquals("CODE39: CAMERA-39\n", Emulator.results());
    }
}
