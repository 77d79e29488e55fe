/*
 * Wraps a Hashtable so keys and values are plain Objects, and keys() exposes the table's key
 * enumeration through EnumerationIterator; Hashtable throws NullPointerException on a null key or
 * value.
 */
import java.util.Hashtable;

public final class ObjectMap
{	private Hashtable table;
	
    public ObjectMap()
    {	table = new Hashtable();
    }


	public final void clear()
	{	table.clear();
	}


	public final boolean containsKey(Object key)
	{	return table.containsKey(key);
	}


	public final Object get(Object key)
	{	return table.get(key);
	}
	
	
	public final boolean isEmpty()
	{	return table.isEmpty();
	}

 
	public final EnumerationIterator keys()
	{	return new EnumerationIterator(table.keys());	
	}


	/**
	 * Returns the value previously stored under the key, or null if there was none.
	 */
	public final Object put(Object key, Object value)
	{	return table.put(key, value);
	}


	public final Object remove(Object key)
	{	return table.remove(key);
	}


	public final int size()
	{	return table.size();
	}

}
