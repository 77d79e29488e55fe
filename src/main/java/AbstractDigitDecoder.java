/**
 * Turns a group of bar and space run widths into a symbol value. Each run is quantized into whole
 * modules, and the digits are looked up as a decimal key in the table given at construction.
 * decodeWithErrorCorrection tries up to four quantizations in order: error carried left to right,
 * the same with the worst-rounded run flipped, then both again carried right to left. It returns
 * the first table value within [minValue, maxValue], otherwise -1. The three scratch arrays are
 * overwritten.
 */
public abstract class AbstractDigitDecoder extends BarcodeReader {
  private ObjectMap lookupTable;

  public AbstractDigitDecoder(ObjectMap lookupTable, Bitmap image, int threads) {
    super(image,threads);
    this.lookupTable = lookupTable;
  }

  /**
   * The runs from start to start+count-1 must have a non-zero sum, count must be at least 1, and
   * each scratch array needs count entries.
   */
  public final int decodeWithErrorCorrection(int[] runWidths, int start, int count, int multiplier, int minValue, int maxValue, int[] scaledWidths, int[] widths, int[] errors) {
    int totalWidth = 0;
    for(int i=0;i < count;i++) {
      scaledWidths[i] = multiplier*runWidths[start+i];
      totalWidth += runWidths[start+i];
    }
    for(int j=0;j < count;j++) {
      widths[j] = scaledWidths[j];
    }
    for(int j=0;j < count;j++) {
      // Scaling by multiplier and dividing by the unscaled total measures each run in units of
      // total/multiplier, so the quotients sum to about multiplier. A run rounds up when its
      // remainder exceeds half the total or its quotient is zero, and the signed remainder moves
      // to the next run.
      int qVal = widths[j]/totalWidth;
      int rVal = widths[j]%totalWidth;
      if(qVal == 0 || rVal > totalWidth/2) {
	qVal++;
	rVal -= totalWidth;
      }
      errors[j] = rVal;
      if(j < count-1) {
	widths[j+1] += errors[j];
      }
      widths[j] = qVal;
    }
    int lookup = 0;
    int lookupMult = 1;
    Object entry = null;
    int value;
    for(int i=0;i < count;i++) {
      // widths[0] becomes the most significant digit: runs {3,5,2,4} with multiplier 7 give total
      // 14, scaled {21,35,14,28}, modules {1,3,1,2} and key 1312.
      lookup += (widths[count-i-1]*lookupMult);
      lookupMult *= 10;
    }
    if((entry = lookupTable.get(new Integer(lookup))) != null) {
      value = ((Integer)entry).intValue();
    }
    else {
      value = -1;
    }
    if(value >= minValue && value <= maxValue) {
      return value;
    }
    int maxErrIdx = 0;
    int maxErr = Math.abs(errors[0]);
    // The search starts at index 1 and stops before the last run, so the flipped run is one of the
    // first count-1, and index 0 wins ties.
    for(int k=1;k < count-1;k++) {
      if(Math.abs(errors[k]) > maxErr) {
	maxErr = Math.abs(errors[k]);
	maxErrIdx = k;
      }
    }
    for(int k=0;k < count;k++) {
      widths[k] = scaledWidths[k];
    }
    for(int k=0;k < count;k++) {
      int qVal = widths[k]/totalWidth;
      int rVal = widths[k]%totalWidth;
      if(qVal == 0) {
	qVal++;
	rVal -= totalWidth;
      }
      else if(k == maxErrIdx) {
	// The chosen run rounds the other way from the first pass: up when its remainder is at most
	// half the total, down otherwise. A zero quotient still rounds up.
	if(rVal <= totalWidth/2) {
	  qVal++;
	  rVal -= totalWidth;
	}
      }
      else {
	if(rVal > totalWidth/2) {
	  qVal++;
	  rVal -= totalWidth;
	}
      }
      if(k < count-1) {
	widths[k+1] += rVal;
      }
      widths[k] = qVal;
    }
    lookup = 0;
    lookupMult = 1;
    for(int i=0;i < count;i++) {
      lookup += (widths[count-i-1]*lookupMult);
      lookupMult *= 10;
    }
    if((entry = lookupTable.get(new Integer(lookup))) != null) {
      value = ((Integer)entry).intValue();
    }
    else {
      value = -1;
    }
    if(value >= minValue && value <= maxValue) {
      return value;
    }
    for(int k=0;k < count;k++) {
      widths[k] = scaledWidths[k];
    }
    for(int k=count-1;k >= 0;k--) {
      int qVal = widths[k]/totalWidth;
      int rVal = widths[k]%totalWidth;
      if(qVal == 0 || rVal > totalWidth/2) {
	qVal++;
	rVal -= totalWidth;
      }
      errors[k] = rVal;
      if(k > 0) {
	widths[k-1] += errors[k];
      }
      widths[k] = qVal;
    }
    lookup = 0;
    lookupMult = 1;
    for(int i=0;i < count;i++) {
      lookup += (widths[count-i-1]*lookupMult);
      lookupMult *= 10;
    }
    if((entry = lookupTable.get(new Integer(lookup))) != null) {
      value = ((Integer)entry).intValue();
    }
    else {
      value = -1;
    }
    if(value >= minValue && value <= maxValue) {
      return value;
    }
    maxErrIdx = count-1;
    maxErr = Math.abs(errors[count-1]);
    // Here the search covers count-1 down to 1, and the last run wins ties.
    for(int k=count-1;k > 0;k--) {
      if(Math.abs(errors[k]) > maxErr) {
	maxErr = Math.abs(errors[k]);
	maxErrIdx = k;
      }
    }
    for(int k=0;k < count;k++) {
      widths[k] = scaledWidths[k];
    }
    for(int k=count-1;k >= 0;k--) {
      int qVal = widths[k]/totalWidth;
      int rVal = widths[k]%totalWidth;
      if(qVal == 0) {
	qVal++;
	rVal -= totalWidth;
      }
      else if(k == maxErrIdx) {
	if(rVal <= totalWidth/2) {
	  qVal++;
	  rVal -= totalWidth;
	}
      }
      else {
	if(rVal > totalWidth/2) {
	  qVal++;
	  rVal -= totalWidth;
	}
      }
      if(k > 0) {
	widths[k-1] += rVal;
      }
      widths[k] = qVal;
    }
    lookup = 0;
    lookupMult = 1;
    for(int i=0;i < count;i++) {
      lookup += (widths[count-i-1]*lookupMult);
      lookupMult *= 10;
    }
    if((entry = lookupTable.get(new Integer(lookup))) != null) {
      value = ((Integer)entry).intValue();
    }
    else {
      value = -1;
    }
    if(value >= minValue && value <= maxValue) {
      return value;
    }
    return -1;
  }
}
