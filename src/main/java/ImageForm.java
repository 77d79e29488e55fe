/*
 * The path constructor only stores the url, so the image is loaded and shown only when run is
 * called; the byte constructor decodes and shows at once. Both routes end in show, which scans
 * with the hints held by the app's settings form and then makes this form current.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * Results screen: loads an image, scans it with the settings' hints and lists each barcode found
 * (its text and symbology), a line saying none was found, or the error. A file loads on its own
 * thread through run(); camera bytes are scanned right away.
 */
public final class ImageForm extends Form implements CommandListener, Runnable {

	private final static Command backCommand = new Command("Back", Command.BACK, 1);

	private BarJmeDemo app;
	private String url;

	public ImageForm(final String path, final String file, final BarJmeDemo app) {
		this(app);
		this.url = path + file;
	}

	public ImageForm(final byte[] bytes, final BarJmeDemo app) {
		this(app);
		this.show(Image.createImage(bytes, 0, bytes.length));
	}

	private ImageForm(final BarJmeDemo app) {
		super("Results");
		this.app = app;
		this.addCommand(backCommand);
		this.setCommandListener(this);
	}

	public final void run() {
		FileConnection file = null;
		InputStream in = null;
		Image image;
		try {
			// Opened read-only; any failure while opening, reading or decoding the image is
			// written on the form instead of thrown, and the form is still shown.
			file = (FileConnection) Connector.open(this.url, Connector.READ);
			in = file.openInputStream();
			image = Image.createImage(in);
		} catch (Exception e) {
			this.append("Can't read " + this.url + ": " + e);
			Display.getDisplay(this.app).setCurrent(this);
			return;
		} finally {
			// The stream is closed before its connection, and close errors are ignored, so an
			// image already read is still shown.
			try {
				if (in != null) in.close();
				if (file != null) file.close();
			} catch (IOException e) {
			}
		}
		this.show(image);
	}

	private void show(final Image image) {
		try {
			// Only IllegalArgumentException is caught here; any other exception from decoding
			// reaches the caller and the form is not made current.
			final BarCode[] codes = new ImageScanner(image).decode(this.app.settingsForm.hints);
			for (int i = 0; i < codes.length; i++)
				this.append(codes[i].getSymbologyName() + ": " + codes[i].decodedText + "\n");
			if (codes.length == 0)
				this.append("No barcode found.");
		} catch (IllegalArgumentException e) {
			this.append("Error: " + e.getMessage());
		}
		Display.getDisplay(this.app).setCurrent(this);
	}

	public final void commandAction(final Command command, final Displayable displayable) {
		// Back returns to the app's browser screen; it is the only command this form adds.
		if (command == backCommand)
			Display.getDisplay(this.app).setCurrent(this.app.browser);
	}
}
