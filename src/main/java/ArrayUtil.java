/**
 * Overwrites every slot of the array with the same object reference.
 */
public final class ArrayUtil {
	public static void fill (Object[] objs, Object obj) {
		final int count = objs.length;
		for (int i = 0; i < count; i++) {
			objs[i] = obj;
		}
	}
}
