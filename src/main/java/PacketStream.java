/*
 * Gives BufferedCoder its byte input and output over a connected socket. Reads block until data
 * comes or the stream ends, and an end of stream becomes EOFException; writes never throw but
 * leave an error behind for BufferedCoder to report.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * BufferedCoder over a socket's streams.
 */
public class PacketStream extends BufferedCoder
{
    private final InputStream in;
    private final OutputStream out;

    public PacketStream(Socket socket, GameShell shell) throws IOException
    {
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    /**
     * Closes the socket under the streams.
     */
    public void close() throws IOException
    {
        // Closing a socket's input stream closes the socket, and with it the output stream.
        in.close();
    }

    public int readByte() throws IOException
    {
        // Blocks for one byte, 0 to 255; -1 means the peer closed.
        int b = in.read();
        if(b < 0)
            throw new EOFException();
        return b;
    }

    public int available() throws IOException
    {
        return in.available();
    }

    /**
     * Waits until length bytes are read into buffer at offset.
     */
    public void readChunk(int length, int offset, byte[] buffer) throws IOException
    {
        for(int read = 0; read < length; )
        {
            // read may return fewer bytes than asked, so the loop goes on from where it stopped.
            int n = in.read(buffer, offset + read, length - read);
            if(n < 0)
                throw new EOFException();
            read += n;
        }
    }

    /**
     * A failure is kept, and the next flushIfNeeded throws it.
     */
    public void writeChunk(byte[] buffer, int offset, int length)
    {
        try
        {
            out.write(buffer, offset, length);
        }
        catch(IOException exception)
        {
            hasError = true;
            errorText = exception.getMessage();
        }
    }
}
