import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Displays copyright information, then exits the demo.
 *
 */
public final class SplashScreen extends Canvas implements Runnable
{
	private BarJmeDemo demo;


	// Constructor
	public SplashScreen(BarJmeDemo demo)
	{
		this.demo = demo;
	}


	// paint(Graphics) method override
	public final void paint(Graphics gc)
	{
		// Fill screen with black background
		gc.setColor(0, 0, 0);
		gc.fillRect(0, 0, getWidth(), getHeight());
		// Paint text in the upper-left corner in white
		gc.setColor(255, 255, 255);
		// Each line is drawn one font height below the last after a 5-pixel margin. The first
		// line's top is therefore at 5 + fontHeight.
		int fontHeight = gc.getFont().getHeight();
		int offsetY = 0;
		offsetY += 5; // margin at top
		gc.drawString("Sample Vision Ltd", 5, offsetY += fontHeight, Graphics.TOP | Graphics.LEFT);
		gc.drawString("tasman.bars.jme", 5, offsetY += fontHeight, Graphics.TOP | Graphics.LEFT);
		gc.drawString("Barcode Xpress Java ME", 5, offsetY += fontHeight, Graphics.TOP | Graphics.LEFT);
		gc.drawString("Java ME SDK", 5, offsetY += fontHeight, Graphics.TOP | Graphics.LEFT);
		gc.drawString("CLDC/MIDP demonstration.", 5, offsetY += fontHeight, Graphics.TOP | Graphics.LEFT);
		gc.drawString("(verson 5.73)", 5, offsetY += fontHeight, Graphics.TOP | Graphics.LEFT);
		gc.drawString("\u00a92001-2009 Sample Vision Ltd",
				5, offsetY += fontHeight, Graphics.TOP | Graphics.LEFT);
		gc.drawString("www.vendor.example", 5, offsetY += fontHeight, Graphics.TOP | Graphics.LEFT);
	}


	// run() method implements Runnable interface
	public final void run()
	{
		// Show the screen, defined in paint() method.
		Display.getDisplay(demo).setCurrent(this);
		repaint();
		try
		{
			// Pause for eight seconds
			Thread.sleep(8000);
		}
		catch (Exception e)
		{
		}
		demo.exit();
	}
}
