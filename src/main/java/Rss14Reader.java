/**
 * Reads RSS Limited characters of 14 elements each. Each character is decoded to its value times
 * 100 plus a checksum modulo 89, and the two halves of a symbol are paired through that checksum.
 */
public final class Rss14Reader extends BarcodeReader
{
    // Element width patterns, one digit per element; a pattern's index is
    // the value it stands for.
    private static final long[] encodingPatterns =
    {
        11111111113311L, 11111111123211L, 11111111133111L, 11111112113211L,
        11111112123111L, 11111113113111L, 11111211113211L, 11111211123111L,
        11111212113111L, 11111311113111L, 11121111113211L, 11121111123111L,
        11121112113111L, 11121211113111L, 11131111113111L, 12111111113211L,
        12111111123111L, 12111112113111L, 12111211113111L, 12121111113111L,
        13111111113111L, 11111111212311L, 11111111222211L, 11111111232111L,
        11111112212211L, 11111112222111L, 11111113212111L, 11111211212211L,
        11111211222111L, 11111212212111L, 11111311212111L, 11121111212211L,
        11121111222111L, 11121112212111L, 11121211212111L, 11131111212111L,
        12111111212211L, 12111111222111L, 12111112212111L, 12111211212111L,
        12121111212111L, 13111111212111L, 11111111311311L, 11111111321211L,
        11111112311211L, 11121111311211L, 12111111311211L, 11111121112311L,
        11111121122211L, 11111121132111L, 11111122112211L, 11121121112211L,
        11121121122111L, 11121122112111L, 11121221112111L, 11131121112111L,
        12111121112211L, 12111121122111L, 12121121112111L, 11112111112311L,
        11112111122211L, 11112111132111L, 11112112112211L, 11112112122111L,
        11112211112211L, 12112111112211L, 12112111122111L, 12112112112111L,
        12112211112111L, 12122111112111L, 13112111112111L, 11211111112311L,
        11211111122211L, 11211111132111L, 11211112112211L, 11211112122111L,
        11211113112111L, 11211211112211L, 11211211122111L, 11221111112211L,
        21111111122211L, 21111111132111L, 21111112112211L, 21111112122111L,
        21111113112111L, 21111211122111L, 21111212112111L, 21121111122111L,
        21111111221211L
    };

    // The weighting factors used in checksum computation.
    //
    private static final int[][] weightTable =
        {
            {
                1, 3, 9, 27, 81, 65, 17, 51, 64, 14, 42, 37, 22, 66
            },
            {
                20, 60, 2, 6, 18, 54, 73, 41, 34, 13, 39, 28, 84, 74
            }
        };

                   // The hash table used for decoding the barcodes.
    private static ObjectMap valueTable = null;    // Starts null but will be filled later.

    /**
     * Maps each pattern to its index, so the order of encodingPatterns fixes the value each
     * pattern decodes to.
     */
    static
    {
        valueTable = new ObjectMap();

        // Write the entries into the table so we can look them up later.
        //
        for ( int i = 0; i < encodingPatterns.length; i++ )
        {
            // The key is built the way lookupValue builds its key: the 14 module widths as decimal
            // digits.
            valueTable.put( new Long( encodingPatterns[ i ] ), new Integer( i ) );
        }
    }

    /**
     * Creates a reader for the given bitmap.
     */
    public Rss14Reader( Bitmap image, int threads )
    {
        super ( image, threads );
    }

    /**
     * Get the barcode type the reader looks for.
     */
    public final int getType()
    {
        return 19;
    }

    /**
     * Get the width of a particular module.
     */
    public final int getWidthAt( int x )
    {
        return ((x == 27)? 27 : -1);
    }

    /**
     * Always ready.
     */
    public final boolean isReady()
    {
        return true;
    }

    /**
     * Get the barcode ratio (length to bar width); zero for RSS Limited.
     */
    public final double getRatio()
    {
        return 0.0;
    }

    /**
     * Return the physical recommended quiet zone size; zero for RSS Limited.
     */
    public final double getQuietZone()
    {
        return 0.0;
    }

    /**
     * Nothing to resolve for RSS Limited.
     */
    public final void resolve( int layout )
    {
    }

    /**
     * Scan the passed run widths for RSS Limited character candidates and link
     * the two segments created for each one. Returns the smallest window
     * width found.
     */
    public final int scan( int x, int y, int count, int[] runwidths, int angle,
                           int threshold, int pass )
    {
        // One character spans 14 runs, alternating bar and space.
        int runcount = 14;

        // Skip initial white space.
        //
        int start = (( runwidths[ 0 ] == 0 ) ? 2 : 0 );
        // Last start index at which a full window fits: start + 13 <= count - 1.
        int lastStart = count - runcount;
        // windowWidth holds the sum of the 14 runs in the current window and is kept up to date as
        // the window slides.
        int windowWidth = runwidths[ start ];

        for ( int i = 1; i < runcount; i++ )
        {
            windowWidth += runwidths[ start + i ];
        }

        // Scratch arrays for the width lookup.
        //
        int[] scaledWidths = new int[ runcount ];
        int[] errors       = new int[ runcount ];
        int[] widths       = new int[ runcount ];
        int   least        = Integer.MAX_VALUE;

        while ( start <= lastStart )
        {
            // The last two runs must each lie between 1/24 and 1/12 of the window. Example: a
            // 240-pixel window allows 10 to 20 pixels, with integer division.
            if ( runwidths[ start + 12 ] <= windowWidth/12 && runwidths[ start + 12 ] >= windowWidth/24 )
            {
                if ( runwidths[ start + 13 ] <= windowWidth/12 && runwidths[ start + 13 ] >= windowWidth/24 )
                {
                    int result = -1;

                    // The scratch arrays are reused for every window. result is a pattern index,
                    // or -1 when no pattern matches.
                    if ( ( result = lookupValue( runwidths, start, scaledWidths, errors, widths ) ) >= 0 )
                    {
                        // One segment is made for each sense. Each is merged with the other unless
                        // its merged line is already close to it.
                        EdgeLine leftLine = createRun( x, y, runwidths, start, runcount, angle, result, true,
                                                        threshold, pass );

                        EdgeLine rightLine = createRun( x, y, runwidths, start, runcount, angle, result,
                                                         false, threshold, pass );

                        // The null check has to come first, because mergedLines is absent until
                        // something has been merged.
                        if ( leftLine.mergedLines == null || !leftLine.mergedLines.contains( rightLine ) )
                        {
                            leftLine.addMergedLine( rightLine );
                        }

                        if ( rightLine.mergedLines == null || !rightLine.mergedLines.contains( leftLine ) )
                        {
                            rightLine.addMergedLine( leftLine );
                        }

                        // Track the smallest window width.
                        //
                        if ( windowWidth < least )
                        {
                            // least stays Integer.MAX_VALUE when no window matched.
                            least = windowWidth;
                        }
                    }
                }
            }

            // Shift the frame by one bar/space pair.
            //
            int leftEdge  = 2;
            int rightEdge = runcount - 2;

            // The window slides by a bar/space pair, so it always starts on the same colour. The
            // two runs leaving are subtracted, and the two entering at the new start + 12 and + 13
            // are added.
            windowWidth = windowWidth - runwidths[ start ];
            windowWidth = windowWidth - runwidths[ start + 1 ];
            start = start + leftEdge;
            windowWidth = windowWidth + runwidths[ start + rightEdge ];
            windowWidth = windowWidth + runwidths[ start + rightEdge + 1 ];
        }
        return least;
    }

    //////////////////////////////////////////////////////////////////////////
    //
    // RSS Limited can perform a positive decode whenever a valid start/end
    // pair is detected.
    //
    //////////////////////////////////////////////////////////////////////////

    /**
     * Decode the pair of RSS Limited halves. The method returns true if the
     * checksums of both halves match, false otherwise.
     */
    public final boolean decode( int count, int[] runwidths, EdgeLine startbar,
                                 EdgeLine endbar, ObjectList results, ObjectMap state )
    {
        boolean found = true;
        // count % 100 is the checksum stored by decodeWidths. Both halves must carry this combined
        // value as their sequence. Example: 40 and 70 give 110 % 89 = 21.
        int     checkValue = ( startbar.count % 100 + endbar.count % 100 ) % 89;

        if ( checkValue != startbar.sequence || checkValue != endbar.sequence )
        {
            found = false;
        }
        else
        {
            // count / 100 is the character value. Example: a left value of 1 and a right value of
            // 5 give 2013576.
            long   code    = ( startbar.count/100 )*2013571L + endbar.count/100;
            String newdata = null;

            // Codes at or above this bound are reduced by it before they are turned into text.
            if ( code >= 2015133531096L )
            {
                code = code - 2015133531096L;
                newdata = Long.toString( code );
            }
            else
            {
                newdata = Long.toString( code );
            }

            // Save all RSS Limited data.
            //
            candidates.add( new BarCode( newdata, 13, -1, startbar, endbar, getType() ) );
        }
        // true only when both sequences agree with the combined checksum.
        return found;
    }

    /**
     * Removes the dominated candidates, then links the two halves of each
     * remaining RSS Limited candidate.
     */
    public final void removeDominated()
    {
        // First remove the children.
        super.removeDominated();

        // Now do special linking of segments.
        EnumerationIterator rssIter = candidates.iterator();
        BarCode rssBar = null;

        while ( rssIter.hasMore() )
        {
            rssBar = (BarCode) rssIter.next();

            // This runs after super.removeDominated, so only surviving candidates have their
            // halves linked.
            linkNodes( rssBar.startBar, rssBar.endBar );
        }
    }

    /**
     * Link the two halves of an RSS Limited barcode.
     */
    private static void linkNodes( EdgeLine node1, EdgeLine node2 )
    {
        Segment node1s = node1.endpoints;
        Segment node2s = node2.endpoints;

        // The extension is made in both directions, so each half's segment covers the other.
        node1s.extendWith( node2s );
        node2s.extendWith( node1s );

        // And finally make the ends non-collinear.
        applyOffset( node1, true );

        // Opposite senses make the two halves shift in opposite directions.
        applyOffset( node2, false );
    }

    /**
     * Shift the linked lines to uniquely identify them in space.
     */
    private static void applyOffset( EdgeLine node, boolean sense )
    {
        double tanValue = node.gradient;
        // The offset length is width * 28 / 18 in integer arithmetic. Example: a width of
        // 36 gives 56.
        int    length = (node.getWidth() * 28)/18;
        int    direction = node.direction;
        int    dx = 0;
        int    dy = 0;
        // Cosine and sine come from the gradient taken as a tangent. A gradient of 0 gives dx
        // = length and dy = 0.
        double denom = Math.sqrt( tanValue*tanValue + 1.0 );
        double sinA  = tanValue/denom;
        double cosA  = 1.0/denom;

        dx = (int) ( length*cosA*cosA );
        dy = (int) ( length*cosA*sinA );

        // Now adjust for direction.
        switch ( direction )
        {
            // A direction other than the four listed keeps the offsets as computed.
            case 90:
            {
                // The y offset is negative.
                dy = -dy;
                break;
            }
            case 270:
            {
                // The x offset is negative.
                dx = -dx;
                break;
            }
            case 360:
            {
                // Swap the offsets and make the y negative.
                int hold = dx;
                dx = dy;
                dy = -hold;
                break;
            }
            case 180:
            {
                // Swap the offsets and make the x negative.
                int hold = dx;
                dx = -dy;
                dy = hold;
                break;
            }
        }

        // Now for ensuring the lines diverge.
        if ( sense )
        {
            // The true sense is mirrored, so the two linked lines move apart.
            dx = -dx;
            dy = -dy;
        }

        node.addOffset( dx, dy );
    }

    /**
     * Re-scans the primary and secondary lists at an offset and keeps only
     * the segments whose value can be read again.
     */
    public final void adjustRows( ImageScanner theScanner )
    {
        // Now we should be ready to adjust the primary list.
        ObjectList primsList = new ObjectList();

        EnumerationIterator possIter = primaryBars.iterator();
        EdgeLine    possSeg  = null;

        while ( possIter.hasMore() )
        {
            possSeg = (EdgeLine) possIter.next();

            if ( adjustPoint( possSeg, true, theScanner ) )
            {
                primsList.add( possSeg );
            }
        }
        // Only segments whose re-scan produced a value stay in the primary list. The list is
        // scanned with sense true.
        primaryBars = primsList;

        // Adjust the secondary list.
        ObjectList secsList = new ObjectList();

        possIter = secondaryBars.iterator();
        possSeg  = null;

        while ( possIter.hasMore() )
        {
            possSeg = (EdgeLine) possIter.next();

            if ( adjustPoint( possSeg, false, theScanner ) )
            {
                secsList.add( possSeg );
            }
        }
        // Secondary segments are scanned with sense false, so they are shifted the opposite way.
        secondaryBars = secsList;
    }

    private boolean adjustPoint( EdgeLine line, boolean sense, ImageScanner theScanner )
    {
        int offset    = line.getWidth();

        // sense false moves the scan line to the opposite side of the segment.
        offset = sense? offset : -offset;

        int value     = 0;
        int direction = line.direction;

        // Segment to move...
        DoublePoint startDouble = line.endpoints.start;
        DoublePoint endDouble   = line.endpoints.end;
        double startX = startDouble.x;
        double startY = startDouble.y;
        double endX   = endDouble.x;
        double endY   = endDouble.y;

        DoublePoint startOff = null;
        DoublePoint endOff   = null;

        // Set up the ends of the scan line and load into the scan loop.
        switch ( direction )
        {
            // Directions 90 and 270 shift along x, and 180 and 360 shift along y.
            case 90:
            {
                startOff = new DoublePoint( startX + offset, startY );
                endOff   = new DoublePoint( endX + offset, endY );
                break;
            }
            case 270:
            {
                startOff = new DoublePoint( startX - offset, startY );
                endOff   = new DoublePoint( endX - offset, endY );
                break;
            }
            case 180:
            {
                startOff = new DoublePoint( startX, startY + offset );
                endOff   = new DoublePoint( endX, endY + offset );
                break;
            }
            case 360:
            {
                startOff = new DoublePoint( startX, startY - offset );
                endOff   = new DoublePoint( endX, endY - offset );
                break;
            }
        }

        // Both shifted ends are projected onto the segment's line before scanning.
        value = scanLine( line.endpoints.projectPoint( startOff ),
                             line.endpoints.projectPoint( endOff ),
                             sense, sense? 0 : 255, 26, line, theScanner );
        if ( value == -1 )
        {
            // Not a good line.
            return false;
        }
        else
        {
            // count now holds the re-read value times 100 plus checksum, which decode splits apart
            // again.
            line.count = value;

            return true;
        }
    }

    /**
     * Scans across the line at each step along it, reading from the first run of the target
     * colour (0 dark, 255 light) a character of the given number of modules: 26 is an RSS Limited
     * data character, 16 and 15 are RSS-14 outer and inner ones (StackedReader). invert reads
     * against the scan direction. Returns the value read most often, or -1.
     */
    static int scanLine( DoublePoint startOff, DoublePoint endOff, boolean invert, int target,
                         int units, EdgeLine line, ImageScanner theScanner )
    {
        int    direction = line.direction;
        int    value     = -1;
        FrequencyCounter valueCounter = new FrequencyCounter();

        // Scratch arrays for the bar width decoding. An RSS-14 character has 8 elements.
        int[] runs  = new int[ ( units == 26 )? 14 : 8 ];
        int[] widths    = new int[ 14 ];
        int[] pairWidths = new int[ 12 ];
        int[] pairModules = new int[ 12 ];

        double startX  = startOff.x;
        double startY  = startOff.y;
        double endX    = endOff.x;
        double endY    = endOff.y;

        if ( direction != 90 && direction != 270 )
        {
            // Walk along x and scan across in y.
            double yInc  = (endY - startY)/( endX - startX );
            double yIntc = startY - startX*yInc;
            // off is the step across the line. Its sign depends on the sense and the direction.
            int    off   = ( invert? -1 : 1 )*( direction == 180? 1 : -1 );
            int    xInc  = ( endX > startX? 1 : -1 );

            // Each integer x on the walk gives one perpendicular scan, whose y is rounded to the
            // nearest pixel.
            for ( int i = (int) startX; i*xInc <= ( (int) endX )*xInc; i += xInc )
            {
                // Must pass an integer to the scan line.
                value = scanSegment( i, 0, (int) ( yIntc + i*yInc + 0.5 ), off,
                                        invert, target, units, theScanner, line, runs, widths,
                                        pairWidths, pairModules );
                if ( value != -1 )
                {
                    // Only scans that decoded are counted, so the result is a vote across all scan
                    // lines.
                    valueCounter.increment( value );
                }
            }
        }
        else
        {
            // Walk along y and scan across in x.
            double xInc  = (endX - startX)/( endY - startY );
            double xIntc = startX - startY*xInc;
            int    off   = ( invert? -1 : 1 )*( direction == 90? 1 : -1 );
            int    yInc  = ( endY > startY? 1 : -1 );

            // Each integer y on the walk gives one perpendicular scan, whose x is rounded to the
            // nearest pixel.
            for ( int i = (int) startY; i*yInc <= ( (int) endY )*yInc; i += yInc )
            {
                // Must pass an integer to the scan line.
                value = scanSegment( (int) ( xIntc + i*xInc + 0.5 ), off, i, 0,
                                        invert, target, units, theScanner, line, runs, widths,
                                        pairWidths, pairModules );
                if ( value != -1 )
                {
                    valueCounter.increment( value );
                }
            }
        }

        // Find the most frequent value.
        try
        {
            // The most frequent decoded value wins the vote.
            value = valueCounter.mostFrequent();
        }
        catch( Exception anException )
        {
            // Any exception while picking the winner counts as no value found.
            value = -1;
        }
        return value;
    }

    private static int scanSegment( int startX, int stepX, int startY, int stepY, boolean invert,
                                    int target, int units, ImageScanner theScanner, EdgeLine line,
                                    int[] runs, int[] widths, int[] pairWidths, int[] pairModules )
    {
        int cutOff  = line.bwBound;
        int offset  = line.getWidth();
        int x       = startX;
        int y       = startY;

        // target is the colour of the first run read: 0 dark, 255 light.
        int moved = 0;
        // Pixels below bwBound count as dark.
        int colour = ( ( theScanner.intensityAt( x, y ) < cutOff )? 0 : 255 );
        int pixel = 0;
        int index  = 0;

        // When the first pixel is not the target colour, the scan steps forward until it reaches
        // that colour, at most offset/8 + 1 steps. Otherwise it backs up to where the run starts,
        // within offset/8 steps.
        if ( colour != target )
        {
            colour = target;

            // Step forward to the target colour within a limited number of steps.
            do
            {
                x = x + stepX;
                y = y + stepY;
                pixel = ( ( theScanner.intensityAt( x, y ) < cutOff )? 0 : 255 );
                if ( pixel == colour )
                {
                    break;
                }
                moved++;
            }
            while ( moved <= offset/8 );
            if ( pixel != colour )
            {
                return -1;
            }
        }
        else
        {
            // Back up to the start of the target run.
            while ( ( ( theScanner.intensityAt( x - stepX, y - stepY ) < cutOff )? 0 :
                255 ) == colour )
            {
                x = x - stepX;
                y = y - stepY;
                moved++;

                // Within constraints...
                if ( moved > offset/8 )
                {
                    return -1;
                }
            }
        }

        // Fall out at ending edge.
        int steps = 0;
        // Runs are stored from the last index downward when inverted, and from index 0 upward
        // otherwise.
        int last = runs.length - 1;
        index = invert? last:0;
        pixel = 0;
        runs[ index ] = 0;     // First width.
        do
        {
            pixel = ( ( theScanner.intensityAt( x, y ) < cutOff )? 0 : 255 );
            if ( pixel != colour )
            {
                index = invert? index - 1 : index + 1;
                if ( ( invert && index < 0 ) || ( !invert && index > last ) )
                {
                    // Reaching the transition after the last run ends the scan.
                    break;
                }
                runs[ index ] = 1;
                colour = pixel;
            }
            else
            {
                runs[ index ]++;
            }
            steps++;
            // A scan longer than twice the width is rejected.
            if ( steps > 2*offset )
            {
                return -1;
            }
            x = x + stepX;
            y = y + stepY;
        }
        while ( true );

        // Now decode the bar widths and decide whether to use the line.
        if ( units != 26 )
        {
            return StackedReader.decodeCharacter( units, invert, runs );
        }
        return decodeWidths( 26, invert, runs, widths, pairWidths, pairModules );
    }

    /**
     * Converts 14 raw run widths into module widths and decodes them. Returns
     * the character value times 100 plus the weighted checksum modulo 89, or
     * -1 if the widths are not valid.
     */
    private static int decodeWidths( int units, boolean sense, int[] runs, int[] widths,
                                     int[] pairWidths, int[] pairModules )
    {
        // The copy keeps the raw widths in runs, because normalizeWidths needs them later.
        for ( int i = 0; i < 14; i++ )
        {
            widths[ i ] = runs[ i ];
        }

        // Now adjust to the size of one module. First sum the segments.
        int charWidth = widths[ 0 ];

        for ( int i = 1; i < 14; i++ )
        {
            charWidth = charWidth + widths[ i ];
        }

        // Round the sums of adjacent pairs to modules.
        // Each pair must be 2 to 9 modules wide, else return -1.
        for ( int i = 0; i < 12; i++ )
        {
            // Each adjacent pair is scaled to a character of units modules and rounded up when the
            // remainder is more than half. Example: with charWidth 52, a pair of 10 gives 260 / 52
            // = 5.
            pairWidths[ i ] = widths[ i ] + widths[ i + 1 ];
            pairModules[ i ] = (pairWidths[i]*units)/charWidth;

            // Test for round off.
            if ( (pairWidths[i]*units)%charWidth > charWidth/2 )
            {
                pairModules[i]++;
            }
            if ( pairModules[i] < 2 || pairModules[i] > 9 )
            {
                return -1;
            }
        }

        // Rebuilds widths as module widths from the rounded pair sums.
        refineWidths( units, pairModules, widths );

        // Both the odd-indexed and the even-indexed widths must sum to odd values.
        int[] oddWidths = new int[ 7 ];
        int[] evenWidths = new int[ 7 ];
        int   oddSum    = 0;
        int   evenSum    = 0;

        // oddWidths takes the even indices and evenWidths the odd ones.
        for ( int i = 0; i < 7; i++ )
        {
            oddWidths[ i ] = widths[ 2*i ];
            evenWidths[ i ] = widths[ 2*i + 1 ];
            oddSum = oddSum + oddWidths[ i ];
            evenSum = evenSum + evenWidths[ i ];
        }

        // If either sum is even, re-round the widths and test again.
        if ( oddSum%2 == 0 || evenSum%2 == 0 )
        {
            // This scales runs by units in place. Only widths 0..11 are rewritten, so 12 and
            // 13 keep the values refineWidths gave them.
            normalizeWidths( units, widths, runs );
            oddSum = 0;
            evenSum = 0;
            for ( int i = 0; i < 7; i++ )
            {
                oddWidths[ i ] = widths[ 2*i ];
                evenWidths[ i ] = widths[ 2*i + 1 ];
                oddSum = oddSum + oddWidths[ i ];
                evenSum = evenSum + evenWidths[ i ];
            }

            // Still invalid.
            if ( oddSum%2 == 0 || evenSum%2 == 0 )
            {
                return -1;
            }
        }

        // Select the group parameters from the sum of the first set of widths.
        int oddLim  = 0;
        int evenLim  = 0;
        int groupSum = 0;
        int oddMult = 0;

        // The odd sum selects the widest allowed element for each set, the multiplier and the
        // offset. Any other odd sum is rejected.
        if ( oddSum == 17 )
        {
            oddLim  = 6;
            evenLim  = 3;
            groupSum = 0;
            oddMult = 28;
        }
        else if ( oddSum == 13 )
        {
            oddLim  = 5;
            evenLim  = 4;
            groupSum = 183064;
            oddMult = 728;
        }
        else if ( oddSum == 9 )
        {
            oddLim  = 3;
            evenLim  = 6;
            groupSum = 820064;
            oddMult = 6454;
        }
        else if ( oddSum == 15 )
        {
            oddLim  = 5;
            evenLim  = 4;
            groupSum = 1000776;
            oddMult = 203;
        }
        else if ( oddSum == 11 )
        {
            oddLim  = 4;
            evenLim  = 5;
            groupSum = 1491021;
            oddMult = 2408;
        }
        else if ( oddSum == 19 )
        {
            oddLim  = 8;
            evenLim  = 1;
            groupSum = 1979845;
            oddMult = 1;
        }
        else if ( oddSum == 7 )
        {
            oddLim  = 1;
            evenLim  = 8;
            groupSum = 1996939;
            oddMult = 16632;
        }
        else
        {
            return -1;
        }

        // Value = odd-set rank * oddMult + even-set rank + groupSum.
        int value = countCombinations( oddWidths, 7, oddLim, 1 )*oddMult +
                     countCombinations( evenWidths, 7, evenLim, 0 ) +
                        groupSum;

        if ( value != -1 )
        {
            int checkSum = 0;
            // The sense picks which row of weightTable is used.
            int row = sense? 0 : 1;

            for ( int i = 0; i < 14; i++ )
            {
                checkSum += weightTable[ row ][ i ]*widths[ i ];
            }
            // Example: value 1234 with checksum 500 gives 500 % 89 = 55, so the result is 123455.
            value = 100*value + ( checkSum%89 );
        }
        return value;
    }

    /**
     * Rebuilds the element widths from the sums of adjacent pairs, starting
     * the first element at one module, then shifts width between the pairs
     * so that the narrowest odd-indexed element is one module wide.
     */
    private static void refineWidths( int units, int[] pairModules, int[] widths )
    {
        // Total modules.
        int total = 0;
        int minVal = 10;
        int extra  = 0;

        // Start the first element at one module.
        widths[ 0 ] = 1;
        total = 1;
        for ( int i = 1; i < 12; i = i + 2 )
        {
            // Each element is its pair sum minus the element before it.
            widths[ i ] = pairModules[ i - 1 ] - widths[ i - 1 ];
            widths[ i + 1 ] = pairModules[ i ] - widths[ i ];
            total = total + widths[ i ] + widths[ i + 1 ];
            if ( widths[ i ] < minVal )
            {
                minVal = widths[ i ];
            }
        }

        // Compute the last width from the total.
        widths[ 13 ] = units - total;
        // minVal tracks only the odd-indexed elements 1..13.
        if ( widths[ 13 ] < minVal )
        {
            minVal = widths[ 13 ];
        }

        // Shift the widths so the narrowest element becomes one module.
        if ( minVal == 1 )
        {
            extra = 0;
        }
        else
        {
            extra = minVal - 1;
        }
        // Adding to each even element and taking the same amount from the next one keeps every
        // adjacent pair sum and the total unchanged. Example: a minVal of 3 moves 2 modules.
        if ( extra != 0 )
        {
            for ( int i = 0; i < 14; i = i + 2 )
            {
                widths[ i     ] = widths[ i     ] + extra;
                widths[ i + 1 ] = widths[ i + 1 ] - extra;
            }
        }
    }

    /**
     * Re-rounds the first 12 element widths directly from the raw run widths,
     * carrying each rounding error into the next element.
     */
    private static void normalizeWidths( int units, int[] widths, int[] runs )
    {
        // total ends up as the raw total of all 14 runs.
        int total = 0;
        int newWidth   = 0;
        int roundOff   = 0;

        for ( int i = 0; i < 14; i++ )
        {
            total = total + runs[ i ];
            runs[ i ] = runs[ i ]*units;
        }
        for ( int i = 0; i < 12; i++ )
        {
            // Each scaled run is divided by the raw total. Example: a total of 52 and a run of 4
            // give 104 / 52 = 2.
            newWidth = runs[ i ]/total;
            roundOff = runs[ i ]%total;
            // No element may round to zero modules. The rounding error is carried into the next
            // element.
            if ( newWidth == 0 || roundOff > total/2 )
            {
                newWidth++;
                roundOff -= total;
            }
            if ( i < 11 )
            {
                runs[ i + 1 ] += roundOff;
            }
            widths[ i ] = newWidth;
        }
    }

    /**
     * Computes the value of a set of element widths as the number of width
     * combinations that precede it, given the widest allowed element. An
     * entryBit of zero excludes combinations without a narrow element.
     */
    static int countCombinations( int[] widths, int count, int maxWidth, int entryBit )
    {
        int narrowMask = 0;
        int numberComb = 0;
        int modules    = 0;

        for ( int i = 0; i < count; i++ )
        {
            modules = modules + widths[ i ];
        }

        for ( int i = 0; i < count - 1; i++ )
        {
            int smallPart = 1;
            int partCount = 0;

            // narrowMask keeps a bit for each earlier element one module wide. The current bit is
            // cleared after the first pass. A zero value therefore means no narrow element has
            // appeared yet and the current element is already past one module.
            narrowMask = narrowMask | ( 1 << i );
            while ( smallPart < widths[ i ] )
            {
                // Counts the ways to share the remaining modules among the remaining elements.
                partCount = binomial( modules - smallPart - 1, count - i - 2 );

                if ( entryBit == 0 && narrowMask == 0 &&
                     modules - smallPart - ( count - i - 1 ) >= count - i - 1 )
                {
                    partCount = partCount -
                        binomial( modules - smallPart - ( count - i ), count - i - 2 );
                }

                // Remove combinations with an element wider than allowed.
                if ( count - i - 1 > 1 )
                {
                    int excess = 0;

                    // Removes arrangements in which a remaining element is wider than maxWidth.
                    for ( int j = modules - smallPart - ( count - i - 2 ); j > maxWidth; j-- )
                    {
                        excess += binomial( modules - smallPart - j - 1, count - i - 3 );
                    }
                    partCount = partCount - excess*( count - 1 - i );
                }
                else if ( modules - smallPart > maxWidth )
                {
                    partCount--;
                }
                numberComb += partCount;
                smallPart++;
                narrowMask &= ~( 1 << i );
            }
            // Consumes the current element's modules before the next one is ranked.
            modules = modules - smallPart;
        }
        return numberComb;
    }

    private static int binomial( int n, int k )
    {
        int q = 1;
        int r = 1;
        int larger, smaller;

        // Uses the smaller of k and n - k as the number of divisions.
        if ( n - k > k )
        {
            smaller = k;
            larger  = n - k;
        }
        else
        {
            smaller = n - k;
            larger  = k;
        }

        // Division is interleaved with multiplication. After r factors the product of r
        // consecutive integers is divisible by r!, so every division is exact. Example:
        // binomial(5, 2) gives 5, then 20 / 2 = 10.
        for ( int i = n; i > larger; i-- )
        {
            q = q*i;
            if ( r <= smaller )
            {
                q = q/r;
                r++;
            }
        }
        for ( ; r <= smaller; r++ )
        {
            q = q/r;
        }

        // Return the number of combinations.
        return q;
    }

    /**
     * Rounds the 14 run widths starting at the given index to module widths
     * and looks the pattern up. Returns its value, or -1 if none matches.
     */
    private static int lookupValue( int[] runwidths, int start, int[] scaledWidths, int[] errors, int[] widths )
    {
        int total = 0;
        int val   = -1;
        boolean outrange = false;

        for ( int i = 0; i < 14; i++ )
        {
            // Runs are scaled by 18 because each pattern spans 18 modules. Example: the digits of
            // 11111111113311 add up to 18.
            scaledWidths[ i ] = 18*runwidths[ start + i ];
            total = total + runwidths[ start + i ];
        }

        // Check data ratios.
        for ( int i = 0; i < 14; i++ )
        {
            int width = runwidths[ start + i ];
            // Every run must lie between 1/24 and 1/4 of the total width.
            if ( width < total/24 || width > total/4 )
            {
                return -1;
            }
        }

        for ( int i = 0; i < 14; i++ )
        {
            widths[ i ] = scaledWidths[ i ];
        }

        // Calculate new values and round.
        for ( int i = 0; i < 14; i++ )
        {
            int newPart  = widths[ i ]/total;
            int roundOff = widths[ i ]%total;

            // Every element gets at least one module, and the rounding error is carried forward.
            if ( newPart == 0 || roundOff > total/2 )
            {
                newPart += 1;
                roundOff -= total;
            }
            if ( newPart >= 5 )
            {
                // Five modules or more is out of range.
                outrange = true;
                break;
            }
            else if ( newPart == 4 )
            {
                // Clamp four modules to three.
                newPart = 3;
                roundOff += total;
            }
            // errors receives only the leftover rounding error, as scratch.
            errors[ i ] = roundOff;
            if ( i < 13 )
            {
                // Carry the round-off into the next element.
                widths[ i + 1 ] += roundOff;
            }
            widths[ i ] = newPart;
        }

        if ( !outrange )
        {
            long key = 0;

            for ( int i = 0; i < 14; i++ )
            {
                // The module widths become decimal digits of the key. Example:
                // 1,1,1,1,1,1,1,1,1,1,3,3,1,1 gives 11111111113311, which is value 0.
                key = key*10L + widths[ i ];
            }

            Object entry = null;

            if ( ( entry = valueTable.get( new Long( key ) ) ) != null )
            {
                val = ( (Integer) entry ).intValue();
            }
        }
        return val;
    }

    /**
     * Appends the EAN-13 check digit. The data is left-padded with zeros to
     * 13 digits; the digits at even positions are multiplied by 3 and all
     * are summed. The check digit is zero if the sum is a multiple of ten,
     * else ten minus the sum's last digit.
     */
    public final String lookupMode( String datastr )
    {
        return appendCheckDigit( datastr );
    }

    /**
     * The check digit appending behind lookupMode, shared with StackedReader.
     */
    static String appendCheckDigit( String datastr )
    {
        StringBuffer result = new StringBuffer();
        // Data longer than 13 characters gets no padding, and only its first 13 characters enter
        // the check.
        int missing = 13 - datastr.length();
        char theChar = '0';

        for ( int i = 0; i < missing; i++ )
        {
            result.append( theChar );
        }

        result.append( datastr );

        int    check = 0;
        int    digit = 0;

        for ( int i = 0; i < 13; i++ )
        {
            // Every character is taken to be a decimal digit. Example: "1" is padded to
            // "0000000000001". Position 12 is even, so the sum is 3 and the check digit is 7.
            digit = result.charAt( i ) - '0'; // Zero is lowest digit.
            if ( i%2 == 0 )
            {
                // Multiply every other digit by 3.
                digit = digit*3;
            }
            check = check + digit;
        }

        // Keep just the one's digit.
        check = check%10;
        if ( check != 0 )
        {
            check = 10 - check;
        }
        result.append( (char) ( '0' + check ) );
        return new String( result );
    }
}
