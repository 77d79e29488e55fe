import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Directory listings load on a separate thread through run(), so file I/O does not block the
 * command callback. Commands and loads take turns on this list, so a command given while a load
 * runs waits for it and then reads its entries and path.
 */
public final class BarJmeDemoFileBrowser extends List implements CommandListener, Runnable {

	private BarJmeDemo app;
	public String currentPath;
	private String previousPath;
	
	private final static Command openCommand = new Command("Open", Command.OK, 1);
	private final static Command backCommand = new Command("Back", Command.BACK, 2);
	private final static Command cameraCommand = new Command("Camera", Command.OK, 3);
	private final static Command exitCommand = new Command("Exit", Command.EXIT, 3);
	private final static Command settingsCommand = new Command("Settings", Command.OK, 3);

	public BarJmeDemoFileBrowser(final BarJmeDemo app) {
		super("BarJmeDemo", List.IMPLICIT);
		// Basic initialization
		this.app = app;
		// Both paths start at the root, so a failed first load falls back to the root itself.
		this.previousPath = this.currentPath = "file:///";
		// Add the commands
		this.setSelectCommand(openCommand);
		this.addCommand(backCommand);
		// The camera command is only offered when app.cameraCanvas exists, because the camera
		// branch below calls it.
		if (app.cameraCanvas != null)
			this.addCommand(cameraCommand);
		this.addCommand(settingsCommand);
		this.addCommand(exitCommand);
		this.setCommandListener(this);
		// Show the root directory
		this.loadDirectory(this.currentPath);
	}

	private void loadDirectory(final String path) {
		Enumeration e = null;
		// A path as long as the root is the root itself. It lists the file system roots instead of
		// opening a connection, and gets no back entry.
		if (path.length() == "file:///".length()) {
			try {
				e = FileSystemRegistry.listRoots();
			} catch (Exception ex1) {
				// Restores the previous path so currentPath keeps matching the entries still
				// shown. The list is left unchanged.
				this.currentPath = this.previousPath;
				return;
			}
			// Delete all existing list elements
			deleteAll();
		} else {
			FileConnection file = null;
			try {
				// The list is only cleared after the listing succeeds, so a failed open keeps the
				// old entries.
				file = (FileConnection) Connector.open(path,
						Connector.READ);
				e = file.list();
			} catch (Exception ex2) {
				this.currentPath = this.previousPath;
				return;
			} finally {
				if (file != null && file.isOpen()) {
					try {
						file.close();
					} catch (IOException ex) {
					}
				}
			}
			// Delete all existing list elements
			deleteAll();
			// Append the back entry
			this.append("< < back < <", null);
		}
		// Traverse the directory or show FS roots
		while (e.hasMoreElements())
			this.append((String) e.nextElement(), null);
	}

	public final synchronized void commandAction(final Command command,
			final Displayable displayable) {
		if (command == openCommand) {
			// Saved before currentPath changes so that a failed load can revert it.
			this.previousPath = this.currentPath;
			final int selected = this.getSelectedIndex();
			if (selected != -1) {
				final String entry = this.getString(selected);
				// Check if the back entry was selected
				if (entry.equals("< < back < <")) {
					this.currentPath = this.currentPath.substring(0, this.currentPath.lastIndexOf('/', this.currentPath.length() - 2) + 1);
					// Load directory contents on a new thread
					Thread loader = new Thread(this);
					loader.start();
				} else {
					// If it's a directory then open it, else load the file
					if (entry.endsWith("/")) {
						this.currentPath += entry;
						// Load directory contents on a new thread
						Thread loader = new Thread(this);
						loader.start();
					} else {
						// Load image on a new thread
						Thread loader = new Thread(new ImageForm(this.currentPath, entry, app));
						loader.start();
					}
				}
			}
		} else if (command == backCommand) {
			// The same using the back command
			this.previousPath = this.currentPath;
			// Back does nothing at the root.
			if (this.currentPath.length() > "file:///".length()) {
				this.currentPath = this.currentPath.substring(0, this.currentPath.lastIndexOf('/', this.currentPath.length() - 2) + 1);
				// Load directory contents on a new thread
				Thread loader = new Thread(this);
				loader.start();
			}
		} else if (command == cameraCommand) {
			// Start the camera capture canvas
			this.app.cameraCanvas.startPreview(this);
			final Display display = Display.getDisplay(this.app);
			display.setCurrent(this.app.cameraCanvas);
		} else if(command == settingsCommand) {			
			this.app.settingsForm.returnScreen = this;
			final Display display = Display.getDisplay(this.app);
			display.setCurrent(this.app.settingsForm);
        } else if (command == exitCommand) {
			SplashScreen splash = new SplashScreen(this.app);
			Thread thread = new Thread(splash);
			thread.start();
		}
	}
	
	public final synchronized void run() {
		this.loadDirectory(this.currentPath);
	}
	
}
