//------------------------------------------------------------------
//Class representing a barcode candidate.

public final class BarCode {
 // Map of strings -> counts for each time the string has been read.
 private ObjectMap counts;
 private BarCode mergedWith;
 private StructuredAppendInfo structuredAppend;
 private int length;
 
 // Fields populated from edge candidates.
 public EdgeLine startBar;
 public EdgeLine endBar;
 public int readCount;
 private int checksumIndex;
 private int scanAngle;
 
 // Fields of the decoded result.
 public String decodedText;
 public int symbology;
 public Bounds boundingRect;
 public Polygon resultPoints;
 /**
  * The symbology value indexes this array directly, so the order must match the type numbers: 5 is
  * DATAMATRIX, 9 is PATCH, 17 is QR.
  */
 private static final String[] symbologyNames = { "CODABAR", "CODE11", "CODE128", "CODE39", "CODE93", "DATAMATRIX", "EAN13", "EAN8", "I2OF5", "PATCH", "PDF417", "PLUS2", "PLUS5", "TELEPEN", "UPCA", "UPCE", "CODE32", "QR", "RSS14", "RSSLIMITED", "PLANET", "POSTNET", "RM4SCC", "ITF14", "MICROQR", "AUSTRALIAPOST", "INTELLIGENTMAIL", "GS1-128" };
 
 // Constructor for creating from edge candidates.
 public BarCode(String text, int index, int offset, EdgeLine startEdge, EdgeLine endEdge, int type) {
  this.checksumIndex = index;
  this.startBar = startEdge;
  this.endBar = endEdge;
  this.symbology = type;
  this.readCount = 1;
  this.mergedWith = null;
  // The direction of the start edge becomes the scan angle; toString turns 90, 180, 270 and 360
  // into a word.
  this.scanAngle = startEdge.direction;
  this.counts = new ObjectMap();
  // Every later reading must have this same length, because decode reads each one up to this
  // length.
  this.counts.put(text,new Integer(1));
  this.length = text.length();
 }
 
 // Constructor for creating from an already decoded polygon.
 public BarCode(String rawData, int type, Polygon result, int edgeIndex, int index, int quietZonePixels, int[] info) {
  decodedText = rawData;
  boundingRect = result.getBounds();
  symbology = type;
  resultPoints = result;
  checksumIndex = -1;
  scanAngle = -1;
  // Corners are taken modulo 4, so the polygon needs four points. Example: edgeIndex 3 gives start
  // edge 3-0 and end edge 1-2.
  startBar = new EdgeLine(new Segment(result.xs[edgeIndex],result.ys[edgeIndex],result.xs[(edgeIndex+1)%4],result.ys[(edgeIndex+1)%4]),quietZonePixels);        
  endBar = new EdgeLine(new Segment(result.xs[(edgeIndex+2)%4],result.ys[(edgeIndex+2)%4],result.xs[(edgeIndex+3)%4],result.ys[(edgeIndex+3)%4]),quietZonePixels);  
  if (info != null) {
   // info needs at least three entries: position, count, then sequence id.
   structuredAppend = new StructuredAppendInfo(info[0],info[1],info[2]);
  }
 }
 
 // Decodes the collected readings with the given reader.
 public final boolean decode(BarcodeReader barDecoder) {
  FrequencyCounter[] digits;
  boolean success = false;
  
  // Try to reconstruct the actual decoded string by finding
  // the most frequent characters in each position.
  
  // Produce counters for each character in the expected string.
  digits = new FrequencyCounter[length];
  for (int i = 0; i < length; i++) digits[i] = new FrequencyCounter();
  
  // Populate the counters with the data from each encoding.
  EnumerationIterator readingsIterator = this.counts.keys();
  while (readingsIterator.hasMore()) {
   String reading = (String)readingsIterator.next();
   int numOfTimes = ((Integer)counts.get(reading)).intValue();
   for (int i = 0; i < length; i++) {
    char c = reading.charAt(i);
    // 0xFFFF marks an unread position, and it casts no vote.
    if (c == (char)0xFFFF) continue;
    // A reading votes once per time it was seen. A reading seen 3 times adds 3 to its character at
    // every position.
    for (int j = 0; j < numOfTimes; j++) {
     digits[i].increment(c);
    }
   }
  }
  
  // Build up the encoding string with the top character in each counter.
  StringBuffer codeword = new StringBuffer(length);
  boolean valid = true;
  for (int i = 0; i < length; i++) {
   // An exception at any position marks the codeword invalid, so a partial string is never looked
   // up.
   try { codeword.append((char)digits[i].mostFrequent()); } catch (Exception e) { valid = false; };
  }
  
  // If we encoded a character for every position, try and find a decoding.
  if (valid == true) {
   String possibleEncoding = new String(codeword);
   decodedText = barDecoder.lookupMode(possibleEncoding);
   if (decodedText != null) success = true;
  }
  
  // If we haven't yet found an encoding and we're still optimistic, try simplifying
  // all readings down to the set of valid ones, and evaluate the most common.
  if (success == false && barDecoder.isReady()) {
   // First, eliminate the set of unusable data.
   EnumerationIterator encodingsIterator = this.counts.keys();
   ObjectList encodingsToRemove = new ObjectList();
   while (encodingsIterator.hasMore()) {
    String possible = (String)encodingsIterator.next();
    // A reading is kept only when it has no unread marks and the reader can look it up.
    if (possible.indexOf((char)0xFFFF) == -1) {
     if (barDecoder.lookupMode(possible) != null) continue;
    }
    encodingsToRemove.add(possible);
   }
   // Removal is done after the key walk ends, never while iterating the same map.
   EnumerationIterator badDataIterator = encodingsToRemove.iterator();
   while (badDataIterator.hasMore()) this.counts.remove(badDataIterator.next());
   
   if (this.counts.isEmpty() == false) {
    int bestCount = 0;
    encodingsIterator = this.counts.keys();
    while (encodingsIterator.hasMore()) {
     String reading = (String)encodingsIterator.next();
     int howMany = ((Integer)counts.get(reading)).intValue();
     // Only a reading seen more than 10 times can win, and the highest count wins. With counts 12
     // and 15 the 15 wins. On a tie the first one seen stays, because the test is strict.
     if (howMany > 10 && howMany > bestCount) {
      bestCount = howMany;
      decodedText = barDecoder.lookupMode(reading);
      success = true;
     }
    }
   }
  }
  
  this.counts.clear();
  this.counts = null;
  
  // Take over the type of the decoder that was used.
  symbology = barDecoder.getType();
  
  return success;
 }

 // Method for tracking repeated appearances of a candidate.
 public final void recordCharacter(String text) {
  // readCount starts at 1 with one count entry, so it stays equal to the sum of all counts.
  this.readCount++;
  
  Object exists = this.counts.get(text);
  if (exists == null) {
   this.counts.put(text,new Integer(1));
  } else {
   this.counts.put(text,new Integer(((Integer)exists).intValue()+1));
  }
 }
 
 // Checks whether a reading is similar to the readings collected so far.
 public final boolean isSimilarTo(String text) {  
  int matching = 0;
  char c1, c2;
  
  // Bail first for any candidate that even uses a different
  // number of characters than this one.
  if (text.length() != this.length) return false;

  // Compare against each collected reading in order.
  EnumerationIterator readingsIterator = this.counts.keys();
  while (readingsIterator.hasMore()) {
   String reading = (String)readingsIterator.next();
   if (reading.equals(text)) return true;
   
   matching = 0;
   for (int i = 0; i < length; i++) {
    c1 = text.charAt(i);
    if (c1 == (char)0xFFFF) continue;
    c2 = reading.charAt(i);
    if (c2 == (char)0xFFFF) continue;
    if (c1 == c2) matching++;
   }
  
   // If at least half of the characters and their positions match one
   // reading, the encodings are taken to be the same, just with misreads.
   if (matching >= (length / 2)) return true;
  }

  return false;
 }
 
 public final void updateBoundingBox() {
  this.boundingRect = startBar.getLineSegment().union(endBar.getLineSegment());
  int xs[] = { (int)startBar.getStartPoint().x, (int)endBar.getStartPoint().x, (int)endBar.getEndPoint().x, (int)startBar.getEndPoint().x };
  int ys[] = { (int)startBar.getStartPoint().y, (int)endBar.getStartPoint().y, (int)endBar.getEndPoint().y, (int)startBar.getEndPoint().y };
  // Corners go start-start, end-start, end-end, start-end, which walks around the edge pair.
  this.resultPoints = new Polygon(xs,ys,4);
 }
 
 // Simple method for detecting whether two candidate
 // positions could possibly indicate the same encoding.
 public final boolean overlaps(BarCode otherCandidate) {
  Bounds b;
  
  // This compares references, so only the very same edge object counts as shared.
  if (this.startBar == otherCandidate.startBar || this.endBar == otherCandidate.endBar) return true;
  
  // For symbology 9, the other candidate overlaps if it contains this
  // candidate's center.
  if (this.symbology == 9) {
   b = this.boundingRect;
   if (otherCandidate.boundingRect.containsPoint(new Point(b.x + (b.width / 2),b.y + b.height / 2))) return true;
  }
    
  // If two barcodes are like images of each other, even if 90 or 180 degrees rotated, they are probably only
  // variations of the same encoding.
  if (this.startBar.isCloseTo(otherCandidate.startBar) && this.endBar.isCloseTo(otherCandidate.endBar)) return true;
  // The swapped pairing catches the same code found in the opposite direction.
  if (this.startBar.isCloseTo(otherCandidate.endBar) && this.endBar.isCloseTo(otherCandidate.startBar)) return true;
  
  return false;
 }
 
 public final void setStructuredAppend(int index, int total, ObjectList otherEncodingIDs) {
  // The sequence id becomes the hash code of the list.
  structuredAppend = new StructuredAppendInfo(index,total,otherEncodingIDs);
 }

 public final String toString() {
  String checksumString = "";
  String rotationString = "";
  String separationString = "";
  String newlineString = "";
  String structuredAppendString = "";
  
  // -1 means there is no checksum note. Otherwise decodedText must be non-null. Example: with
  // length 10, index 9 prints "last char is checksum".
  if (this.checksumIndex == -1) {
   checksumString = "";
  } else if (this.checksumIndex == decodedText.length() - 1) {
   checksumString = "  (last char is";
  } else if (this.checksumIndex == decodedText.length() - 2) {
   checksumString = "  (last two chars are";
  } else {
   checksumString = "  (char at index " + this.checksumIndex + " is";
  }
  if (checksumString.length() > 0) { checksumString += " checksum)"; };
  
  if (symbology == 5) {
   rotationString = "";
  } else {
   rotationString = "  scanned: ";

   // Any other angle, including the -1 from the polygon constructor, leaves "scanned: " with
   // nothing after it.
   if (scanAngle == 90)
   {
    rotationString += "right";
   }
   else if (scanAngle == 180)
   {
    rotationString += "down";
   }
   else if (scanAngle == 270)
   {
    rotationString += "left";
   }
   else if (scanAngle == 360)
   {
    rotationString += "up";
   }
  }
  
  // Text that holds a line feed is wrapped in newlines so it prints on lines of its own.
  if (decodedText.indexOf((char)10) != -1) newlineString = "\n";
  
  if (structuredAppend != null) {
   structuredAppendString = "\n  Structured Append: position = " + structuredAppend.position + " of " + structuredAppend.count + " with sequence identifier: " + structuredAppend.sequenceId;
  }
  
  // This needs decodedText and boundingRect. The edge constructor leaves them null until decode
  // and updateBoundingBox run.
  return "tasman.bars.BarCode  encoding: " + newlineString + decodedText + newlineString + checksumString + "  symbology: " + getSymbologyName() + "  supplemental: " + isSupplemental() + rotationString + "  separatorIntensity: " + startBar.bwBound + "-" + endBar.bwBound + "\n  boundingRect: " + boundingRect.toString() + "  start edge: (" + getStartEdgePoints()[0].x + "," + getStartEdgePoints()[0].y + ")-(" + getStartEdgePoints()[1].x + "," + getStartEdgePoints()[1].y + ")" + "  end edge: (" + getEndEdgePoints()[0].x + "," + getEndEdgePoints()[0].y + ")-(" + getEndEdgePoints()[1].x + "," + getEndEdgePoints()[1].y + ")" + structuredAppendString;
 }
 
 public final String getSymbologyName() {
  return symbologyNames[symbology];
 }
 
 private Point[] getStartEdgePoints() {
  Segment lineSegment = startBar.endpoints;
  Point[] pointArray = new Point[2];
  pointArray[0] = new Point((int)lineSegment.start.x,(int)lineSegment.start.y);
  pointArray[1] = new Point((int)lineSegment.end.x,(int)lineSegment.end.y);
  return pointArray;
 }
 
 private Point[] getEndEdgePoints() {
  Segment lineSegment = endBar.endpoints;
  Point[] pointArray = new Point[2];
  pointArray[0] = new Point((int)lineSegment.start.x,(int)lineSegment.start.y);
  pointArray[1] = new Point((int)lineSegment.end.x,(int)lineSegment.end.y);
  return pointArray;
 }
 
 private boolean isSupplemental() {
  if (this.mergedWith != null) return true;
  return false;
 }
}
