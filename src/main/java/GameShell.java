/*
 * Runs an AWT applet either under a host or in a window of its own, with one loop thread that
 * calls startUp once and then handleInputs and draw about every 20 milliseconds. Listeners on the
 * AWT event thread write the mouse fields and queue typed characters, and the loop thread reads
 * them, so the key queue is locked on both sides. Subclasses fill in the three empty hooks, and
 * two helpers centre text and open a socket.
 */
import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.Socket;

/**
 * The applet shell that GameClient runs in: its window, its loop and its input.
 */
public class GameShell extends Applet implements Runnable
{
    private boolean ownWindow;
    private Thread loop;
    /**
     * The pointer, the button held now (0 none, 1 left, 2 right) and a press not yet handled.
     */
    protected int mouseX;
    protected int mouseY;
    protected int mouseButton;
    protected int lastMouseButton;
    /**
     * Typed characters waiting for nextKey; keyTyped appends them on the event thread.
     */
    private final StringBuffer keys = new StringBuffer();

    public GameShell()
    {
        MouseAdapter mouse = new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                mouseMoved(e);
                // AWT sets the meta flag for the right button, so such a press counts as 2.
                mouseButton = e.isMetaDown() ? 2 : 1;
                // Stays set until a handleInputs clears it, so a click shorter than a frame is
                // still seen.
                lastMouseButton = mouseButton;
            }

            public void mouseReleased(MouseEvent e)
            {
                mouseButton = 0;
            }

            public void mouseMoved(MouseEvent e)
            {
                mouseX = e.getX();
                mouseY = e.getY();
            }

            public void mouseDragged(MouseEvent e)
            {
                mouseMoved(e);
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addKeyListener(new KeyAdapter()
        {
            public void keyTyped(KeyEvent e)
            {
                keys.append(e.getKeyChar());
            }
        });
        // Tab is a key for the widgets, not a move to another component.
        setFocusTraversalKeysEnabled(false);
    }

    /**
     * Opens the shell in a window of its own; closing the window ends the program.
     */
    public final void startApplication(int width, int height, String title)
    {
        ownWindow = true;
        Frame frame = new Frame(title);
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                System.exit(0);
            }
        });
        setPreferredSize(new Dimension(width, height));
        frame.add(this);
        frame.setResizable(false);
        // pack sizes the frame around the preferred size set above, so the drawing area is width
        // by height.
        frame.pack();
        frame.setVisible(true);
        requestFocus();
        // Starts the loop here, since no applet host will call start.
        start();
    }

    public void start()
    {
        // Only one loop thread is ever made, however often start is called.
        if(loop == null)
        {
            loop = new Thread(this);
            loop.start();
        }
    }

    public void run()
    {
        // startUp runs on the loop thread before the first handleInputs.
        startUp();
        while(true)
        {
            handleInputs();
            draw();
            try
            {
                Thread.sleep(20);
            }
            catch(InterruptedException exception)
            {
                // An interrupt ends the loop and with it the thread.
                return;
            }
        }
    }

    protected void startUp()
    {
    }

    protected void handleInputs()
    {
    }

    protected void draw()
    {
    }

    /**
     * The next typed character (8 backspace, 9 Tab, 10 Enter), or 0 when none is left.
     */
    protected final int nextKey()
    {
        // StringBuffer's own methods lock the same object, so reading and removing the first
        // character cannot interleave with an append.
        synchronized(keys)
        {
            if(keys.length() == 0)
                return 0;
            char key = keys.charAt(0);
            keys.deleteCharAt(0);
            return key;
        }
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
        // Starts half the text's width to the left: text 30 pixels wide at x 100 starts at 85.
        g.drawString(text, x - g.getFontMetrics(font).stringWidth(text) / 2, y);
    }

    public final Socket openSocket(String host, int port) throws IOException
    {
        Socket socket = new Socket(host, port);
        // Turns off Nagle's algorithm so small packets go out at once.
        socket.setTcpNoDelay(true);
        return socket;
    }
}
