import strings.StringTable;

/**
 * Holds the working state for BZip2 decoding. The array sizes come from the constants below.
 */
class BZip2Decoder
{

    BZip2Decoder()
    {
        unzftab = new int[256];
        // 257 entries cover 256 byte values plus one final cumulative total.
        cftabStart = new int[257];
        cftabEnd = new int[257];
        inUse = new boolean[256];
        seqToUnseq = new boolean[16];
        selector = new byte[256];
        tt = new byte[4096];
        unseqToSeq = new int[16];
        // One selector per group, up to maxSelectors.
        len = new byte[18002];
        limit = new byte[18002];
        // One row per coding table, up to groupCount tables of maxAlphaSize symbols each.
        base = new byte[6][258];
        perm = new int[6][258];
        minLens = new int[6][258];
        codeLengths = new int[6][258];
        getAndMoveToFrontDecode = new int[6];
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
    int inputEnd;
    int totalInLow;
    int totalInHigh;
    byte outputBuffer[];
    int outputPos;
    int outputEnd;
    int totalOutLow;
    int totalOutHigh;
    byte outChar;
    int outLength;
    boolean randomised;
    int bitBuffer;
    int bitsLive;
    int blockSize;
    int currentBlock;
    int origPointer;
    int tPos;
    int lastChar;
    int unzftab[];
    int blockUsed;
    int cftabStart[];
    int cftabEnd[];
    public static int[] crcTable;
    int nInUse;
    boolean inUse[];
    boolean seqToUnseq[];
    byte selector[];
    byte tt[];
    int unseqToSeq[];
    byte len[];
    byte limit[];
    byte base[][];
    int perm[][];
    int minLens[][];
    int codeLengths[][];
    int getAndMoveToFrontDecode[];
    int savedBlockCount;
    int alphaSize;
    int bitCount;
    int blockLength;
    int blockCrc;
    int nExtra;
    int cftab;
    int tableCount;
    int runLength;
    int nMTF;
    int currentByte;
    int selectorMtf;
    byte runByte;
    boolean inUse16Flag;

    /**
     * Decompresses bzip2 block data from inputBuffer into outputBuffer and
     * returns the number of bytes written.
     */
    public static final int decompress(byte[] outputBuffer, int outputLength,
	    byte[] inputBuffer, int inputLength, int inputOffset) {
	BZip2Decoder decoderState = new BZip2Decoder();
	decoderState.inputBuffer = inputBuffer;
	decoderState.inputPos = inputOffset;
	decoderState.outputBuffer = outputBuffer;
	decoderState.outputPos = 0;
	decoderState.inputEnd = inputLength;
	decoderState.outputEnd = outputLength;
	decoderState.alphaSize = 0;
	decoderState.nInUse = 0;
	decoderState.bitCount = 0;
	decoderState.bitBuffer = 0;
	decoderState.blockLength = 0;
	decoderState.blockCrc = 0;
	decoderState.nExtra = 0;
	decodeStream(decoderState);
        return outputLength - decoderState.outputEnd;
    }

    private static void flushBlock(BZip2Decoder state) {
	byte i = state.runByte;
	int k = state.origPointer;
	int q = state.cftab;
	int j = state.tPos;
	int transformMap[] = BZip2Decoder.crcTable;
	int l = state.runLength;
	byte out[] = state.outputBuffer;
	int outPos = state.outputPos;
	int remaining = state.outputEnd;
	int origRemaining = remaining;
	int tabEnd = state.tableCount + 1;
        l1:
	while (true) {
	    // finish writing the pending run
	    if (k > 0) {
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

	    boolean carry = true;
	    while (carry) {
		carry = false;
		if (q == tabEnd) {
		    k = 0;
		    break l1;
		}
		i = (byte) j;
		l = transformMap[l];
		int l1 = (byte) (l & 0xff);
		l >>= 8;
		q++;
		if (l1 != j) {
		    j = l1;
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
	int l2 = state.blockLength;
	state.blockLength += origRemaining - remaining;
	if (state.blockLength < l2) {
	    state.blockCrc++;
	}
	state.runByte = i;
	state.origPointer = k;
	state.cftab = q;
	state.tPos = j;
	BZip2Decoder.crcTable = transformMap;
	state.runLength = l;
	state.outputBuffer = out;
	state.outputPos = outPos;
	state.outputEnd = remaining;
    }

    private static void decodeStream(BZip2Decoder state) {
        state.nMTF = 1;
        if (BZip2Decoder.crcTable == null)
            BZip2Decoder.crcTable = new int[state.nMTF * 100000];
        boolean carry = true;
        while (carry) {
            byte next = readByte(state);
            if (next == 23)
                return;
            next = readByte(state);
            next = readByte(state);
            next = readByte(state);
            next = readByte(state);
            next = readByte(state);
            state.nExtra++;
            next = readByte(state);
            next = readByte(state);
            next = readByte(state);
            next = readByte(state);
            if (readBit(state) != 0)
                state.inUse16Flag = true;
            else
                state.inUse16Flag = false;
            if (state.inUse16Flag)
                System.out.println(StringTable.get(10109));
            state.currentByte = 0;
            next = readByte(state);
            state.currentByte = state.currentByte << 8 | next & 0xff;
            next = readByte(state);
            state.currentByte = state.currentByte << 8 | next & 0xff;
            next = readByte(state);
            state.currentByte = state.currentByte << 8 | next & 0xff;
            for (int i = 0; i < 16; i++) {
                if (readBit(state) == 1)
                    state.seqToUnseq[i] = true;
                else
                    state.seqToUnseq[i] = false;
            }
            for (int i = 0; i < 256; i++)
                state.inUse[i] = false;
            for (int i = 0; i < 16; i++) {
                if (state.seqToUnseq[i]) {
                    for (int j = 0; j < 16; j++)
                        if (readBit(state) == 1)
                            state.inUse[i * 16 + j] = true;
                }
            }
            buildSelector(state);
            int alphaSize = state.selectorMtf + 2;
            int nGroups = readBits(3, state);
            int nSelectors = readBits(15, state);
            for (int i = 0; i < nSelectors; i++) {
                int j = 0;
                do {
                    if (readBit(state) == 0)
                        break;
                    j++;
                } while (true);
                state.limit[i] = (byte) j;
            }
            byte pos[] = new byte[6];
            for (byte v = 0; v < nGroups; v++)
                pos[v] = v;
            for (int i = 0; i < nSelectors; i++) {
                byte idx = state.limit[i];
                byte tmp = pos[idx];
                for (; idx > 0; idx--)
                    pos[idx] = pos[idx - 1];
                pos[0] = tmp;
                state.len[i] = tmp;
            }
            for (int t = 0; t < nGroups; t++) {
                int curr = readBits(5, state);
                for (int i = 0; i < alphaSize; i++) {
                    while (readBit(state) != 0)
                        if (readBit(state) == 0)
                            curr++;
                        else
                            curr--;
                    state.base[t][i] = (byte) curr;
                }
            }
            for (int t = 0; t < nGroups; t++) {
                byte minLen = 32;
                byte maxLen = 0;
                for (int i = 0; i < alphaSize; i++) {
                    if (state.base[t][i] > maxLen)
                        maxLen = state.base[t][i];
                    if (state.base[t][i] < minLen)
                        minLen = state.base[t][i];
                }
                buildHuffman(state.perm[t], state.minLens[t], state.codeLengths[t],
                    state.base[t], minLen, maxLen, alphaSize);
                state.getAndMoveToFrontDecode[t] = minLen;
            }
            int eob = state.selectorMtf + 1;
            int groupNo = -1;
            int groupPos = 0;
            for (int i = 0; i <= 255; i++)
                state.unzftab[i] = 0;
            int v = 4095;
            for (int j = 15; j >= 0; j--) {
                for (int i = 15; i >= 0; i--) {
                    state.tt[v] = (byte) (j * 16 + i);
                    v--;
                }
                state.unseqToSeq[j] = v + 1;
            }
            int nBlock = 0;
            groupNo++;
            groupPos = 50;
            byte gSel = state.len[0];
            int gMinlen = state.getAndMoveToFrontDecode[gSel];
            int gLimit[] = state.perm[gSel];
            int gp[] = state.codeLengths[gSel];
            int gBase[] = state.minLens[gSel];
            groupPos--;
            int zn = gMinlen;
            int zvec = readBits(zn, state);
            for (; zvec > gLimit[zn]; zvec = zvec << 1 | readBit(state))
                zn++;

            int j = gp[zvec - gBase[zn]];
            while (true) {
                if (j == eob) {
                    state.origPointer = 0;
                    state.runByte = 0;
                    state.cftabStart[0] = 0;
                    for (int k = 1; k <= 256; k++)
                        state.cftabStart[k] = state.unzftab[k - 1];
                    for (int k = 1; k <= 256; k++)
                        state.cftabStart[k] += state.cftabStart[k - 1];
                    for (int k = 0; k < nBlock; k++) {
                        byte ch = (byte) (BZip2Decoder.crcTable[k] & 0xff);
                        BZip2Decoder.crcTable[state.cftabStart[ch & 0xff]] |= k << 8;
                        state.cftabStart[ch & 0xff]++;
                    }
                    state.runLength = BZip2Decoder.crcTable[state.currentByte] >> 8;
                    state.cftab = 0;
                    state.runLength = BZip2Decoder.crcTable[state.runLength];
                    state.tPos = (byte) (state.runLength & 0xff);
                    state.runLength >>= 8;
                    state.cftab++;
                    state.tableCount = nBlock;
                    flushBlock(state);
                    carry = state.cftab == state.tableCount + 1 && state.origPointer == 0;
                    break;
                }
                if (j != 0 && j != 1) {
                    // move-to-front decode of a literal symbol
                    int nn = j - 1;
                    byte ch;
                    if (nn < 16) {
                        int pp = state.unseqToSeq[0];
                        ch = state.tt[pp + nn];
                        for (; nn > 3; nn -= 4) {
                            int z = pp + nn;
                            state.tt[z] = state.tt[z - 1];
                            state.tt[z - 1] = state.tt[z - 2];
                            state.tt[z - 2] = state.tt[z - 3];
                            state.tt[z - 3] = state.tt[z - 4];
                        }
                        for (; nn > 0; nn--)
                            state.tt[pp + nn] = state.tt[pp + nn - 1];
                        state.tt[pp] = ch;
                    } else {
                        int lno = nn / 16;
                        int off = nn % 16;
                        int pp = state.unseqToSeq[lno] + off;
                        ch = state.tt[pp];
                        for (; pp > state.unseqToSeq[lno]; pp--)
                            state.tt[pp] = state.tt[pp - 1];
                        state.unseqToSeq[lno]++;
                        for (; lno > 0; lno--) {
                            state.unseqToSeq[lno]--;
                            state.tt[state.unseqToSeq[lno]] = state.tt[state.unseqToSeq[lno - 1] + 16 - 1];
                        }
                        state.unseqToSeq[0]--;
                        state.tt[state.unseqToSeq[0]] = ch;
                        if (state.unseqToSeq[0] == 0) {
                            // front of the table is used up: repack all lists at its end
                            int kk = 4095;
                            for (int ii = 15; ii >= 0; ii--) {
                                for (int jj = 15; jj >= 0; jj--) {
                                    state.tt[kk] = state.tt[state.unseqToSeq[ii] + jj];
                                    kk--;
                                }
                                state.unseqToSeq[ii] = kk + 1;
                            }
                        }
                    }
                    byte llj = state.selector[ch & 0xff];
                    state.unzftab[llj & 0xff]++;
                    BZip2Decoder.crcTable[nBlock] = llj & 0xff;
                    nBlock++;
                    if (groupPos == 0) {
                        groupNo++;
                        groupPos = 50;
                        byte g = state.len[groupNo];
                        gMinlen = state.getAndMoveToFrontDecode[g];
                        gLimit = state.perm[g];
                        gp = state.codeLengths[g];
                        gBase = state.minLens[g];
                    }
                    groupPos--;
                    zn = gMinlen;
                    zvec = readBits(zn, state);
                    for (; zvec > gLimit[zn]; zn++)
                        zvec = zvec << 1 | readBit(state);

                    j = gp[zvec - gBase[zn]];
                    continue;
                }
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
                        byte g = state.len[groupNo];
                        gMinlen = state.getAndMoveToFrontDecode[g];
                        gLimit = state.perm[g];
                        gp = state.codeLengths[g];
                        gBase = state.minLens[g];
                    }
                    groupPos--;
                    zn = gMinlen;
                    zvec = readBits(zn, state);
                    for (; zvec > gLimit[zn]; zn++)
                        zvec = zvec << 1 | readBit(state);

                    j = gp[zvec - gBase[zn]];
                } while (j == 0 || j == 1);
                es++;
                byte ch = state.selector[state.tt[state.unseqToSeq[0]] & 0xff];
                state.unzftab[ch & 0xff] += es;
                for (; es > 0; es--) {
                    BZip2Decoder.crcTable[nBlock] = ch & 0xff;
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

    private static int readBits(int n, BZip2Decoder state) {
        for (; state.alphaSize < n; state.inputEnd--) {
            state.nInUse = state.nInUse << 8 | state.inputBuffer[state.inputPos] & 0xff;
            state.alphaSize += 8;
            state.inputPos++;
            state.bitCount++;
            if (state.bitCount == 0)
                state.bitBuffer++;
        }
        int v = state.nInUse >> state.alphaSize - n & (1 << n) - 1;
        state.alphaSize -= n;
        return v;
    }

    private static void buildSelector(BZip2Decoder state) {
        state.selectorMtf = 0;
        for (int t = 0; t < 256; t++)
            if (state.inUse[t]) {
                state.selector[state.selectorMtf] = (byte) t;
                state.selectorMtf++;
            }
    }

    private static void buildHuffman(int limit[], int minLens[], int pp[],
                                     byte length[], int minLen, int maxLen, int alphaSize) {
        int pp2 = 0;
        for (int i = minLen; i <= maxLen; i++) {
            for (int j = 0; j < alphaSize; j++) {
                if (length[j] == i) {
                    pp[pp2] = j;
                    pp2++;
                }
            }
        }
        for (int i = 0; i < 23; i++)
            minLens[i] = 0;
        for (int i = 0; i < alphaSize; i++) {
            minLens[length[i] + 1]++;
        }

        for (int i = 1; i < 23; i++)
            minLens[i] += minLens[i - 1];

        for (int i = 0; i < 23; i++)
            limit[i] = 0;
        int vec = 0;
        for (int i = minLen; i <= maxLen; i++) {
            int vec2 = vec + (minLens[i + 1] - minLens[i]);
            limit[i] = vec2 - 1;
            vec = vec2 << 1;
        }
        for (int i = minLen + 1; i <= maxLen; i++)
            minLens[i] = (limit[i - 1] + 1 << 1) - minLens[i];

    }

}
