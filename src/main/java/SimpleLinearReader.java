/**
 * Reads Code 128: every symbol is six runs (three bars, three spaces) of eleven modules, the stop
 * adds a seventh run, a two-module bar. Symbols are looked up by their four edge-to-edge widths.
 */
public final class SimpleLinearReader extends BarcodeReader {
	// run-width patterns in modules, bar first, indexed by symbol value; 103 to 105 are START A, B
	// and C, 106 is the stop without its final bar
	private static final int[] PATTERNS = {
		212222, 222122, 222221, 121223, 121322, 131222, 122213, 122312, 132212, 221213,
		221312, 231212, 112232, 122132, 122231, 113222, 123122, 123221, 223211, 221132,
		221231, 213212, 223112, 312131, 311222, 321122, 321221, 312212, 322112, 322211,
		212123, 212321, 232121, 111323, 131123, 131321, 112313, 132113, 132311, 211313,
		231113, 231311, 112133, 112331, 132131, 113123, 113321, 133121, 313121, 211331,
		231131, 213113, 213311, 213131, 311123, 311321, 331121, 312113, 312311, 332111,
		314111, 221411, 431111, 111224, 111422, 121124, 121421, 141122, 141221, 112214,
		112412, 122114, 122411, 142112, 142211, 241211, 221114, 413111, 241112, 134111,
		111242, 121142, 121241, 114212, 124112, 124211, 411212, 421112, 421211, 212141,
		214121, 412121, 111143, 111341, 131141, 114113, 114311, 411113, 411311, 113141,
		114131, 311141, 411131, 211412, 211214, 211232, 233111
	};
	/**
	 * From the four edge-to-edge widths (bar+space, space+bar, bar+space, space+bar, each 2 to 7
	 * modules) packed as four digits to the symbol value, built once by the static block. No two
	 * patterns share these widths.
	 */
	private static ObjectMap patternMap = null;
	private boolean noChecksum;
	private int quietZoneMode;

	static {
		patternMap = new ObjectMap();
		for(int i=0;i < PATTERNS.length;++i) {
			int key = 0;
			for(int p=100000;p >= 100;p /= 10) {
				key = key*10+(PATTERNS[i]/p)%10+(PATTERNS[i]/(p/10))%10;
			}
			patternMap.put(new Integer(key),new Integer(i));
		}
	}

	public SimpleLinearReader(Bitmap image, int threads, boolean noChecksum, int quietZoneMode, boolean strictEdges) {
		super(image,threads,strictEdges);
		this.noChecksum = noChecksum;
		this.quietZoneMode = quietZoneMode;
	}

	public final int getType() {
		return 2;
	}

	/**
	 * Valid counts are six runs for the start, each data symbol and the check symbol, plus seven
	 * for the stop, with at least one data symbol: 25, 31, 37 ... Returns the number of symbols
	 * including the stop, so 31 runs give 5.
	 */
	public final int getWidthAt(int runCount) {
		if(runCount >= 25 && (runCount-7)%6 == 0) {
			return (runCount-7)/6+1;
		}
		return -1;
	}

	/**
	 * The check symbol lets BarCode.decode sort out readings, unless it is not checked.
	 */
	public final boolean isReady() {
		return !noChecksum;
	}

	public final double getRatio() {
		return 0.0;
	}

	public final double getQuietZone() {
		return 0.0;
	}

	/**
	 * Slides a window over the bars two runs at a time. A six-run window that decodes to a start
	 * symbol after a quiet zone is passed to createRun as a left run, a seven-run window holding
	 * the stop before a quiet zone as a right run. Returns the smallest matching window total, or
	 * Integer.MAX_VALUE if none matched.
	 */
	public final int scan(int x, int y, int runCount, int[] runs, int angle, int threshold, int pass) {
		// Bars sit at odd indexes; a line starting on a bar skips that cut bar.
		int i = (runs[0] == 0) ? 3 : 1;
		// As in Code 39, a quiet zone must be wider than the window total over zone: a quarter by
		// default, an eighth when small, and so on.
		int zone = 4*quietZoneMode;
		int minWidth = Integer.MAX_VALUE;
		for(;i+6 <= runCount;i += 2) {
			int width = symbolWidth(runs,i);
			// start: the run before is the line's first or a quiet zone, the bar after is narrow
			if((i == 1 || runs[i-1] > width/zone) && runs[i+6] < width/2) {
				int symbolValue = decodeSymbol(runs,i);
				if(symbolValue >= 103 && symbolValue <= 105) {
					createRun(x,y,runs,i,6,angle,symbolValue,true,threshold,pass);
					if(width < minWidth) {
						minWidth = width;
					}
				}
			}
			// stop: the space before is narrow, the run after is the line's last or a quiet zone
			if(i+7 <= runCount) {
				int stopWidth = width+runs[i+6];
				if(runs[i-1] < stopWidth/2 && (i+7 == runCount-1 || runs[i+7] > stopWidth/zone) && isStop(runs,i)) {
					createRun(x,y,runs,i,7,angle,106,false,threshold,pass);
					if(stopWidth < minWidth) {
						minWidth = stopWidth;
					}
				}
			}
		}
		return minWidth;
	}

	/**
	 * runs hold a traced line from the first bar of the start to the last bar of the stop. Every
	 * six-run symbol must be within a fifth of eleven modules, the first a start symbol, the
	 * others data, the last seven runs the stop. The start, data and check values go to
	 * findOrAddCandidate.
	 */
	public final boolean decode(int runCount, int[] runs, EdgeLine first, EdgeLine second, ObjectList results, ObjectMap state) {
		int symbols = getWidthAt(runCount)-1;
		int total = 0;
		for(int i=0;i < runCount;i++) {
			total += runs[i];
		}
		// width of an eleven-module symbol; the stop has thirteen
		int average = (11*total)/(11*symbols+13);
		ObjectList values = new ObjectList();
		StringBuffer text = new StringBuffer();
		for(int s=0;s < symbols;s++) {
			int width = symbolWidth(runs,6*s);
			if(Math.abs(width-average) > average/5) {
				return false;
			}
			int symbolValue = decodeSymbol(runs,6*s);
			if((s == 0) ? (symbolValue < 103 || symbolValue > 105) : (symbolValue < 0 || symbolValue > 102)) {
				return false;
			}
			values.add(new Integer(symbolValue));
			text.append((char)symbolValue);
		}
		if(!isStop(runs,runCount-7) || (!noChecksum && !verifyChecksum(new String(text)))) {
			return false;
		}
		findOrAddCandidate(values,-1,-1,first,second);
		return true;
	}

	/**
	 * The start value plus each data value times its position, modulo 103, must equal the last
	 * value: START B, 'A' (33), 'B' (34) sums 104+33+68 = 205, check 102.
	 */
	private static boolean verifyChecksum(String values) {
		int sum = values.charAt(0);
		for(int i=1;i < values.length()-1;i++) {
			sum += i*values.charAt(i);
		}
		return sum%103 == values.charAt(values.length()-1);
	}

	private static int symbolWidth(int[] runs, int index) {
		int width = 0;
		for(int k=0;k < 6;k++) {
			width += runs[index+k];
		}
		return width;
	}

	/**
	 * True when six runs from index are the stop symbol and the seventh is a two-module bar.
	 */
	private static boolean isStop(int[] runs, int index) {
		int width = symbolWidth(runs,index);
		return decodeSymbol(runs,index) == 106 && (22*runs[index+6]+width)/(2*width) == 2;
	}

	/**
	 * Returns the value of the six runs from index, or -1 when their edge-to-edge widths, rounded
	 * to modules of an eleventh of the total, are not in the table.
	 */
	private static int decodeSymbol(int[] runs, int index) {
		int width = symbolWidth(runs,index);
		int key = 0;
		for(int k=0;k < 4;k++) {
			// rounded: 11*pair/width
			int modules = (22*(runs[index+k]+runs[index+k+1])+width)/(2*width);
			if(modules < 2 || modules > 7) {
				return -1;
			}
			key = key*10+modules;
		}
		Object oInt;
		if((oInt = patternMap.get(new Integer(key))) == null) {
			return -1;
		}
		return ((Integer)oInt).intValue();
	}

	/**
	 * Checks the check symbol unless noChecksum, then reads the values between start and check
	 * through code sets A, B and C. CODE A/B/C switch sets, SHIFT reads the next value in the
	 * other of A and B. FNC1 in the first or second data position (GS1 and AIM application
	 * indicators) gives nothing, elsewhere ASCII 29. FNC2, FNC3 and FNC4 give nothing.
	 */
	public final String lookupMode(String values) {
		if(!noChecksum && !verifyChecksum(values)) {
			return null;
		}
		StringBuffer decoded = new StringBuffer();
		// 0 A, 1 B, 2 C
		int set = values.charAt(0)-103;
		boolean shift = false;
		for(int i=1;i < values.length()-1;i++) {
			int c = values.charAt(i);
			int current = (shift) ? 1-set : set;
			shift = false;
			if(c == 102) {
				if(i > 2) {
					decoded.append((char)29);
				}
			}
			else if(current == 2) {
				if(c < 100) {
					decoded.append((char)('0'+c/10));
					decoded.append((char)('0'+c%10));
				}
				else {
					set = (c == 100) ? 1 : 0;
				}
			}
			else if(c < 96) {
				// A: 0-63 are space to '_', 64-95 the controls; B: 0-95 are space to DEL
				decoded.append((char)((current == 0 && c >= 64) ? c-64 : c+32));
			}
			else if(c == 98) {
				shift = true;
			}
			else if(c == 99) {
				set = 2;
			}
			else if(c == 100 && current == 0) {
				set = 1;
			}
			else if(c == 101 && current == 1) {
				set = 0;
			}
		}
		return new String(decoded);
	}
}
