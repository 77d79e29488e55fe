/*
 * Stand-in for the JSR-135 VideoControl of a phone camera: no emulator here has a camera, and
 * no served artifact has this class. Only the members that VideoCaptureCanvas calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl {
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
