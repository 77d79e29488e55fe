/**
 * Pixels are addressed by column x and row y. readRow fills data with row y, readColumn with
 * column x.
 */
public interface ImageSource {
    public int getWidth();
    public int getHeight();
    public int getPixel(int x, int y);
    public void readColumn(int x, int[] data);
    public void readRow(int y, int[] data);
}
