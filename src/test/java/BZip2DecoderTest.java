/*
 * Compresses seeded random data with Commons Compress and checks that BZip2Decoder gives back the
 * same bytes and reports their count.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Random;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.Test;

public class BZip2DecoderTest
{
    @Test
    public void decodesSeveralBlocksThatBlockSizeOneWrote() throws Exception
    {
        // random bytes and runs, so that literals, run lengths and three blocks are decoded
        Random random = new Random(7);
        byte[] data = new byte[250000];
        for(int i = 0; i < data.length; )
        {
            // About one step in three writes a run of 0 to 299 equal bytes, the rest one byte;
            // seed 7 makes the data the same every run.
            int run = random.nextInt(3) == 0 ? random.nextInt(300) : 1;
            byte value = (byte)random.nextInt(256);
            for(; run > 0 && i < data.length; run--)
                data[i++] = value;
        }
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        // Block size 1 means blocks of 100000 bytes, so 250000 bytes make three blocks.
        try(BZip2CompressorOutputStream out = new BZip2CompressorOutputStream(compressed, 1))
        {
            out.write(data);
        }
        byte[] in = compressed.toByteArray();
        byte[] out = new byte[data.length];

        assertEquals(data.length, BZip2Decoder.decompress(out, out.length, in, in.length, 4));
        assertArrayEquals(data, out);
    }
}
