/*
 * Stores string values under string keys in a Hashtable, either a new one or one passed in that
 * the caller still shares.
 */
import java.util.Hashtable;

public final class StringMap
{   private Hashtable hashtable;

    public StringMap()
    {   hashtable = new Hashtable();
    }


    public StringMap(Hashtable table)
    {   hashtable = table;
    }
    
    public final String getOrDefault(String key, String byDefault)
    {   String value;
        // A missing key and a stored null both give the fallback.
        if ((value = (String)hashtable.get(key)) == null)  return byDefault;
        else  return value;
    }


    public final String get(String key)
    {   return (String)hashtable.get(key);
    }
    
    public final void put(String key, String value)
    {   hashtable.put(key, value);
    }
    
}
