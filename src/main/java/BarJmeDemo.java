import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// MIDlet with a settings form and a file browser.

public class BarJmeDemo extends MIDlet {
    public VideoCaptureCanvas cameraCanvas;
    public BarJmeDemoFileBrowser browser;
    public SettingsForm settingsForm;
    
    public BarJmeDemo() throws Exception
    {
        // Try to find preview/capture capabilities.
        try { cameraCanvas = new VideoCaptureCanvas(this); } catch (Exception e) { cameraCanvas = null; }

        // Try to find file-browsing capabilities.
        boolean fcop = System.getProperty("microedition.io.file.FileConnection.version") != null;
        // This system property is only set when the FileConnection optional package is present, so
        // null means no file browsing.
        browser = fcop ? new BarJmeDemoFileBrowser(this) : null;

        // Must find file-browsing capabilities.
        if (browser == null) throw new Exception("No FCOP!");
        
        // Create the settings form.
        settingsForm = new SettingsForm(this);
    }

    public void startApp()
    {
        // Show the file browser.
        Display.getDisplay(this).setCurrent(browser);
    }
    
    public void pauseApp() {
        if (cameraCanvas != null) cameraCanvas.stopPreview();
    }
    
    public void destroyApp(boolean unconditional) {}

    public final void exit() {
        destroyApp(false);
        notifyDestroyed();
    }
}
