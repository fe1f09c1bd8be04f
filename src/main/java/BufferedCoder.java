/*
 * Frames outgoing packets into one byte buffer and splits incoming bytes into length-prefixed
 * packets, with byte input, availability and output left to methods that do nothing here.
 * newPacket puts the opcode after two header bytes reserved at length, the put and write methods
 * append at writePos, finishPacket fills the header and moves length past the packet, and
 * flushIfNeeded passes buffer[0, length) to writeChunk. readPacket keeps a partly read packet's
 * size in pendingLength across calls. Failures set hasError and errorText, and the next
 * flushIfNeeded throws them.
 */
import strings.StringTable;

import java.io.IOException;

public class BufferedCoder {
    /**
     * Body length of an incoming packet whose header is read but whose body has not fully arrived;
     * 0 means the next call reads a new header.
     */
    protected int pendingLength;
    public int readCount;
    public int maxCalls;
    /**
     * End of the finished packets in buffer, which is also where the next packet's two header
     * bytes go.
     */
    public int length;
    private int writePos;
    private int blockType;
    public byte[] buffer;
    private static int[] bitMasks;
    final int EQUALS = 61;

    final int SEMICOLON = 59;
    final int STAR = 42;
    final int PLUS = 43;
    final int COMMA = 44;
    final int MINUS = 45;
    final int DOT = 46;
    final int SLASH = 47;
    final int BACKSLASH = 92;
    final int SPACE = 32;
    final int PIPE = 124;
    final int QUOTE = 34;
    public KeyStream decodeKeys;
    public KeyStream encodeKeys;
    static char[] charTable;
    public static int[] packetCounts;
    protected boolean hasError;
    protected int flushCounter;
    protected String errorText;
    public static int[] packetBytes;
    protected int bufferSize;

    /**
     * Creates both key streams from the given seed.
     */
    public final void initCipher(int[] seed) {
	decodeKeys = new KeyStream(seed);
	encodeKeys = new KeyStream(seed);
    }
    public void onReset() {
    }

    public final int readPacket(byte packet[]) {
		try {
			readCount++;
			// readCount counts calls since the last complete packet; passing a positive maxCalls
			// flags an error and doubles the limit, so 100 becomes 200.
			if (maxCalls > 0 && readCount > maxCalls) {
	
			    hasError = true;
			    errorText = StringTable.get(10188);
			    maxCalls += maxCalls;
			    return 0;
			}
			if (pendingLength == 0 && this.available() >= 2) {
					pendingLength = readByte();
					// Lengths from 160 take two bytes, the first minus 160 being the high byte:
					// 161 then 244 gives 500.
					if(pendingLength >= 160)
						pendingLength = (pendingLength - 160) * 256 + readByte();
			}
			if (pendingLength > packet.length) {
				int pl = pendingLength;
				pendingLength = 0;
				throw new IOException("Packet length " + pl + " exceeds buffer size " + packet.length);
			}
			if (pendingLength > 0 && this.available() >= pendingLength) {
				// Short packets were sent with their last byte moved into the second header slot,
				// so that byte arrives first and is put back at the end before the rest is read
				// from index 0.
				if(pendingLength >= 160) {
					fetchChunk(pendingLength, packet);
				} else {
				    packet[pendingLength - 1] = (byte) readByte();
				    if (pendingLength > 1) {
						fetchChunk(pendingLength - 1, packet);
				    }
				}
				
				int pl = pendingLength;
				pendingLength = 0;
				readCount = 0;
				return pl;
				
			}
			
		} catch (java.io.IOException _ex) {
		    hasError = true;
		    errorText = _ex.getMessage();
		}
		return 0;
    }

    public void readChunk(int length, int offset, byte data[]) throws IOException {
    }

    public int readByte() throws IOException {
		return 0;
    }

    public final void fetchChunk(int length, byte data[]) throws IOException {
		readChunk(length, 0, data);
    }

    public final void finishPacket() {
		if (encodeKeys != null) {
			// Adds the next key to the opcode byte, wrapping mod 256; decodeOpcode subtracts it on
			// the receiving side.
			buffer[length + 2] = (byte)((buffer[length + 2] & 0xff) + encodeKeys.next());
		}
		if(blockType != 8)
			writePos++;
		int size = writePos - length - 2;
		if(size >= 160) {
			buffer[length] = (byte)(160 + (size / 256));
			buffer[length + 1] = (byte) (size & 0xFF);
		} else {
			// Size counts the bytes after the two header slots. A short packet needs one length
			// byte, so its final byte moves into the second slot and the frame shrinks by one:
			// opcode plus a short gives size 3 and a 4-byte frame.
			buffer[length] = (byte)size;
			writePos--;
			buffer[length + 1] = buffer[writePos];
		}
		if (bufferSize <= 10000) {
			// Statistics are indexed by the opcode byte after the key offset is applied, and add
			// the full framed size.
			int opcode = (buffer[length + 2] & 0xff);
			packetCounts[opcode]++;
			packetBytes[opcode] += writePos - length;
		}
		length = writePos;
    }

    public final void writeString(String input) {
		// This String.getBytes form keeps only the low eight bits of each char.
		input.getBytes(0, input.length(), buffer, writePos);
		writePos += input.length();
    }

    public final int readUnsignedByte() throws IOException {
		return readByte();
    }

    public final void flushPacket() throws IOException {
    	this.finishPacket();
    	this.flushIfNeeded(0);
    }

    /**
     * Prepare for filling buffer with data.
     */
    public final void newPacket(int opcode) {
		// Flushes before starting a packet once finished data passes four fifths of bufferSize,
		// 4000 with the default; a failure here is recorded and thrown by the next flushIfNeeded.
		if (length > bufferSize * 4 / 5) {
		    try {
		    	this.flushIfNeeded(0);
		    } catch (java.io.IOException _ex) {
			hasError = true;
			errorText = _ex.getMessage();
		    }
		}
		if (buffer == null)
		    buffer = new byte[bufferSize];
		buffer[length+2] = (byte) opcode;
		buffer[length+3] = 0;
		writePos = length + 3;
		blockType = 8;
    }

	/**
	 * Write a sequence of bytes to the buffer.
	 */
	public final void putBytes(byte buf[], int ofs, int len) {
	    for (int i = 0; i < len; i++)
			buffer[writePos++] = buf[ofs + i];
	}

	
    public final long readLong() throws IOException {
		return ((long) this.readShort()<<48) + ((long) this.readShort()<<32)+((long) this.readShort()<<16)+this.readShort();
    }
	
    public final void putLong(long l) {
		writeInt((int) (l >> 32));
		writeInt((int) (l & -0x1L));
    }

    /**
     * Returns the amount of readable data.
     */
    public int available() throws IOException {
    	return 0;
    }

    public final void flushIfNeeded(int interval) throws IOException {
		// A recorded error discards all buffered packets before it is rethrown.
		if (hasError) {
		    length = 0;
		    writePos = 3;
		    hasError = false;
		    throw new IOException(errorText);
		}
		flushCounter++;
		// Returns until flushCounter reaches interval, so 0 or 1 flushes on every call; the
		// counter resets only when data is written.
		if (flushCounter < interval)
		    return;
		if (length > 0) {
		    flushCounter = 0;
		    writeChunk(buffer, 0, length);
		}
		length = 0;
		writePos = 3;
    }

    /**
     * Check if any packet data is waiting in the buffer.
     */
    public final boolean hasPendingWrites() {
		if (length <= 0)
		    return false;
		return true;
    }

    public final void writeInt(int i) {
		buffer[writePos++] = (byte) (i >> 24);
		buffer[writePos++] = (byte) (i >> 16);
		buffer[writePos++] = (byte) (i >> 8);
		buffer[writePos++] = (byte) i;
    }

    public final void putByte(int i) {
		buffer[writePos++] = (byte) i;
    }

    public final int decodeOpcode(int opcode) {
		// Subtraction binds before the mask, giving (opcode - key) mod 256.
		return opcode - decodeKeys.next() & 0xff;
    }

    /**
     * Write a sequence of bytes to the end of the stream.
     */
    public void writeChunk(byte data[], int offset, int length) {
    }

    public final void putShort(int i) {
		buffer[writePos++] = (byte) (i >> 8);
		buffer[writePos++] = (byte) i;
    }

    public final int readShort() throws IOException {
		return readUnsignedByte() * 256 + readUnsignedByte();
    }

    public BufferedCoder() {
		writePos = 3;
		blockType = 8;
		hasError = false;
		errorText = "";
		bufferSize = 5000;
    }

	static {
		int[] masks = new int[33];
		masks[1] = 1;
		masks[2] = 3;
		masks[3] = 7;
		masks[4] = 15;
		masks[5] = 31;
		masks[6] = 63;
		masks[7] = 127;
		masks[8] = 255;
		masks[9] = 511;
		masks[10] = 1023;
		masks[11] = 2047;
		masks[12] = 4095;
		masks[13] = 8191;
		masks[14] = 16383;
		masks[15] = 32767;
		masks[16] = 65535;
		masks[17] = 131071;
		masks[18] = 262143;
		masks[19] = 524287;
		masks[20] = 1048575;
		masks[21] = 2097151;
		masks[22] = 4194303;
		masks[23] = 8388607;
		masks[24] = 16777215;
		masks[25] = 33554431;
		masks[26] = 67108863;
		masks[27] = 134217727;
		masks[28] = 268435455;
		masks[29] = 536870911;
		masks[30] = 1073741823;
		masks[31] = 2147483647;
		masks[32] = -1;
		bitMasks = masks;
		packetCounts = new int[256];
		packetBytes = new int[256];
		charTable = new char[256];
		for (int j = 0; j < 256; j++) {
			charTable[j] = (char) j;
		}
		charTable[61] = '=';
		charTable[59] = ';';
		charTable[42] = '*';
		charTable[43] = '+';
		charTable[44] = ',';
		charTable[45] = '-';
		charTable[46] = '.';
		charTable[47] = '/';
		charTable[92] = '\\';
		charTable[124] = '|';
		charTable[33] = '!';
		charTable[34] = '"';
    }
}
