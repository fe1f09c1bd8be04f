/*
 * Checks that AudioStream's player reads a given buffer to its end within three seconds and then
 * yields 0xff, and that after stopPlayback a new buffer is left unread.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AudioStreamTest
{
    @Test
    public void thePlayerPullsTheBufferThenPaddingUntilStopped() throws Exception
    {
        AudioStream stream = new AudioStream();
        stream.setBuffer(new byte[1000], 0, 1000);
        for(int waited = 0; stream.position < stream.end && waited < 3000; waited += 50)
            Thread.sleep(50);
        assertEquals(stream.end, stream.position);
        assertEquals(0xff, stream.read());

        stream.stopPlayback();
        Thread.sleep(200);
        stream.setBuffer(new byte[1000], 0, 1000);
        Thread.sleep(300);
        assertEquals(0, stream.position);
    }
}
