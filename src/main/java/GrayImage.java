/*
 * Converts an lcdui Image to one grey level per pixel once, in the constructor, and serves all
 * later reads from that row-major array.
 */
import javax.microedition.lcdui.Image;

/**
 * The grey levels (0..255) of an lcdui Image; outside the image reads as white (255).
 */
public final class GrayImage implements ImageSource {
    private int width;
    private int height;
    private int[] pixels;

    public GrayImage(final Image image) {
        width = image.getWidth();
        height = image.getHeight();
        pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // The three weights sum to 1024, so pure white (255 in each channel) maps to exactly
            // 255 and black to 0; the alpha byte is masked away.
            final int rgb = pixels[i];
            // luma weights 0.299, 0.587, 0.114 in 1/1024ths
            pixels[i] = (306 * ((rgb >> 16) & 0xFF) + 601 * ((rgb >> 8) & 0xFF) + 117 * (rgb & 0xFF)) >> 10;
        }
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int getPixel(final int x, final int y) {
        return ((x < 0) || (y < 0) || (x >= width) || (y >= height)) ? 255 : pixels[y * width + x];
    }

    public final void readRow(final int y, final int[] row) {
        // Copies one whole row with no bounds fallback, so y must lie inside the image and row
        // hold at least width entries.
        System.arraycopy(pixels, y * width, row, 0, width);
    }

    /**
     * Fills data with column x, as BinarizedSource does.
     */
    public final void readColumn(final int x, final int[] data) {
        for (int i = 0; i < height; i++) {
            // data must hold at least height entries.
            data[i] = pixels[i * width + x];
        }
    }
}
