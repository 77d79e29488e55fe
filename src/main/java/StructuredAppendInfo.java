//------------------------------------------------------------------
// Class for storing structured append information.

public final class StructuredAppendInfo {
 public int sequenceId;
 public int position;
 public int count;
 private ObjectList idList;
 
 /**
  * A single link id serves both as the sequence identifier and as the only entry in the list.
  */
 public StructuredAppendInfo(int index, int total, int idLink) {
  this.sequenceId = idLink;
  this.position = index;
  this.count = total;
  this.idList = new ObjectList();
  this.idList.add(new Integer(idLink));
 }
 
 /**
  * The sequence identifier comes from the list's hashCode, and the given list itself is kept
  * rather than a copy.
  */
 public StructuredAppendInfo(int index, int total, ObjectList idLinks) {
  this.sequenceId = idLinks.hashCode();
  this.position = index;
  this.count = total;
  this.idList = idLinks;
 }
}
