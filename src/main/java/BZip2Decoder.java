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

}
