/**
 * Pixels are addressed by column x and row y. readRow and writeRow move a whole row through data.
 */
public interface ImageSource {
    public int getWidth();
    public int getHeight();
    public int getPixel(int x, int y);
    public void writeRow(int y, int[] data);
    public void readRow(int y, int[] data);
}
