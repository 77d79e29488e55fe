/*
 * Stand-in for the JSR-135 Player of a phone camera (see Manager): only the members that
 * VideoCaptureCanvas calls.
 */
package javax.microedition.media;

public interface Player {
    void realize() throws MediaException;

    void start() throws MediaException;

    void stop() throws MediaException;

    Object getControl(String controlType);
}
