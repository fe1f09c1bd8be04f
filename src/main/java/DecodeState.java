/**
 * Holds the counters, buffers and status of a decoding pass in public fields, with no behaviour of
 * its own; the constructor sizes stack and history at 10 and widths at 12, and starts lastIndex
 * and shiftCount at -1 rather than 0, with finished false.
 */
final class DecodeState {

	public String errorMessage;
	public boolean finished;
	public long totalLength;
	public int[] stack;
	public int mode;
	public int extraBits;
	public String label;
	public int yieldCount;
	public int version;
	public int position;
	public int[] history;
	public int shiftCount;
	public int[] widths;
	public int dataLength;
	public int scale;
	public int state;
	public int phase;
	public int fillCount;
	public int unitSize;
	public int attempts;
	public int tokenCount;
	public int outputCount;
	public int zeroCount;
	public int bitBuffer;
	public int blockCount;
	public int index;
	public int flagCount;
	public int lastIndex;
	public int cursor;
	public int flags;
	public int entryCount;
	public int offset;
	public int depth;
	public int remaining;
	public int quota;
	
	DecodeState() {
		stack = new int[10];
		history = new int[10];
		widths = new int[12];
		finished = false;
		lastIndex = -1;
		shiftCount = -1;
	}
}
