//------------------------------------------------------------------
//Finds barcode candidates from finder patterns and extracts them.

public final class Code39Reader extends BarcodeReader
{
 /**
  * Image dimensions, used only to size the CandidateFinder built in decodeCandidates.
  */
 private int imageWidth;
 private int imageHeight;
  
 public Code39Reader(int width, int height, Bitmap bmp) {
  super(bmp,0);
  imageWidth = width;
  imageHeight = height;
 }

 /**
  * Symbology 17, which BarCode.getSymbologyName maps to QR through its name table.
  */
 public final int getType() {
  return 17;
 }
 
 public final boolean isReady() {
  return true;
 }
 
 public final boolean isInverted() {
  return true;
 }
 
 public final double getRatio() {
  return 0.0;
 }
 
 public final double getQuietZone() {
  return 0.0;
 }
 
 public final int getWidthAt(int count) {
  return -1;
 }

 public final boolean decode(int column, int runLengths[], EdgeLine startBar, EdgeLine endBar, ObjectList set, ObjectMap map) {
  return false;
 }

 public final String lookupMode(String encoding) {
  return "";
 }

 public final int scan(int x, int y, int count, int[] data, int angle, int threshold, int pass) {
  int offset = 3;
  int remainingWidth;
  int width;
  int smallestWidth = Integer.MAX_VALUE;
  
  // Jump to the first potential character position (skipping quiet, leading bar).
  if (data[0] == 0) offset = 3;
  else offset = 1;
  
  // Total width of the initial block of runs.
  remainingWidth = data[offset];
  // Sum the five runs of the first window; for example, runs 2,2,6,2,2 give a width of 14.
  for (int i = 1; i < 5; i++) {
   remainingWidth = remainingWidth + data[offset+i];
  }
  
  // Slides a five-run window along the runs two at a time, so the window's first run keeps the
  // same parity, and updates remainingWidth incrementally instead of summing again.
  while ((offset+5) <= count) {
    // A window counts as bordered when it sits at either end of the runs, or when a neighbouring
    // run is at least 2/7 of the window width; with width 14, a neighbour of 4 or more qualifies.
    boolean bordered = (offset == 1) || (data[offset-1] >= ((remainingWidth * 2) / 7))
      || ((offset + 5) == (count - 1)) || (data[offset+5] >= ((remainingWidth * 2) / 7));

   if (bordered) {
    int which = this.matchBarPattern(data,offset);
    if (which == 1) {
     this.createRun(x,y,data,offset,5,angle,which,angle == 90,threshold,pass);
     // Tracks the narrowest matched window, which becomes the return value; Integer.MAX_VALUE
     // means no window matched.
     if (remainingWidth < smallestWidth) smallestWidth = remainingWidth;
    }
    // Drops the two runs that leave the window and adds the two that enter it; after offset moves
    // by two, offset+3 and offset+4 are the new last runs.
    width = data[offset] + data[offset+1];
    offset = offset+2;
    remainingWidth = remainingWidth - width;
    width = data[offset+3] + data[offset+4];
    remainingWidth = remainingWidth + width;
   } else {
    width = data[offset] + data[offset+1];
    offset = offset+2;
    remainingWidth = remainingWidth - width;
    width = data[offset+3] + data[offset+4];
    remainingWidth = remainingWidth + width;
   }
  }
  
  return smallestWidth;
 }
 
 /**
  * Returns 1 for five runs in roughly 1:1:3:1:1 proportion, else -1. Only runs[0..4] are filled,
  * and the zero slots never win the widest-run search. For runs 1,1,3,1,1, total is 7, the centre
  * 3 lies in [2,4], and the outer runs are at most 2 and at least 7/14 = 0, so the result is 1.
  */
 static int matchBarPattern(int[] data, int offset)
 {
  int runs[] = new int[9];
  int total = 0;
  int largestBarIndex = 0;
  int minRun;
  
  for (int i = 0; i < 5; i++) {
   runs[i] = data[offset+i];
   total += data[offset+i];
  }
  
  // Find the index of the widest run.
  for (int i = 0; i < 4; i++)
  {
   for (int j = 1; j < 9; j++)
   {
    if (runs[j] > runs[largestBarIndex])
    {
     largestBarIndex = j;
    }
   }
  }
  
  if (largestBarIndex == 2)
  {
   if (runs[2] >= (2 * total) / 7 && runs[2] <= (2 * total) / 7 * 2)
   {
    if (runs[0] <= (2 * total) / 7 && runs[1] <= (2 * total) / 7 && runs[3] <= (2 * total) / 7 && runs[4] <= (2 * total) / 7)
    {
     minRun = total / 14;
     if (runs[0] >= minRun && runs[1] >= minRun && runs[3] >= minRun && runs[4] >= minRun) return 1;
    }
   }
  }
  return -1;
 }
 
 public final void decodeCandidates(
  ImageScanner scanner,
  ImageSource intensity,
  ImageSource source,
  int threshold,
  boolean adaptive,
  ObjectList results,
  Histogram histogram,
  String regex,
  int threads,
  Result result)
 {
CandidateFinder finder = new CandidateFinder(17,imageWidth,imageHeight,source,adaptive,threshold,histogram,threads,result,image);

int limit = finder.candidateLimit;

ObjectList patterns = new ObjectList();

EnumerationIterator rois = finder.iterator();
while (rois.hasMore())
{
 Roi nextRoi = (Roi)rois.next();
 
 DoublePoint c = nextRoi.center();
 boolean used = false;

 // Skips any region whose centre falls inside the polygon of an existing result, so areas already
 // decoded are not searched again.
 EnumerationIterator codes = results.iterator();
 while (codes.hasMore())
 {
  BarCode bc = (BarCode)codes.next();
  if (bc.resultPoints.containsPoint(c))
  {
   used = true;
  }
 }
 if ( (used == false) && (finder.isCandidate((int)c.x,(int)c.y,nextRoi,source)) )
 {
QrFinderPattern pattern = new QrFinderPattern(nextRoi);
  patterns.add(pattern);
 }
}

ObjectList jobs = new ObjectList();
int patternCount = patterns.size();

// Each ordered triple of distinct patterns becomes one job, so n patterns give n(n-1)(n-2) jobs,
// which is 6 for 3 patterns. Above 64 patterns, a pair is kept only when isIsolated accepts it.
if (patternCount >= 3)
{
 for (int i0 = 0; i0 < patternCount; i0++) {
  QrFinderPattern pattern1 = (QrFinderPattern)patterns.get(i0);
  for (int i1 = 0; i1 < patternCount; i1++) {
   if (i0 != i1) {
    QrFinderPattern pattern2 = (QrFinderPattern)patterns.get(i1);
    if ( ( (patternCount <= 64) || pattern1.isIsolated(pattern2,patterns) ) ) {
     for (int i2 = 0; i2 < patternCount; i2++) {
      if ( (i0 != i2) && (i1 != i2) ) {
       QrFinderPattern pattern3 = (QrFinderPattern)patterns.get(i2);
       ResultTask job = new ResultTask(this,scanner,intensity,source,limit,pattern1,pattern2,pattern3,results,image);
       jobs.add(job);
      }
     }
    }
   }
  }
 }
}

// With a nonzero threads and a result given, the jobs are built but never run.
if ( (threads != 0) && (result != null) )
{
 return;
}

// Runs the jobs in order and returns at the first one that produces a non-null result; a job that
// throws is skipped.
EnumerationIterator tasks = jobs.iterator();
while (tasks.hasMore())
{
 Producer scanTask = (Producer)tasks.next();
 try {
  if (scanTask.produce() == null) continue; else return;
 } catch (Exception e) { }
}
 }
 
}
