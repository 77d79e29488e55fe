/**
 * Reads RSS-14 (GS1 DataBar Omnidirectional). The left half of a symbol is an outer data
 * character of 16 modules, a finder pattern of 15 and an inner data character of 15; the right
 * half is drawn as the left one mirrored. The scan records the finder patterns of symbols that
 * read from left to right in the scan direction: left finders as primary bars, right finders as
 * secondary bars. refine reads the two data characters beside each finder, and decode pairs a
 * left finder with a right one through the mod-79 check.
 */
public final class StackedReader extends BarcodeReader
{
    // The finder patterns' element widths in modules, left finder from left to right; a pattern's
    // index is its value. The right finder is drawn mirrored.
    private static final int[][] finderPatterns =
    {
        { 3, 8, 2, 1, 1 }, { 3, 5, 5, 1, 1 }, { 3, 3, 7, 1, 1 },
        { 3, 1, 9, 1, 1 }, { 2, 7, 4, 1, 1 }, { 2, 5, 6, 1, 1 },
        { 2, 3, 8, 1, 1 }, { 1, 5, 7, 1, 1 }, { 1, 3, 9, 1, 1 }
    };

    // Character groups: 0 to 4 are the outer character's, for 12, 10, 8, 6 and 4 modules in its
    // odd elements; 5 to 8 the inner character's, for 5, 7, 9 and 11. The major set of elements
    // is the odd one of an outer character and the even one of an inner character; the minor set
    // is the other one and must hold a narrow element. Each group has the widest element of each
    // set, the number of combinations of the minor set and the group's first value.
    private static final int[] widestMajor = { 8, 6, 4, 3, 1, 7, 5, 3, 1 };
    private static final int[] widestMinor = { 1, 3, 5, 6, 8, 2, 4, 6, 8 };
    private static final int[] minorTotal  = { 1, 10, 34, 70, 126, 4, 20, 48, 81 };
    private static final int[] groupSum    = { 0, 161, 961, 2015, 2715, 0, 336, 1036, 1516 };

    // Check weights of the elements of the left outer, left inner, right outer and right inner
    // characters, each in its own reading order.
    private static final int[][] weightTable =
    {
        { 1, 3, 9, 27, 2, 6, 18, 54 },
        { 4, 12, 36, 29, 8, 24, 72, 58 },
        { 16, 48, 65, 37, 32, 17, 51, 74 },
        { 64, 34, 23, 69, 49, 68, 46, 59 }
    };

    /**
     * Creates a reader for the given bitmap.
     */
    public StackedReader( Bitmap image, int threads )
    {
        super ( image, threads );
    }

    /**
     * Get the barcode type the reader looks for.
     */
    public final int getType()
    {
        return 18;
    }

    /**
     * No element count is decoded through the edge-pair walk.
     */
    public final int getWidthAt( int x )
    {
        return -1;
    }

    /**
     * Always ready.
     */
    public final boolean isReady()
    {
        return true;
    }

    /**
     * Get the barcode ratio (length to bar width); zero for RSS-14.
     */
    public final double getRatio()
    {
        return 0.0;
    }

    /**
     * Return the physical recommended quiet zone size; zero for RSS-14.
     */
    public final double getQuietZone()
    {
        return 0.0;
    }

    /**
     * Scan the passed run widths for finder patterns: one that starts light and reads forward is
     * a left finder, one that starts dark and reads backward is a right finder. Returns the
     * smallest finder width found.
     */
    public final int scan( int x, int y, int count, int[] runwidths, int angle,
                           int threshold, int pass )
    {
        int least = Integer.MAX_VALUE;

        // Even runs are light, odd runs dark.
        for ( int start = 0; start + 5 <= count; start++ )
        {
            boolean left  = ( start%2 == 0 );
            int     width = 0;

            for ( int i = 0; i < 5; i++ )
            {
                width += runwidths[ start + i ];
            }

            int result = finderValue( runwidths, start, width, left );

            if ( result >= 0 )
            {
                createRun( x, y, runwidths, start, 5, angle, result, left, threshold, pass );
                if ( width < least )
                {
                    least = width;
                }
            }
        }
        return least;
    }

    /**
     * The value of the finder pattern in the 5 runs from start, read forward or backward, or -1.
     * Every run must lie within half a module of the pattern's width.
     */
    private static int finderValue( int[] runwidths, int start, int width, boolean forward )
    {
        for ( int p = 0; p < finderPatterns.length; p++ )
        {
            int i = 0;

            while ( i < 5 )
            {
                int modules = finderPatterns[ p ][ forward? i : 4 - i ];

                // The run against its share of 15 modules, both scaled by 15.
                if ( 2*Math.abs( 15*runwidths[ start + i ] - modules*width ) >= width )
                {
                    break;
                }
                i++;
            }
            if ( i == 5 )
            {
                return p;
            }
        }
        return -1;
    }

    /**
     * Reads the outer and inner data characters beside each finder across the whole line and
     * stores the pair's value times 100 plus its check part in count. Lines whose characters can't
     * be read are dropped.
     */
    public final void refine( ImageScanner theScanner )
    {
        primaryBars   = refineLines( primaryBars, true, theScanner );
        secondaryBars = refineLines( secondaryBars, false, theScanner );
    }

    /**
     * A left finder's line lies on its first edge, with the outer character before it and the
     * inner one after it; a right finder's line lies on its last edge, with the outer character
     * after it and the inner one before it. Both characters start with the colour the finder
     * doesn't: dark beside a left finder, light beside a right one.
     */
    private static ObjectList refineLines( ObjectList lines, boolean left, ImageScanner theScanner )
    {
        ObjectList kept = new ObjectList();

        EnumerationIterator lineIter = lines.iterator();

        while ( lineIter.hasMore() )
        {
            EdgeLine line   = (EdgeLine) lineIter.next();
            int      target = left? 0 : 255;
            int      offset = left? line.getWidth() : -line.getWidth();
            int      dx     = 0;
            int      dy     = 0;

            // The far edge of the finder lies one finder width along the scan direction.
            switch ( line.direction )
            {
                case 90:  dx = offset;  break;
                case 270: dx = -offset; break;
                case 180: dy = offset;  break;
                case 360: dy = -offset; break;
            }

            DoublePoint start = line.endpoints.start;
            DoublePoint end   = line.endpoints.end;
            DoublePoint farStart = new DoublePoint( start.x + dx, start.y + dy );
            DoublePoint farEnd   = new DoublePoint( end.x + dx, end.y + dy );

            // Beside a left finder the outer character is read against the scan direction.
            int outer = Rss14Reader.scanLine( start, end, left, target, 16, line, theScanner );
            int inner = Rss14Reader.scanLine( farStart, farEnd, !left, target, 15, line, theScanner );

            if ( outer != -1 && inner != -1 )
            {
                line.count = ( outer/100*1597 + inner/100 )*100 + ( outer%100 + inner%100 )%79;
                kept.add( line );
            }
        }
        return kept;
    }

    /**
     * Decodes the 8 runs of a data character of units modules (16 outer, 15 inner). Runs read
     * against the scan direction are in the character's own order, the others reversed; a left
     * outer and a right inner character are read against it. Returns the value times 100 plus the
     * weighted sum of the module widths modulo 79, or -1.
     */
    static int decodeCharacter( int units, boolean invert, int[] runs )
    {
        int[] widths  = new int[ 8 ];
        int   total   = 0;
        int   carry   = 0;
        int   modules = 0;

        for ( int i = 0; i < 8; i++ )
        {
            total += runs[ i ];
        }

        // Round each run to modules, carrying the rounding error into the next one.
        for ( int i = 0; i < 8; i++ )
        {
            int scaled = runs[ invert? i : 7 - i ]*units + carry;
            int width  = ( 2*scaled + total )/( 2*total );

            if ( width < 1 )
            {
                width = 1;
            }
            carry = scaled - width*total;
            widths[ i ] = width;
            modules += width;
        }
        if ( modules != units )
        {
            return -1;
        }

        int[] odd     = new int[ 4 ];
        int[] even    = new int[ 4 ];
        int   oddSum  = 0;

        for ( int i = 0; i < 4; i++ )
        {
            odd[ i ]  = widths[ 2*i ];
            even[ i ] = widths[ 2*i + 1 ];
            oddSum += odd[ i ];
        }

        int[] major = odd;
        int[] minor = even;
        int   group = -1;
        int   row   = 0;

        if ( units == 16 )
        {
            if ( oddSum%2 == 0 && oddSum >= 4 && oddSum <= 12 )
            {
                group = ( 12 - oddSum )/2;
            }
            row = invert? 0 : 2;
        }
        else
        {
            if ( oddSum%2 == 1 && oddSum >= 5 && oddSum <= 11 )
            {
                group = 5 + ( oddSum - 5 )/2;
            }
            major = even;
            minor = odd;
            row = invert? 3 : 1;
        }
        if ( group == -1 )
        {
            return -1;
        }

        int value = Rss14Reader.countCombinations( major, 4, widestMajor[ group ], 1 )*minorTotal[ group ] +
                    Rss14Reader.countCombinations( minor, 4, widestMinor[ group ], 0 ) + groupSum[ group ];

        int checkSum = 0;

        for ( int i = 0; i < 8; i++ )
        {
            checkSum += weightTable[ row ][ i ]*widths[ i ];
        }
        return 100*value + checkSum%79;
    }

    /**
     * Decode a left and a right finder. Their check parts must add up, modulo 79, to the check
     * value the two finder patterns stand for.
     */
    public final boolean decode( int count, int[] runwidths, EdgeLine startbar,
                                 EdgeLine endbar, ObjectList results, ObjectMap state )
    {
        // The finder pairs 0-8 and 8-0 are not used, so the check value skips 8 and 72.
        int checkValue = ( startbar.count%100 + endbar.count%100 )%79;

        if ( checkValue >= 8 )
        {
            checkValue++;
        }
        if ( checkValue >= 72 )
        {
            checkValue++;
        }
        if ( checkValue/9 != startbar.sequence || checkValue%9 != endbar.sequence )
        {
            return false;
        }

        long code = ( startbar.count/100 )*4537077L + endbar.count/100;

        // Codes from 10^13 up carry the linkage flag.
        if ( code >= 10000000000000L )
        {
            code = code - 10000000000000L;
        }
        candidates.add( new BarCode( Long.toString( code ), 13, -1, startbar, endbar, getType() ) );
        return true;
    }

    /**
     * Appends the GTIN-14 check digit to the 13 data digits.
     */
    public final String lookupMode( String datastr )
    {
        return Rss14Reader.appendCheckDigit( datastr );
    }
}
