import java.io.InputStream;

import sun.audio.AudioPlayer;

/**
 * Construction starts playback immediately. The player keeps pulling from read until stopPlayback.
 */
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

  public final void setBuffer(byte[] buffer1, int offset, int length)
  {
    buffer = buffer1;
    position = offset;
    end = offset + length;
  }

  // Pads with -1 once the buffered data is exhausted
  public final int read(byte[] buffer1, int offset, int i)
  {
    for (int j = 0; j < i; j++) {
      if (position < end)
        buffer1[(offset + j)] = buffer[(position++)];
      else {
        buffer1[(offset + j)] = -1;
      }
    }
    // The full request count is always returned, so the player never sees end of stream.
    return i;
  }

  public final int read()
  {
    byte[] buffer1 = new byte[1];
    read(buffer1, 0, 1);
    return buffer1[0] & 0xff;
  }
}
