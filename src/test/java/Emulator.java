import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.graphics.Color;
import uk.org.okapibarcode.output.Java2DRenderer;

/**
 * Test helper: starts BarJmeDemo once per test JVM in MicroEmulator's headless emulator with the
 * JSR-75 file system rooted at a temporary folder, drives its screens, and draws barcode images.
 */
final class Emulator {
    static final File ROOT;
    private static BarJmeDemo app;

    static {
        try {
            ROOT = Files.createTempDirectory("fsroot").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Emulator() {
    }

    /** The running MIDlet, started on first use. */
    static synchronized BarJmeDemo app() {
        if (app == null) {
            System.setProperty("java.awt.headless", "true");
            Map<String, String> properties = new HashMap<>();
            properties.put("fsRoot", ROOT.getAbsolutePath() + "/");
            new org.microemu.cldc.file.FileSystem().registerImplementation(properties);
            Headless.main(new String[] {"--logCallLocation", "false", "--appclassloader", "system", "BarJmeDemo"});
            app = (BarJmeDemo) MIDletBridge.getCurrentMIDlet();
            onUi(() -> { });
        }
        return app;
    }

    /** Runs r on the emulator's event thread and waits for it. */
    static void onUi(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(app).callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(30, TimeUnit.SECONDS)) throw new IllegalStateException("UI thread stuck");
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static Displayable current() {
        Displayable[] shown = new Displayable[1];
        onUi(() -> shown[0] = Display.getDisplay(app()).getCurrent());
        return shown[0];
    }

    /** Fires the current screen's command with this label, as its soft key would. */
    static void fire(String label) {
        Displayable screen = current();
        Command command = null;
        for (Object ui : MIDletBridge.getMIDletAccess(app).getDisplayAccess().getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) ui).getCommand();
            if (c.getLabel().equals(label)) command = c;
        }
        if (command == null && screen instanceof List) {
            try {
                Field select = List.class.getDeclaredField("selCommand");
                select.setAccessible(true);
                Command c = (Command) select.get(screen);
                if (c != null && c.getLabel().equals(label)) command = c;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (command == null) throw new IllegalArgumentException("no command " + label + " on " + screen);
        Command chosen = command;
        onUi(() -> MIDletBridge.getMIDletAccess(app).getDisplayAccess().commandAction(chosen, screen));
    }

    /** True when the current screen has a command with this label. */
    static boolean hasCommand(String label) {
        current();
        for (Object ui : MIDletBridge.getMIDletAccess(app).getDisplayAccess().getCurrentUI().getCommandsUI()) {
            if (((CommandUI) ui).getCommand().getLabel().equals(label)) return true;
        }
        return false;
    }

    /** Chooses the barcode type in Settings, as a user does, and goes back. */
    static void choose(String barcodeType) {
        fire("Settings");
        Form settings = (Form) waitFor(() -> current() instanceof SettingsForm ? current() : null);
        onUi(() -> {
            ChoiceGroup types = (ChoiceGroup) settings.get(0);
            for (int i = 0; i < types.size(); i++) if (types.getString(i).equals(barcodeType)) types.setSelectedIndex(i, true);
        });
        fire("Back");
    }

    /** Polls until the supplier gives a non-null value. */
    static <T> T waitFor(Supplier<T> value) {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            T v = value.get();
            if (v != null) return v;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** The text of the results form once it is shown. */
    static String results() {
        Form form = waitFor(() -> current() instanceof ImageForm ? (Form) current() : null);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) text.append(((StringItem) form.get(i)).getText());
        return text.toString();
    }

    /** The symbol drawn black on white at scale pixels a module, with a margin of 10 modules. */
    static BufferedImage draw(Symbol symbol, int scale) {
        symbol.setQuietZoneHorizontal(10);
        symbol.setQuietZoneVertical(10);
        BufferedImage image = new BufferedImage(symbol.getWidth() * scale, symbol.getHeight() * scale,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        new Java2DRenderer(g, scale, Color.WHITE, Color.BLACK).render(symbol);
        g.dispose();
        return image;
    }

    /** The image turned clockwise by quarter turns. */
    static BufferedImage rotate(BufferedImage image, int quarters) {
        for (int q = 0; q < quarters; q++) {
            BufferedImage turned = new BufferedImage(image.getHeight(), image.getWidth(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < image.getHeight(); y++)
                for (int x = 0; x < image.getWidth(); x++)
                    turned.setRGB(image.getHeight() - 1 - y, x, image.getRGB(x, y));
            image = turned;
        }
        return image;
    }

    /** The images side by side on one white page. */
    static BufferedImage page(BufferedImage... images) {
        int width = 0, height = 0;
        for (BufferedImage i : images) {
            width += i.getWidth();
            height = Math.max(height, i.getHeight());
        }
        BufferedImage page = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = page.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, width, height);
        int x = 0;
        for (BufferedImage i : images) {
            g.drawImage(i, x, 0, null);
            x += i.getWidth();
        }
        g.dispose();
        return page;
    }

    static byte[] png(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the image as a PNG under the file system root. */
    static File save(BufferedImage image, String path) throws IOException {
        File file = new File(ROOT, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), png(image));
        return file;
    }

    /** Hints with only the given symbology on, as the settings form leaves them. */
    static DecodeHints hints(String symbology) {
        DecodeHints hints = new DecodeHints();
        hints.options = new java.util.Hashtable();
        try {
            DecodeHints.class.getField(symbology).setBoolean(hints, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(symbology);
        }
        return hints;
    }

    /** Scans the image as ImageForm does and gives the texts found. */
    static String[] decode(BufferedImage image, DecodeHints hints) {
        app();
        byte[] bytes = png(image);
        BarCode[] codes = new ImageScanner(Image.createImage(bytes, 0, bytes.length)).decode(hints);
        String[] texts = new String[codes.length];
        for (int i = 0; i < codes.length; i++) texts[i] = codes[i].decodedText;
        java.util.Arrays.sort(texts);
        return texts;
    }
}
