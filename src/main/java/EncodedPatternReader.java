/**
 * Reads symbols of nine runs, each classed as narrow or wide, with one separator run between
 * symbols. scan slides a nine-run window along a row and passes windows that decode as a guard (or
 * any value in noGuard mode) to createRun. decode checks that each symbol of a whole run list has
 * about the average width, reads the first and last as guards and the rest as data, and hands the
 * value list to findOrAddCandidate. Both rely on decodeDigit and the static patternMap. lookupMode
 * turns a value list into text.
 */
public final class EncodedPatternReader extends BarcodeReader {
	// run-width patterns (1 = narrow, 2 = wide), indexed by symbol value
	private static final int[] PATTERNS = {
		111221211, 211211112, 112211112, 212211111, 111221112, 211221111, 112221111, 111211212, 211211211, 112211211,
		211112112, 112112112, 212112111, 111122112, 211122111, 112122111, 111112212, 211112211, 112112211, 111122211,
		211111122, 112111122, 212111121, 111121122, 211121121, 112121121, 111111222, 211111221, 112111221, 111121221,
		221111112, 122111112, 222111111, 121121112, 221121111, 122121111, 121111212, 221111211, 122111211, 121121211,
		121212111, 121211121, 121112121, 111212121
	};
	/**
	 * Maps each nine-digit pattern number to its index in PATTERNS, giving values 0 to 43. It is
	 * filled once by the static initializer and shared by all instances.
	 */
	private static ObjectMap patternMap = null;
	private boolean noGuard;
	private boolean noGuardFFNX;
	private boolean checksumEnabled;
	private int quietZoneMode;
  	
  	static {
  		patternMap = new ObjectMap();
  		for(int i=0;i < PATTERNS.length;++i) {
  			patternMap.put(new Integer(PATTERNS[i]),new Integer(i));
  		}
  	}

  	public EncodedPatternReader(Bitmap image, int threads, boolean checksumEnabled, boolean noGuard, boolean noGuardFFNX, int quietZoneMode, boolean strictEdges) {
    	super(image,threads,strictEdges);
    	this.checksumEnabled = checksumEnabled;
		this.noGuard = noGuard;
		this.noGuardFFNX = noGuardFFNX;
		this.quietZoneMode = quietZoneMode;
  	}

  	public final int getType() {
    	return 3;
  	}

  	public final int getWidthAt(int runCount) {
    	// Valid counts are one less than a multiple of ten, above 10 when noGuard and above 20
    	// otherwise. Each symbol is nine runs plus one separator, and the last has no separator,
    	// so 49 runs give 5 symbols.
    	if(runCount > ((noGuard) ? 10 : 20) && runCount%10 == 9) {
      		return runCount/10+1;
    	}
    	return -1;
  	}

  	public final boolean isReady() {
    	return checksumEnabled;
  	}

  	public final double getRatio() {
    	return 0.0;
  	}

  	public final double getQuietZone() {
    	return 0.0;
  	}

  	/**
  	 * Slides a nine-run window two runs at a time and passes each window that decodes to 39 to
  	 * createRun. In noGuard mode any value up to 38 (noGuardFFNX) or 43 is also passed. Returns the
  	 * smallest window total found, or Integer.MAX_VALUE if none matched.
  	 */
  	public final int scan(int x, int y, int runCount, int[] runWidths, int angle, int threshold, int pass) {
    	// A zero-width first run moves the first window to run 3. Windows always start at odd
    	// indices because i advances by two.
    	int i;
        if(runWidths[0] == 0) {
      		i = 3;
		}
        else i = 1;
    	int windowWidth = runWidths[i];
		for(int k=1;k < 9;k++) {
      		windowWidth += runWidths[i+k];
		}
    	int minWidth = Integer.MAX_VALUE;
    	// windowWidth is the sum of the nine runs, so neighbours are compared with a fraction of
    	// the total; quietZoneMode 3 gives zone 12.
    	int zone = 4*quietZoneMode;
    	int[] pattern = new int[9];
	    // Each window reads runWidths[i-1] and runWidths[i+9], and the slide reads up to two runs
	    // past the last window, so runWidths must hold at least runCount+2 entries. quietZoneMode
	    // must be non-zero because zone is a divisor.
	    while(i+9 <= runCount) {
      		// Windows after a narrow run, or before a run at least half their width, must also
      		// follow a run under half the window. They must also be followed by the final run or
      		// by one wider than window/zone, and they pass false to createRun. Other windows only
      		// need to decode, and pass true.
      		if((i != 1 && runWidths[i-1] <= (windowWidth/zone)) || (runWidths[i+9] >= (windowWidth/2))) {
				int symbolValue;
				if(runWidths[i-1] < (windowWidth/2) && (i+9 == runCount-1 || runWidths[i+9] > (windowWidth/zone))
						&& ((symbolValue = decodeDigit(runWidths,i,true,pattern)) == 39 || (noGuard && symbolValue >= 0 && symbolValue <= ((noGuardFFNX) ? 38 : 43)))) {
					createRun(x,y,runWidths,i,9,angle,symbolValue,false,threshold,pass);
					if(windowWidth < minWidth) {
						minWidth = windowWidth;
			  		}
				}
			}
			else {
				int symbolValue;
				if((symbolValue = decodeDigit(runWidths,i,true,pattern)) == 39 || (noGuard && symbolValue >= 0 && symbolValue <= ((noGuardFFNX) ? 38 : 43))) {
					createRun(x,y,runWidths,i,9,angle,symbolValue,true,threshold,pass);
					if(windowWidth < minWidth) {
						minWidth = windowWidth;
			  		}
				}
			}
			// slide the nine-run window forward by one bar/space pair
      		windowWidth -= runWidths[i]+runWidths[i+1];
      		i += 2;
      		windowWidth += runWidths[i+7]+runWidths[i+8];
		}
		return minWidth;
  	}

  	public final boolean decode(int runCount, int[] runWidths, EdgeLine first, EdgeLine second, ObjectList results, ObjectMap state) {
    	int mode = 0;
    	int averageWidth;
    	int runX = 0;
    	int symbol;
    	int k;
	    int patternCount = getWidthAt(runCount);
	    int i;
	    // averageWidth is the expected width of one symbol plus one separator: 49 runs totalling
	    // 500 give 100.
	    for(averageWidth=0,i=0;i < runCount;averageWidth+=runWidths[i],i++);
	    averageWidth /= patternCount;
	    for(symbol=0;symbol < patternCount;symbol++) {
      		int patternWidth = 0;
      		for(k=0;k < 9;k++) {
       			patternWidth += runWidths[10*symbol+k];
      		}
      		int center;
			// Each width counts nine runs plus half an adjacent separator: the following one, or
			// for the last symbol the preceding one.
			if(symbol < patternCount-1) {
				center = patternWidth+(runWidths[10*symbol+9]/2);
	  		}
      		else {
				center = patternWidth+(runWidths[10*symbol-1]/2);
	  		}
      		// With average 100, a symbol width of 121 rejects the row and 120 passes.
      		if(Math.abs(center-averageWidth) > (averageWidth/5)) {
				return false;
	  		}
		}
      	int[] widths = new int[9];
    	ObjectList chars = new ObjectList();
		// mode 0 reads the first symbol. While more than nine runs remain, middle symbols accept 0
		// to 43 or 65535. The last symbol must end exactly at runCount-9. The first and last
		// symbols must be 39 unless noGuard.
		while(true) {
	 		int charValue;
	 		if(mode == 0) {
	   			// runX skips the nine runs and the separator before the guard test; a failed test
	   			// falls through to return false.
	   			charValue = decodeDigit(runWidths,runX,true,widths);
	   			runX += 10;
	   			mode = 1;
	   			if(charValue == 39 || noGuard) {
					chars.add(new Integer(charValue));
					continue;
				}
	 		}
			else if(runCount-runX > 9) {
	   			// Middle symbols are read without invCheck, so any tie for the widest odd run
	   			// rejects. 65535, an unmatched pattern, is still kept.
	   			charValue = decodeDigit(runWidths,runX,false,widths);
	   			if((charValue >= 0 && charValue <= 43) || charValue == 65535) {
		   			runX += 10;
		   			mode++;
		   			chars.add(new Integer(charValue));
		   			continue;
	   			}
	 		}
	 		else {
	   			charValue = decodeDigit(runWidths,runX,true,widths);
	   			if(charValue == 39 || noGuard) {
		   			chars.add(new Integer(charValue));
		   			// The last symbol must start nine runs before runCount: for 49 runs, symbols
		   			// start at 0, 10, 20, 30 and 40.
		   			if(runX == runCount-9) {
						findOrAddCandidate(chars,-1,-1,first,second);
						return true;
	 				}
      			}
	 		}
	 		return false;
		}
  	}

  	/**
  	 * Skips the first and last values and the checksum at length-2. Values above 39 ('\'') drop by
  	 * one, and the sum modulo 43 must equal the reduced checksum: {39,1,2,3,6,39} sums to 6 and
  	 * matches.
  	 */
  	private static boolean verifyChecksum(String values) {
    	int sum = 0;
    	int c;
    	for(int i=1;i < values.length()-2;i++) {
      		if((c = values.charAt(i)) > '\'') {
				c--;
	  		}
      		sum += c;
		}
	   	if((c = values.charAt(values.length()-2)) > '\'') {
      		c--;
	   	}
	    if(sum % 43 == c) {
      		return true;
		}
    	return false;
  	}

  	/**
  	 * Rewrites widths as 1 (narrow) or 2 (wide) with exactly three 2s. It returns the PATTERNS
  	 * index, -1 for out-of-range or tied widths, or 65535 for an unknown pattern.
  	 */
  	private static int decodeDigit(int[] runWidths, int runX, boolean invCheck, int[] widths) {
    	int totalWidth = 0;
    	int minWidth = Integer.MAX_VALUE;
    	int maxWidth = -Integer.MAX_VALUE;
		for(int i=0;i < 9;i++) {
      		widths[i] = runWidths[runX+i];
      		totalWidth += runWidths[runX+i];
      		if(widths[i] < minWidth) {
				minWidth = widths[i];
	  		}
      		if(widths[i] > maxWidth) {
				maxWidth = widths[i];
	  		}
    	}
    	// A run over four ninths of the total, or under a quarter of the average run, rejects: for
    	// a total of 90, runs over 40 or under 2 fail.
    	if(maxWidth > (4*totalWidth)/9 || minWidth < (totalWidth/9)/4) {
      		return -1;
		}
    	int minBar = Integer.MAX_VALUE;
    	int minBarIdx = -1;
		int ele;
		for(int i=1;i < 9;i += 2) {
      		if(widths[i] < minBar) {
				minBar = widths[i];
				minBarIdx = i;
	  		}
		}
    	// ele reaches 9 only when every odd run except the narrowest is wider than all even runs.
    	// Those three odd runs become wide and all even runs narrow.
    	for(ele=1;ele < 9;ele += 2) {
      		if(ele != minBarIdx) {
				int i;
				for(i=0;i < 9 && widths[i] < widths[ele];i += 2);
				if(i < 9) {
		  			break;
				}
	  		}
		}
    	if(ele == 9) {
			// one wide element among the odd runs
			for(int i=0;i < 9;i += 2) {
	    		widths[i] = 1;
			}
			for(int i=1;i < 9;i += 2) {
	    		if(i == minBarIdx) {
					widths[i] = 1;
				}
				else {
	    			// A second odd run as narrow as the narrowest leaves no clear choice, so the
	    			// window is rejected.
	    			if(widths[i] == minBar) {
						return -1;
					}
	    			widths[i] = 2;
				}
			}
    	}
		else {
	    	int widestOdd = -Integer.MAX_VALUE;
	    	int widestOddIdx = -1;
	    	int widestOddCount = 0;
			for(int i=1;i < 9;i += 2) {
	   			if(widths[i] > widestOdd) {
	       			widestOdd = widths[i];
	       			widestOddIdx = i;
	       			widestOddCount = 1;
	   			}
				else if(widths[i] == widestOdd) {
	       			widestOddCount = 0;
		   		}
			}
	    	// A tie for the widest odd run rejects, except under invCheck when the first tied run
	    	// is at index 1.
	    	if(widestOddCount == 0 && (!invCheck || (invCheck && widestOddIdx != 1))) {
				return -1;
			}
	    	int widestEven = -Integer.MAX_VALUE;
	    	int widestEvenIdx = -1;
			for(int i=0;i < 9;i += 2) {
	   			if(widths[i] > widestEven) {
					widestEven = widths[i];
					widestEvenIdx = i;
	   			}
			}
			// Masking the widest even run lets the next loop find the second widest, which must be
			// unique.
			widths[widestEvenIdx] = -Integer.MAX_VALUE;
			int secondEven = -Integer.MAX_VALUE;
			int secondEvenIdx = -1;
			int secondEvenCount = 0;
			for(int i=0;i < 9;i += 2) {
	   			if(widths[i] > secondEven) {
	       			secondEven = widths[i];
	       			secondEvenIdx = i;
	       			secondEvenCount = 1;
	   			}
				else if(widths[i] == secondEven) {
	       			secondEvenCount = 0;
		  		}
			}
	    	if(secondEvenCount == 0) {
				return -1;
			}
			for(int i=0;i < 9;i++) {
	    		widths[i] = 1;
			}
			widths[widestOddIdx] = 2;
			widths[secondEvenIdx] = 2;
			widths[widestEvenIdx] = 2;
    	}
    	// The digits are read in run order, matching the entries of PATTERNS.
    	int number = 0;
		for(int i=0;i < 9;i++) {
      		number = number*10+widths[i];
		}
    	Object oInt;
    	if((oInt = patternMap.get(new Integer(number))) == null) {
      		return 65535;
		}
    	return ((Integer)oInt).intValue();
  	}

	/**
	 * Verifies the checksum only when it is enabled and noGuard is off. It drops two trailing
	 * symbols with a checksum and one without, but none in noGuard mode.
	 */
	public final String lookupMode(String digits) {
		if(checksumEnabled && !noGuard) {
			if(!verifyChecksum(digits)) {
				return null;
			}
  		}
    	StringBuffer decoded = new StringBuffer();
  		// Characters hold symbol values, so '$' (36) and the later char literals test values 36 to
  		// 43. Value 39 and 65535 append nothing, which drops the leading guard.
  		int endSub = (checksumEnabled ? 2 : 1);
  		if(noGuard) {
  			endSub = 0;
  		}
    	for(int i=0;i < digits.length()-endSub;i++) {
      		char c;
      		if((c = digits.charAt(i)) < 10) {
				decoded.append((char)(48+c));
	  		}
			else if(c < '$') {
	   			decoded.append((char)(65+c-10));
	  		}
			else if(c == '$') {
	   			decoded.append('-');
	  		}
			else if(c == '%') {
				decoded.append('.');
	  		}
			else if(c == '&') {
				decoded.append(' ');
	  		}
			else if(c == '(') {
				decoded.append('$');
	  		}
			else if(c == ')') {
				decoded.append('/');
	  		}
			else if(c == '*') {
				decoded.append('+');
	  		}
			else if(c == '+') {
				decoded.append('%');
	  		}
		}
		return new String(decoded);
	}
}
