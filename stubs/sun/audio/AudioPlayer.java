package sun.audio;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for JDK 8's audio player, a sound device that JDK 17 no longer has. A daemon thread
 * pulls from each started stream at 8000 bytes a second, as the old player's 8 kHz, one byte a
 * sample, and drops what it reads.
 */
public final class AudioPlayer extends Thread
{
    public static final AudioPlayer player = new AudioPlayer();

    private final List<InputStream> streams = new CopyOnWriteArrayList<>();

    private AudioPlayer()
    {
        setDaemon(true);
        start();
    }

    public void start(InputStream stream)
    {
        streams.add(stream);
    }

    public void stop(InputStream stream)
    {
        streams.remove(stream);
    }

    public void run()
    {
        byte[] samples = new byte[800];
        while(true)
        {
            for(InputStream stream : streams)
                try
                {
                    if(stream.read(samples, 0, samples.length) < 0)
                        streams.remove(stream);
                }
                catch(IOException exception)
                {
                    streams.remove(stream);
                }
            try
            {
                Thread.sleep(100);
            }
            catch(InterruptedException exception)
            {
                return;
            }
        }
    }
}
