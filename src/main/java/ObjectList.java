import java.util.Enumeration;
import java.util.Vector;

// Utility class implementing a basic Object List
public class ObjectList
{

  /**
   * The list is backed by a Vector. Methods taking an index throw ArrayIndexOutOfBoundsException
   * when it is out of range.
   */
  private Vector items;

  public ObjectList()
  {
    items = new Vector();
  }

  public ObjectList(int capacity)
  {
    items = new Vector(capacity);
  }

  // Add object to the list
  public final void add(Object o)
  {
    items.addElement(o);
  }

  public final void insert(int index, Object o)
  {
    items.insertElementAt(o, index);
  }

  /**
   * Returns true even when newItems is empty.
   */
  public final boolean addAll(ObjectList newItems)
  {

    for(Enumeration en = newItems.items.elements(); en.hasMoreElements();)
    {
      items.addElement(en.nextElement());
    }

    return true;
  }

  public final void clear()
  {// Clear the list
    // Change the size
    items.setSize(0);
  }

  public final boolean contains(Object o)
  {// Determine if the list contains the given object
    return items.contains(o);
  }

  public final Object get(int index)
  {// Return the object at the given index
    return items.elementAt(index);
  }

  public final int indexOf(Object o)
  {// Return the index of the given object,
    // or -1 if it isn't in the list
    return items.indexOf(o);
  }

  public final boolean isEmpty()
  { // Is the list empty?
    return items.isEmpty();
  }

  public final EnumerationIterator iterator()
  {
    return new EnumerationIterator(items.elements());
  }

  /**
   * This takes an index. A boxed Integer passed as Object goes to remove(Object) and is matched by
   * equals instead.
   */
  public final Object remove(int index)
  {// Remove the given object index
    Object o = items.elementAt(index);
    // Remove
    items.removeElementAt(index);

    // Return removed item
    return o;
  }

  public final boolean remove(Object o)
  {// Remove the given object from the list
    return items.removeElement(o);
  }

  public final void set(int index, Object o)
  {// Set the object at the given index
    items.setElementAt(o, index);
  }

  public final int size()
  {// Return the list's size
    return items.size();
  }
}
