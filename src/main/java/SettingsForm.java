import java.util.Hashtable;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Screen to set the various setting options for Bar Code detection and
 * recognition.
 */
public final class SettingsForm extends Form implements CommandListener {
	/**
	 * Barcode type to be searched for when taking a picture.
	 */
	private static final String[] barcodeTypes = { "Code 128", "Code 39",
			"DataMatrix", "EAN13", "Micro QR", "PDF417", "QR Code", "RSS-14",
			"RSS Limited" };
	/**
	 * The thresholding algorithm that will be used to convert the image into
	 * black and white.
	 */
	private static final String[] thresholdModes = {
		// binarization method
		"Adaptive", "Global" };
	/**
	 * Return back to the previous screen.
	 */
	private static final Command backCommand = new Command("Back", Command.BACK, 2);

	/**
	 * Reference to the MIDlet so we can call other UI elements.
	 */
	private BarJmeDemo demo;
	/**
	 * For display to the user which options are selected.
	 */
	private boolean[] selectedFlags;
	/**
	 * Holds all of the current settings.
	 */
	public DecodeHints hints;
	/**
	 * Barcode type group being held by this form.
	 */
	private ChoiceGroup barcodeGroup;
	/**
	 * The thresholding modes that may be used to binarize the image.
	 */
	private ChoiceGroup thresholdGroup;
	/**
	 * The calling display that called us.
	 */
	public Displayable returnScreen;

	/**
	 * Get the screen and buttons ready.
	 * 
	 * @param demo
	 *            Application reference to us.
	 */
	public SettingsForm(BarJmeDemo demo) {
		// The order of barcodeTypes is tied to the flag indices in commandAction and to the
		// default index 2.
		super("Settings");

		// remember who is calling
		this.demo = demo;

		// the bar code type choices
		barcodeGroup = new ChoiceGroup("Barcode Type", Choice.EXCLUSIVE, barcodeTypes, null);

		// show the bar code types and prepare the thresholding choices
		append(barcodeGroup);
		// Index 0, Adaptive, is the entry commandAction reads as adaptive thresholding.
		thresholdGroup = new ChoiceGroup("Thresholding", Choice.EXCLUSIVE, thresholdModes, null);
		append(thresholdGroup);

		// the settings to hand out
		hints = new DecodeHints();

		// we are looking for a DataMatrix bar code by default
		hints.dataMatrix = true;

		// no special treatment yet on what way we want to threshold things
		hints.options = new Hashtable();

		// mark what we've selected
		barcodeGroup.setSelectedIndex(2, true);

		// mark what we're thinking about
		thresholdGroup.setSelectedIndex(0, true);

		// user may now decide to look back
		addCommand(backCommand);
		// Every command reaches commandAction, which saves the settings before returning.
		setCommandListener(this);

		// room for the selection flags
		selectedFlags = new boolean[barcodeTypes.length];
	}

	/**
	 * Store the chosen settings and return to the previous screen.
	 */
	public final void commandAction(Command c, Displayable s) {
		// we must parse out the bar code's codes
		barcodeGroup.getSelectedFlags(selectedFlags);
		// Flag indices follow the order of barcodeTypes; reordering that array changes which hint
		// each choice sets.
		hints.code128 = selectedFlags[0];
		hints.code39 = selectedFlags[1];
		hints.dataMatrix = selectedFlags[2];
		hints.ean13 = selectedFlags[3];
		hints.microQr = selectedFlags[4];
		hints.pdf417 = selectedFlags[5];
		hints.qrCode = selectedFlags[6];
		hints.rss14 = selectedFlags[7];
		hints.rssLimited = selectedFlags[8];

		// now choose what way to think
		thresholdGroup.getSelectedFlags(selectedFlags);
		// The array sized for nine types is reused here; only its first two entries belong to the
		// thresholding group.
		if (selectedFlags[0]) {
			hints.options.put("adaptiveThresholding", "true");
		} else {
			hints.options.put("adaptiveThresholding", "false");
		}

		// ok, now go back
		Display.getDisplay(demo).setCurrent(returnScreen);
	}

	/**
	 * Indicates the type of bar code the user wants to find.
	 */
	public final String getBarcodeType() {
		// The group is exclusive and an entry is selected in the constructor, so this index always
		// points into the array.
		return barcodeTypes[barcodeGroup.getSelectedIndex()];
	}
}
