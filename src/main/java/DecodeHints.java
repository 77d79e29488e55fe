import java.util.Hashtable;

/**
 * The choices handed to ImageScanner.decode: which symbologies to look for, the scan directions
 * and interval of the linear readers, and string options.
 */
public final class DecodeHints {
    /** Symbologies to look for, one reader each (reader types 2, 3, 5, 6, 24, 10, 17, 18, 19). */
    public boolean code128;
    public boolean code39;
    public boolean dataMatrix;
    public boolean ean13;
    public boolean microQr;
    public boolean pdf417;
    public boolean qrCode;
    public boolean rss14;
    public boolean rssLimited;

    /** Options as strings; when set, decode replaces stringHints with a map over it. */
    public Hashtable options;
    public StringMap stringHints;

    /** Code 39 carries a check character: verify it and leave it out of the text. */
    public boolean extended;

    /** Codes wanted before the extra passes and retries stop. */
    public int minResults = 1;

    /** Directions the linear readers scan in. */
    public boolean scan90 = true;
    public boolean scan180 = true;
    public boolean scan270 = true;
    public boolean scan360 = true;

    /** Lines between two scanned lines; at least 1. */
    public int scanInterval = 5;

    /** Grey level the first linear pass thresholds at. */
    public int threshold = 128;
}
