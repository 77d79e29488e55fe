/*
 * Drives the app's file browser and settings screens through their commands in a headless
 * emulator, asserting on the listed entries and the results text. start writes a fixed tree under
 * Emulator.ROOT: a drawn Code 39 image, an empty album folder, a text file and an empty card
 * folder. Emulator.app() is called only after that. All tests share one app and one tree, so each
 * begins by waiting for the root listing and each ends back on it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.Code3Of9;

/** The app's own screens, driven through their commands in the headless emulator. */
class BrowserTest {

    /**
     * Runs once before every test; the album and card folders stay empty, so opening them lists
     * only the back entry.
     */
    @BeforeAll
    static void start() throws Exception {
        Code3Of9 symbol = new Code3Of9();
        symbol.setContent("SCREEN-39");
        Emulator.save(Emulator.draw(symbol, 2), "photos/code39.png");
        new File(Emulator.ROOT, "photos/album").mkdirs();
        Files.write(new File(Emulator.ROOT, "photos/note.txt").toPath(), "not an image".getBytes());
        new File(Emulator.ROOT, "card").mkdirs();
        Emulator.app();
    }

    /**
     * Reads the list inside Emulator.onUi, then sorts it so comparisons hold whatever order the
     * browser lists entries in.
     */
    private static List<String> entries() {
        BarJmeDemoFileBrowser browser = Emulator.app().browser;
        List<String> entries = new ArrayList<>();
        Emulator.onUi(() -> {
            for (int i = 0; i < browser.size(); i++) entries.add(browser.getString(i));
        });
        entries.sort(null);
        return entries;
    }

    /** Waits until the browser is shown and lists these entries. */
    private static void shows(String... expected) {
        List<String> wanted = Arrays.asList(expected);
        // The supplier returns null until the browser is the current screen and lists exactly
        // these entries, so waitFor keeps polling until then.
        Emulator.waitFor(() -> Emulator.current() instanceof BarJmeDemoFileBrowser && entries().equals(wanted) ? wanted : null);
    }

    /** Selects the entry and fires Open, as the select key does. */
    private static void open(String entry) {
        BarJmeDemoFileBrowser browser = Emulator.app().browser;
        Emulator.onUi(() -> {
            // Every entry whose text matches is selected, and Open then acts on the selection.
            for (int i = 0; i < browser.size(); i++) if (browser.getString(i).equals(entry)) browser.setSelectedIndex(i, true);
        });
        Emulator.fire("Open");
    }

    @Test
    void listsRootsWithoutCamera() {
        shows("card/", "photos/");
        assertFalse(Emulator.hasCommand("Camera"));
    }

    @Test
    void opensFoldersAndGoesBackUp() {
        shows("card/", "photos/");
        open("photos/");
        // Inside a folder the first entry, "< < back < <", leads up one level.
        shows("< < back < <", "album/", "code39.png", "note.txt");
        open("album/");
        shows("< < back < <");
        open("< < back < <");
        shows("< < back < <", "album/", "code39.png", "note.txt");
        Emulator.fire("Back");
        shows("card/", "photos/");
        // Back at the root does nothing
        Emulator.fire("Back");
        assertEquals("file:///", Emulator.app().browser.currentPath);
        shows("card/", "photos/");
    }

    @Test
    void settingsShowBothGroupsAndBackReturns() {
        shows("card/", "photos/");
        Emulator.fire("Settings");
        // Waits until the settings form is current and returns it for the checks below.
        Form settings = (Form) Emulator.waitFor(() -> Emulator.current() instanceof SettingsForm ? Emulator.current() : null);
        assertEquals(2, settings.size());
        assertEquals("Barcode Type", settings.get(0).getLabel());
        assertEquals("Thresholding", settings.get(1).getLabel());
        Emulator.fire("Back");
        shows("card/", "photos/");
        assertSame(Emulator.app().browser, Emulator.current());
    }

    @Test
    void opensCode39ImageAndNonImage() {
        shows("card/", "photos/");
        // Choosing the symbology leaves the root listing in place.
        Emulator.choose("Code 39");
        shows("card/", "photos/");
        open("photos/");
        shows("< < back < <", "album/", "code39.png", "note.txt");
        open("code39.png");
        // code39.png holds "SCREEN-39" drawn in start.
        assertEquals("CODE39: SCREEN-39\n", Emulator.results());
        Emulator.fire("Back");
        shows("< < back < <", "album/", "code39.png", "note.txt");
        open("note.txt");
        // A file that isn't an image gives a message starting with its full path.
        assertTrue(Emulator.results().startsWith("Can't read file:///photos/note.txt"));
        Emulator.fire("Back");
        shows("< < back < <", "album/", "code39.png", "note.txt");
        Emulator.fire("Back");
        shows("card/", "photos/");
    }
}
