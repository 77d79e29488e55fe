/*
 * Stand-in for the JSR-135 Manager of a phone with a camera: no emulator here has one.
 * createPlayer("capture://video") gives a camera whose snapshot is the image file named by the
 * system property camera.image; without that file there is no camera and createPlayer fails.
 */
package javax.microedition.media;

import java.io.File;

public final class Manager {
    private Manager() {
    }

    public static Player createPlayer(String locator) throws MediaException {
        String image = System.getProperty("camera.image");
        if (!"capture://video".equals(locator) || image == null || !new File(image).isFile()) {
            throw new MediaException("No camera: " + locator);
        }
        return new CapturePlayer(new File(image));
    }
}
