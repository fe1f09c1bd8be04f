/*
 * Feeds a caller-supplied byte slice to the shared AudioPlayer, which starts pulling from this
 * stream as soon as it is constructed. Reads past the end of the slice are filled with -1 bytes
 * and still report the full requested length.
 */
import java.io.InputStream;

import sun.audio.AudioPlayer;

public class AudioStream extends InputStream
{
  byte[] buffer;
  int position;
  int end;

  public AudioStream()
  {
    AudioPlayer.player.start(this);
  }

  public final void stopPlayback() {
    AudioPlayer.player.stop(this);
  }

  public final void setBuffer(byte[] data, int offset, int length)
  {
    buffer = data;
    position = offset;
    end = offset + length;
  }

  // Pads with -1 once the buffered data is exhausted
  public final int read(byte[] target, int offset, int length)
  {
    for (int j = 0; j < length; j++) {
      if (position < end)
        target[offset + j] = buffer[position++];
      else {
        target[offset + j] = -1;
      }
    }
    return length;
  }

  public final int read()
  {
    byte[] single = new byte[1];
    read(single, 0, 1);
    // A padding byte of -1 comes back here as 255.
    return single[0] & 0xff;
  }
}
