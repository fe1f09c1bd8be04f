/*
 * Decompresses a bzip2-style block stream from one byte array into a caller-supplied output array
 * in a single call. decompress builds a fresh decoder state and runs decodeStream. For each block,
 * decodeStream reads the header, selector and code-length tables through readBits and builds
 * canonical Huffman tables with buildHuffman. It then undoes the move-to-front and zero-run coding
 * into the static tt array. At each end-of-block symbol it links tt for the inverse
 * Burrows-Wheeler step, and flushBlock undoes the remaining run-length layer into the output.
 * Because tt is static, every decoder instance shares it.
 */
import strings.StringTable;

class BZip2Decoder
{

    /**
     * Allocates the fixed-size tables from the constants below, which Java initialises before this
     * body runs; tt is not allocated here but once in decodeStream.
     */
    BZip2Decoder()
    {
        unzftab = new int[256];
        cftab = new int[257];
        cftabEnd = new int[257];
        inUse = new boolean[256];
        inUse16 = new boolean[16];
        seqToUnseq = new byte[256];
        // Has 4096 slots although only 256 bytes are live, so the lists can creep toward index 0
        // for a long time before a repack is needed.
        mtfa = new byte[4096];
        mtfbase = new int[16];
        selector = new byte[maxSelectors];
        selectorMtf = new byte[maxSelectors];
        len = new byte[groupCount][maxAlphaSize];
        limit = new int[groupCount][maxAlphaSize];
        base = new int[groupCount][maxAlphaSize];
        perm = new int[groupCount][maxAlphaSize];
        minLens = new int[groupCount];
    }

    final int blockSizeMax = 4096;
    final int groupSize = 16;
    final int maxAlphaSize = 258;
    final int maxCodeLength = 23;
    final int runA = 1;
    final int groupCount = 6;
    final int groupIterations = 50;
    final int stateCount = 4;
    final int maxSelectors = 18002;
    byte inputBuffer[];
    int inputPos;
    int inputRemaining;
    /**
     * totalInLow and totalInHigh together form a 64-bit count of input bytes consumed; the high
     * word is bumped when the low word wraps to 0.
     */
    int totalInLow;
    int totalInHigh;
    byte outputBuffer[];
    int outputPos;
    int outputRemaining;
    /**
     * Same split 64-bit count for output bytes, advanced by flushBlock.
     */
    int totalOutLow;
    int totalOutHigh;
    /**
     * outChar, outLength, blockUsed, lastChar and tPos hold flushBlock's place in the current
     * block. They record the byte of a run still being written, how many copies are owed, how many
     * tt steps were taken, the next byte already read, and the next tt index.
     */
    byte outChar;
    int outLength;
    boolean randomised;
    /**
     * Input bits arrive most significant first; only the low bitsLive bits of bitBuffer are still
     * unread.
     */
    int bitBuffer;
    int bitsLive;
    int blockSize;
    int currentBlock;
    /**
     * 24-bit start index for the inverse transform, read from the block header.
     */
    int origPointer;
    int tPos;
    int lastChar;
    /**
     * unzftab counts each byte value in the block; cftab turns those counts into the first tt
     * index for each value.
     */
    int unzftab[];
    int blockUsed;
    int cftab[];
    int cftabEnd[];
    /**
     * Each entry packs a byte value in its low 8 bits and, after linking, the index of the next
     * entry in its upper 24 bits.
     */
    public static int[] tt;
    int nInUse;
    boolean inUse[];
    boolean inUse16[];
    /**
     * Maps a compact symbol index to the byte value it stands for.
     */
    byte seqToUnseq[];
    /**
     * 16 move-to-front lists of 16 bytes each, stored contiguously; mtfbase[k] is where list k
     * starts, and list 0 holds the front.
     */
    byte mtfa[];
    int mtfbase[];
    /**
     * selectorMtf holds the move-to-front index read for each group of 50 symbols; selector holds
     * the decoded table number.
     */
    byte selector[];
    byte selectorMtf[];
    byte len[][];
    /**
     * Per-table canonical Huffman decode tables: limit and base are indexed by code length, perm
     * by rank.
     */
    int limit[][];
    int base[][];
    int perm[][];
    int minLens[];
    /**
     * Number of entries in tt for the current block.
     */
    int savedBlockCount;

    /**
     * Decompresses bzip2 block data from inputBuffer into outputBuffer and
     * returns the number of bytes written.
     */
    public static final int decompress(byte[] outputBuffer, int outputLength,
	    byte[] inputBuffer, int inputLength, int inputOffset) {
	// A fresh state per call, so only tt carries over between calls.
	BZip2Decoder decoderState = new BZip2Decoder();
	decoderState.inputBuffer = inputBuffer;
	decoderState.inputPos = inputOffset;
	decoderState.outputBuffer = outputBuffer;
	decoderState.outputPos = 0;
	decoderState.inputRemaining = inputLength;
	decoderState.outputRemaining = outputLength;
	decoderState.bitsLive = 0;
	decoderState.bitBuffer = 0;
	decoderState.totalInLow = 0;
	decoderState.totalInHigh = 0;
	decoderState.totalOutLow = 0;
	decoderState.totalOutHigh = 0;
	decoderState.currentBlock = 0;
	decodeStream(decoderState);
        // outputRemaining falls as bytes are written, so this is the byte count produced; decoding
        // stops early once the output fills.
        return outputLength - decoderState.outputRemaining;
    }

    /**
     * Writes the current block out of tt, undoing the run-length layer in which four equal bytes
     * are followed by a count of extra copies. State is loaded from and saved back to the fields,
     * so the method stops at a full output with any unfinished run left in outLength.
     */
    private static void flushBlock(BZip2Decoder state) {
	byte i = state.outChar;
	int k = state.outLength;
	int q = state.blockUsed;
	int j = state.lastChar;
	int transformMap[] = BZip2Decoder.tt;
	int l = state.tPos;
	byte out[] = state.outputBuffer;
	int outPos = state.outputPos;
	int remaining = state.outputRemaining;
	int origRemaining = remaining;
	// The first tt step was taken before the call. After nBlock steps q equals nBlock, so a step
	// that makes q reach tabEnd has read past the block, and its byte is not written.
	int tabEnd = state.savedBlockCount + 1;
        l1:
	while (true) {
	    // finish writing the pending run
	    if (k > 0) {
		// Copies are written until one is left, and the last one is written after this loop. If
		// output runs out first, k keeps the number still owed.
		while (true) {
		    if (remaining == 0)
			break l1;
		    if (k == 1)
			break;
		    out[outPos] = i;
		    k--;
		    outPos++;
		    remaining--;
		}
		out[outPos] = i;
		outPos++;
		remaining--;
	    }

	    // Each pass makes j the current byte and reads its follower. A different follower means a
	    // run of one, which is written before the loop goes round again.
	    boolean carry = true;
	    while (carry) {
		carry = false;
		if (q == tabEnd) {
		    k = 0;
		    break l1;
		}
		i = (byte) j;
		// Follows the tt link: the low byte is the next byte value and the upper bits are the next
		// index.
		l = transformMap[l];
		int l1 = (byte) (l & 0xff);
		l >>= 8;
		q++;
		if (l1 != j) {
		    j = l1;
		    // With no room, k = 1 records that i is still owed; the run loop writes it on the next
		    // call.
		    if (remaining == 0) {
			k = 1;
			break l1;
		    }
		    out[outPos] = i;
		    outPos++;
		    remaining--;
		    carry = true;
		} else if (q == tabEnd) {
		    if (remaining == 0) {
			k = 1;
			break l1;
		    }
		    out[outPos] = i;
		    outPos++;
		    remaining--;
		    carry = true;
		}
	    }
	    // Two equal bytes have been read, so the third and fourth are checked. If the block ends
	    // or a different byte comes, the run is 2 or 3 copies and that byte becomes j.
	    k = 2;
	    l = transformMap[l];
	    int i1 = (byte) (l & 0xff);
	    l >>= 8;
	    if (++q != tabEnd) {
		if (i1 != j) {
		    j = i1;
		} else {
		    k = 3;
		    l = transformMap[l];
		    i1 = (byte) (l & 0xff);
		    l >>= 8;
		    if (++q != tabEnd) {
			if (i1 != j) {
			    j = i1;
			} else {
			    // Four equal bytes: the next entry is a count of extra copies. Example: A A A A
			    // followed by a count of 3 gives k = 3 + 4 = 7 copies of A, and the byte after the
			    // count becomes j.
			    l = transformMap[l];
			    i1 = (byte) (l & 0xff);
			    l >>= 8;
			    q++;
			    k = (i1 & 0xff) + 4;
			    l = transformMap[l];
			    j = (byte) (l & 0xff);
			    l >>= 8;
			    q++;
			}
		    }
		}
	    }
	}
	// Adds this call's written bytes to the 64-bit output count, carrying into the high word when
	// the low word ends up below its old value.
	int l2 = state.totalOutLow;
	state.totalOutLow += origRemaining - remaining;
	if (state.totalOutLow < l2) {
	    state.totalOutHigh++;
	}
	// Saves the run state so the next call can resume mid-run.
	state.outChar = i;
	state.outLength = k;
	state.blockUsed = q;
	state.lastChar = j;
	BZip2Decoder.tt = transformMap;
	state.tPos = l;
	state.outputBuffer = out;
	state.outputPos = outPos;
	state.outputRemaining = remaining;
    }

    /**
     * Decodes blocks until a header byte of 23 is read or flushBlock can't write a whole block.
     * Each block has a header, a symbol bitmap, selectors, code lengths, and then Huffman symbols.
     * Those symbols are undone from move-to-front and zero-run coding into tt until the
     * end-of-block symbol.
     */
    private static void decodeStream(BZip2Decoder state) {
        state.blockSize = 1;
        // Allocated once and kept in the static field for later calls; blockSize 1 gives 100000
        // entries.
        if (BZip2Decoder.tt == null)
            BZip2Decoder.tt = new int[state.blockSize * 100000];
        boolean carry = true;
        while (carry) {
            byte next = readByte(state);
            // A first byte of 23 ends the stream. Any other value begins a block, whose next five
            // header bytes and following four bytes are read but not used.
            if (next == 23)
                return;
            next = readByte(state);
            next = readByte(state);
            next = readByte(state);
            next = readByte(state);
            next = readByte(state);
            state.currentBlock++;
            next = readByte(state);
            next = readByte(state);
            next = readByte(state);
            next = readByte(state);
            // The randomised flag is only recorded and reported by a printed message.
            if (readBit(state) != 0)
                state.randomised = true;
            else
                state.randomised = false;
            if (state.randomised)
                System.out.println(StringTable.get(10109));
            state.origPointer = 0;
            next = readByte(state);
            // origPointer is built from three bytes, most significant first.
            state.origPointer = state.origPointer << 8 | next & 0xff;
            next = readByte(state);
            state.origPointer = state.origPointer << 8 | next & 0xff;
            next = readByte(state);
            state.origPointer = state.origPointer << 8 | next & 0xff;
            // Two-level bitmap of the byte values used: one bit per range of 16 values, then 16
            // bits for each range whose bit is set.
            for (int i = 0; i < 16; i++) {
                if (readBit(state) == 1)
                    state.inUse16[i] = true;
                else
                    state.inUse16[i] = false;
            }
            for (int i = 0; i < 256; i++)
                state.inUse[i] = false;
            for (int i = 0; i < 16; i++) {
                if (state.inUse16[i]) {
                    for (int j = 0; j < 16; j++)
                        if (readBit(state) == 1)
                            state.inUse[i * 16 + j] = true;
                }
            }
            buildSeqToUnseq(state);
            // Symbols are the run codes 0 and 1, move-to-front indices shifted up by one, and an
            // end-of-block symbol at nInUse + 1.
            int alphaSize = state.nInUse + 2;
            int nGroups = readBits(3, state);
            int nSelectors = readBits(15, state);
            // Each selector index is unary, counting the 1 bits before a 0, so the bits 1 1 0 give
            // 2.
            for (int i = 0; i < nSelectors; i++) {
                int j = 0;
                do {
                    if (readBit(state) == 0)
                        break;
                    j++;
                } while (true);
                state.selectorMtf[i] = (byte) j;
            }
            byte pos[] = new byte[6];
            for (byte v = 0; v < nGroups; v++)
                pos[v] = v;
            // Undoes move-to-front on the selectors by moving the indexed table to the front of
            // pos. Example: with pos 0 1 2 and index 2, table 2 is chosen and pos becomes 2 0 1.
            for (int i = 0; i < nSelectors; i++) {
                byte idx = state.selectorMtf[i];
                byte tmp = pos[idx];
                for (; idx > 0; idx--)
                    pos[idx] = pos[idx - 1];
                pos[0] = tmp;
                state.selector[i] = tmp;
            }
            // Code lengths are delta-coded from a 5-bit start, and curr carries from one symbol to
            // the next. While a 1 bit is read, the following bit 0 adds one and 1 subtracts one; a
            // 0 bit ends the symbol. Example: start 5 with bits 1 0 1 0 0 gives 7.
            for (int t = 0; t < nGroups; t++) {
                int curr = readBits(5, state);
                for (int i = 0; i < alphaSize; i++) {
                    while (readBit(state) != 0)
                        if (readBit(state) == 0)
                            curr++;
                        else
                            curr--;
                    state.len[t][i] = (byte) curr;
                }
            }
            for (int t = 0; t < nGroups; t++) {
                // minLen starts at 32 and maxLen at 0, so the first length sets both.
                byte minLen = 32;
                byte maxLen = 0;
                for (int i = 0; i < alphaSize; i++) {
                    if (state.len[t][i] > maxLen)
                        maxLen = state.len[t][i];
                    if (state.len[t][i] < minLen)
                        minLen = state.len[t][i];
                }
                buildHuffman(state.limit[t], state.base[t], state.perm[t],
                    state.len[t], minLen, maxLen, alphaSize);
                state.minLens[t] = minLen;
            }
            int eob = state.nInUse + 1;
            int groupNo = -1;
            int groupPos = 0;
            for (int i = 0; i <= 255; i++)
                state.unzftab[i] = 0;
            // Fills the last 256 bytes of mtfa with 0 to 255 in order, list j holding j*16 to
            // j*16+15, so mtfbase[0] is 3840 and mtfbase[15] is 4080.
            int v = 4095;
            for (int j = 15; j >= 0; j--) {
                for (int i = 15; i >= 0; i--) {
                    state.mtfa[v] = (byte) (j * 16 + i);
                    v--;
                }
                state.mtfbase[j] = v + 1;
            }
            // Each group of 50 symbols uses one table chosen by selector; the first symbol is
            // decoded here, before the loop.
            int nBlock = 0;
            groupNo++;
            groupPos = 50;
            byte gSel = state.selector[0];
            int gMinlen = state.minLens[gSel];
            int gLimit[] = state.limit[gSel];
            int gp[] = state.perm[gSel];
            int gBase[] = state.base[gSel];
            groupPos--;
            // Canonical decode: read minLen bits, then add one bit at a time while the value
            // exceeds the limit for the current length. The value minus base then indexes perm.
            int zn = gMinlen;
            int zvec = readBits(zn, state);
            for (; zvec > gLimit[zn]; zvec = zvec << 1 | readBit(state))
                zn++;

            int j = gp[zvec - gBase[zn]];
            while (true) {
                // End of block. cftab becomes the first tt index for each byte value; for example,
                // counts a:2 and b:1 start a at 0 and b at 2. Each entry's position is then
                // written into the upper 24 bits of its target slot, which links the chain for the
                // inverse transform.
                if (j == eob) {
                    state.outLength = 0;
                    state.outChar = 0;
                    state.cftab[0] = 0;
                    for (int k = 1; k <= 256; k++)
                        state.cftab[k] = state.unzftab[k - 1];
                    for (int k = 1; k <= 256; k++)
                        state.cftab[k] += state.cftab[k - 1];
                    for (int k = 0; k < nBlock; k++) {
                        byte ch = (byte) (BZip2Decoder.tt[k] & 0xff);
                        BZip2Decoder.tt[state.cftab[ch & 0xff]] |= k << 8;
                        state.cftab[ch & 0xff]++;
                    }
                    // Starts the chain at origPointer and takes the first step, so blockUsed is 1
                    // and lastChar holds the first byte before flushBlock runs.
                    state.tPos = BZip2Decoder.tt[state.origPointer] >> 8;
                    state.blockUsed = 0;
                    state.tPos = BZip2Decoder.tt[state.tPos];
                    state.lastChar = (byte) (state.tPos & 0xff);
                    state.tPos >>= 8;
                    state.blockUsed++;
                    state.savedBlockCount = nBlock;
                    flushBlock(state);
                    // Moves on to the next block only if this one was written in full with no run
                    // left over; otherwise decodeStream returns.
                    carry = state.blockUsed == state.savedBlockCount + 1 && state.outLength == 0;
                    break;
                }
                if (j != 0 && j != 1) {
                    // move-to-front decode of a literal symbol
                    int nn = j - 1;
                    byte ch;
                    // An index below 16 lies in list 0: its entries shift down one and the byte
                    // goes to the front, with the shifts done four at a time first.
                    if (nn < 16) {
                        int pp = state.mtfbase[0];
                        ch = state.mtfa[pp + nn];
                        for (; nn > 3; nn -= 4) {
                            int z = pp + nn;
                            state.mtfa[z] = state.mtfa[z - 1];
                            state.mtfa[z - 1] = state.mtfa[z - 2];
                            state.mtfa[z - 2] = state.mtfa[z - 3];
                            state.mtfa[z - 3] = state.mtfa[z - 4];
                        }
                        for (; nn > 0; nn--)
                            state.mtfa[pp + nn] = state.mtfa[pp + nn - 1];
                        state.mtfa[pp] = ch;
                    } else {
                        // Otherwise the byte comes from list nn / 16 at offset nn % 16, so index
                        // 20 gives list 1, offset 4. The gap is closed, each earlier list passes
                        // its last entry to the front of the next list, and list 0 grows one slot
                        // downward to take the byte.
                        int lno = nn / 16;
                        int off = nn % 16;
                        int pp = state.mtfbase[lno] + off;
                        ch = state.mtfa[pp];
                        for (; pp > state.mtfbase[lno]; pp--)
                            state.mtfa[pp] = state.mtfa[pp - 1];
                        state.mtfbase[lno]++;
                        for (; lno > 0; lno--) {
                            state.mtfbase[lno]--;
                            state.mtfa[state.mtfbase[lno]] = state.mtfa[state.mtfbase[lno - 1] + 16 - 1];
                        }
                        state.mtfbase[0]--;
                        state.mtfa[state.mtfbase[0]] = ch;
                        if (state.mtfbase[0] == 0) {
                            // front of the table is used up: repack all lists at its end
                            int kk = 4095;
                            for (int ii = 15; ii >= 0; ii--) {
                                for (int jj = 15; jj >= 0; jj--) {
                                    state.mtfa[kk] = state.mtfa[state.mtfbase[ii] + jj];
                                    kk--;
                                }
                                state.mtfbase[ii] = kk + 1;
                            }
                        }
                    }
                    // The front byte's compact index is mapped to its byte value, which is counted
                    // and stored in tt.
                    byte llj = state.seqToUnseq[ch & 0xff];
                    state.unzftab[llj & 0xff]++;
                    BZip2Decoder.tt[nBlock] = llj & 0xff;
                    nBlock++;
                    // After 50 symbols the next selector picks the table.
                    if (groupPos == 0) {
                        groupNo++;
                        groupPos = 50;
                        byte g = state.selector[groupNo];
                        gMinlen = state.minLens[g];
                        gLimit = state.limit[g];
                        gp = state.perm[g];
                        gBase = state.base[g];
                    }
                    groupPos--;
                    zn = gMinlen;
                    zvec = readBits(zn, state);
                    for (; zvec > gLimit[zn]; zn++)
                        zvec = zvec << 1 | readBit(state);

                    j = gp[zvec - gBase[zn]];
                    continue;
                }
                // Zero-run codes form a bijective base-2 count: code 0 adds n and code 1 adds 2n,
                // with n doubling each time. Example: 0 then 1 give -1 + 1 + 4, plus 1, so 5
                // copies.
                int es = -1;
                int n = 1;
                do {
                    if (j == 0)
                        es += n;
                    else if (j == 1)
                        es += n << 1;
                    n <<= 1;
                    if (groupPos == 0) {
                        groupNo++;
                        groupPos = 50;
                        byte g = state.selector[groupNo];
                        gMinlen = state.minLens[g];
                        gLimit = state.limit[g];
                        gp = state.perm[g];
                        gBase = state.base[g];
                    }
                    groupPos--;
                    zn = gMinlen;
                    zvec = readBits(zn, state);
                    for (; zvec > gLimit[zn]; zn++)
                        zvec = zvec << 1 | readBit(state);

                    j = gp[zvec - gBase[zn]];
                } while (j == 0 || j == 1);
                es++;
                // A run repeats the byte at the front of the move-to-front list, which does not
                // move.
                byte ch = state.seqToUnseq[state.mtfa[state.mtfbase[0]] & 0xff];
                state.unzftab[ch & 0xff] += es;
                for (; es > 0; es--) {
                    BZip2Decoder.tt[nBlock] = ch & 0xff;
                    nBlock++;
                }
            }
        }
    }

    private static byte readByte(BZip2Decoder state) {
        return (byte) readBits(8, state);
    }

    private static byte readBit(BZip2Decoder state) {
        return (byte) readBits(1, state);
    }

    /**
     * Returns the next n bits, most significant first. Whole bytes are pulled into bitBuffer until
     * at least n bits are live. Example: a live byte 0xB5 with n = 3 gives (0xB5 >> 5) & 7 = 5.
     */
    private static int readBits(int n, BZip2Decoder state) {
        for (; state.bitsLive < n; state.inputRemaining--) {
            state.bitBuffer = state.bitBuffer << 8 | state.inputBuffer[state.inputPos] & 0xff;
            state.bitsLive += 8;
            state.inputPos++;
            state.totalInLow++;
            if (state.totalInLow == 0)
                state.totalInHigh++;
        }
        int v = state.bitBuffer >> state.bitsLive - n & (1 << n) - 1;
        state.bitsLive -= n;
        return v;
    }

    /**
     * Lists the used byte values in ascending order, so compact index k maps to the k-th used
     * value, and sets nInUse to their count.
     */
    private static void buildSeqToUnseq(BZip2Decoder state) {
        state.nInUse = 0;
        for (int t = 0; t < 256; t++)
            if (state.inUse[t]) {
                state.seqToUnseq[state.nInUse] = (byte) t;
                state.nInUse++;
            }
    }

    /**
     * Builds canonical Huffman decode tables. perm lists symbols by code length, then by symbol
     * number; limit[L] is the largest code of length L. Subtracting base[L] from a length-L code
     * gives its perm index. Example: lengths A 1, B 2, C 2 give perm A B C, limit[1] = 0, limit[2]
     * = 3 and base[2] = 1, so code 10 (value 2) maps to perm[1] = B.
     */
    private static void buildHuffman(int limit[], int base[], int perm[],
                                     byte length[], int minLen, int maxLen, int alphaSize) {
        int pp2 = 0;
        for (int i = minLen; i <= maxLen; i++) {
            for (int j = 0; j < alphaSize; j++) {
                if (length[j] == i) {
                    perm[pp2] = j;
                    pp2++;
                }
            }
        }
        for (int i = 0; i < 23; i++)
            base[i] = 0;
        // Counts per length are stored one index up, so the prefix sum leaves base[L] as the
        // number of symbols shorter than L.
        for (int i = 0; i < alphaSize; i++) {
            base[length[i] + 1]++;
        }

        for (int i = 1; i < 23; i++)
            base[i] += base[i - 1];

        for (int i = 0; i < 23; i++)
            limit[i] = 0;
        int vec = 0;
        // Codes of each length follow on from the last code of the previous length, doubled to add
        // one bit.
        for (int i = minLen; i <= maxLen; i++) {
            int vec2 = vec + (base[i + 1] - base[i]);
            limit[i] = vec2 - 1;
            vec = vec2 << 1;
        }
        for (int i = minLen + 1; i <= maxLen; i++)
            base[i] = (limit[i - 1] + 1 << 1) - base[i];

    }

}
