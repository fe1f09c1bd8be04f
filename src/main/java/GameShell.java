import java.applet.Applet;
import java.awt.Font;
import java.awt.Graphics;
import java.io.IOException;
import java.net.Socket;

/**
 * The applet shell that GameClient runs in.
 */
public class GameShell extends Applet implements Runnable
{
    private boolean ownWindow;

    public void run()
    {
    }

    /**
     * True when an applet host started the shell, false when the program opened its own window.
     */
    public final boolean isApplet()
    {
        return !ownWindow;
    }

    /**
     * Draws text centred on x, with its baseline at y.
     */
    public final void drawCenteredString(Graphics g, String text, Font font, int x, int y)
    {
        g.setFont(font);
        g.drawString(text, x - g.getFontMetrics(font).stringWidth(text) / 2, y);
    }

    public final Socket openSocket(String host, int port) throws IOException
    {
        Socket socket = new Socket(host, port);
        socket.setTcpNoDelay(true);
        return socket;
    }
}
