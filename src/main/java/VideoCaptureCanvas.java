/*
 * Shows a full-screen live preview from the device camera and lets the user snap a picture, go
 * back or exit. The constructor creates and realizes a player on the capture source and ties its
 * video control to this canvas. startPreview and stopPreview start and stop both the player and
 * the video. Snap runs run() on a new thread, which takes a snapshot, stops the preview and passes
 * the bytes with the app to a new ImageForm. Back stops the preview and shows the screen saved by
 * startPreview. Exit starts the splash screen thread, which later calls the app's exit.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Video capture
 *
 */
public final class VideoCaptureCanvas extends Canvas implements CommandListener, Runnable
{
	private BarJmeDemo app;
	private Player player;
	private VideoControl videoControl;
	private static final Command snapCommand = new Command("Snap", Command.SCREEN, 1);
	private static final Command backCommand = new Command("Back", Command.BACK, 2);
	private static final Command exitCommand = new Command("Exit", Command.EXIT, 3);
	private Displayable previous;

	/*** Constructor ***/
	public VideoCaptureCanvas(BarJmeDemo app) throws Exception
	{
		this.app = app;

		// Create player with video data from capture source
		player = Manager.createPlayer("capture://video");
		player.realize();
		videoControl = (VideoControl)player.getControl("VideoControl");
		// Direct video needs this Canvas as its container, so the picture is drawn onto this
		// canvas.
		videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
		videoControl.setDisplayFullScreen(true);
		addCommand(snapCommand);
		addCommand(backCommand);
		addCommand(exitCommand);
		setCommandListener(this);
	}

	/*** Start the preview (device's built-in capture) ***/
	public final void startPreview(Displayable previous)
	{
		this.previous = previous;
		try
		{
			player.start();
			videoControl.setVisible(true);
		}
		catch (Exception e)
		{
		}
	}

	/*** Stop the preview (device's built-in capture) ***/
	public final void stopPreview()
	{
		try
		{
			videoControl.setVisible(false);
			player.stop();
		}
		catch (Exception e)
		{
		}
	}

	/*** paint() method override ***/
	public final void paint(Graphics g)
	{
		g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
	}

	/*** commandAction(Command, Displayable) method override ***/
	public final void commandAction(Command c, Displayable s)
	{
		if (c == snapCommand)
		{
			// The snapshot runs off the command callback, so the callback returns without waiting
			// for it.
			Thread t = new Thread(this);
			t.start();
		}
		else if (c == backCommand)
		{
			stopPreview();
			Display.getDisplay(app).setCurrent(previous);
		}
		else if (c == exitCommand)
		{
			SplashScreen splashScreen = new SplashScreen(app);
			Thread t = new Thread(splashScreen);
			t.start();
		}
	}

	/*** run() method implements Runnable interface ***/
	public final void run()
	{
		byte[] img = null;
		try
		{
			// Grab snapshot and stop preview
			img = videoControl.getSnapshot(null);
			stopPreview();
		}
		catch (Exception e)
		{
			// If the snapshot fails, stopPreview is skipped, so the preview keeps running and no
			// form is created.
			return;
		}
		new ImageForm(img, app);
	}
}
