/*
 * Fixed-size int buffers.
*/
public final class Tables {
	/**
	 * The only constructor is private, so instances can be created only inside this class.
	 */
	private Tables() {}

	/**
	 * Each instance owns its own fixed-length arrays: the number in a name is the array length,
	 * and the trailing letter tells same-sized buffers apart.
	 */
	private int weights4[] = new int[4];
	private int offsets4[] = new int[4];
	private int scores4[] = new int[4];
	private int counts4[] = new int[4];
	private int buffer9a[] = new int[9];
	private int buffer9b[] = new int[9];
	private int buffer9c[] = new int[9];
	private int buffer8a[] = new int[8];
	private int buffer8b[] = new int[8];
	private int buffer17a[] = new int[17];
	private int buffer17b[] = new int[17];
	private int buffer17c[] = new int[17];


	/**
	 * Each accessor returns the instance's own array, not a copy, so anything a caller writes
	 * stays visible to later callers of the same accessor. The lengths never change.
	 */
	public static int[] getBuffer17a(Tables inst) { return inst.buffer17a; }
	public static int[] getBuffer17c(Tables inst) { return inst.buffer17c; }
	public static int[] getBuffer17b(Tables inst) { return inst.buffer17b; }
	public static int[] getWeights4(Tables inst) { return inst.weights4; }
	public static int[] getOffsets4(Tables inst) { return inst.offsets4; }
	public static int[] getScores4(Tables inst) { return inst.scores4; }
	public static int[] getCounts4(Tables inst) { return inst.counts4; }
	public static int[] getBuffer8b(Tables inst) { return inst.buffer8b; }
	public static int[] getBuffer8a(Tables inst) { return inst.buffer8a; }
	public static int[] getBuffer9a(Tables inst) { return inst.buffer9a; }
	public static int[] getBuffer9b(Tables inst) { return inst.buffer9b; }
	public static int[] getBuffer9c(Tables inst) { return inst.buffer9c; }

}
