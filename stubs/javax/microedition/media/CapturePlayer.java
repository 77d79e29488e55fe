/*
 * Stand-in for a phone camera (see Manager): the player and its VideoControl. A snapshot is the
 * bytes of the image file that stands in front of the camera.
 */
package javax.microedition.media;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.microedition.media.control.VideoControl;

final class CapturePlayer implements Player, VideoControl {
    private final File image;

    CapturePlayer(File image) {
        this.image = image;
    }

    public void realize() {
    }

    public void start() {
    }

    public void stop() {
    }

    public Object getControl(String controlType) {
        return "VideoControl".equals(controlType) ? this : null;
    }

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayFullScreen(boolean fullScreenMode) {
    }

    public void setVisible(boolean visible) {
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        try {
            return Files.readAllBytes(image.toPath());
        } catch (IOException e) {
            throw new MediaException(e.getMessage());
        }
    }
}
