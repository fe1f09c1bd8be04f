/*
 * Drives Client and GameClient with no server: the first two tests call startUp and handleInputs
 * on the test thread with mouse fields and key events set by hand, and the third opens a real
 * window and reads its pixels with Robot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import javax.swing.SwingUtilities;
import org.junit.Test;

public class ClientTest
{
    @Test
    public void loggingInWithABlankNameShowsTheBlankNameMessage()
    {
        Client client = new Client();
        // No loop thread runs, so each handleInputs call is one frame.
        client.startUp();
        client.mouseX = 256;
        client.mouseY = 280;
        // A press at 256, 280, where addButton put the login button, with both inputs still empty.
        client.lastMouseButton = 1;
        client.handleInputs();
        assertEquals("7761", client.widgets.getText(client.statusLine1));
        assertEquals("7792", client.widgets.getText(client.statusLine2));
    }

    @Test
    public void tabFromThePasswordInputGoesBackToTheNameInput()
    {
        Client client = new Client();
        client.startUp();
        // Keys go through the shell's own listeners; Tab moves focus from name to password and
        // back, so zz lands after bob.
        for(char key : "bob\tpw\tzz".toCharArray())
            for(KeyListener listener : client.getKeyListeners())
                listener.keyTyped(new KeyEvent(client, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, key));
        client.handleInputs();
        assertEquals("bobzz", client.loginScreen.getText(client.nameInput));
        assertEquals("pw", client.loginScreen.getText(client.passwordInput));
    }

    @Test
    public void showDialogDrawsItsBoxOnTheWindow() throws Exception
    {
        GameClient client = new GameClient();
        client.startApplication(512, 346, "dialog");
        Robot robot = new Robot();
        robot.waitForIdle();
        // Gives the window time to show before the dialog is drawn.
        Thread.sleep(500);
        client.showDialog("first", "second");
        robot.waitForIdle();
        Point origin = client.getLocationOnScreen();
        BufferedImage window = robot.createScreenCapture(new Rectangle(origin.x, origin.y, 512, 346));
        SwingUtilities.getWindowAncestor(client).dispose();

        // Expects white at 116, 170 and black at 120, 150, and more than 20 white pixels inside
        // the box before its text counts as drawn.
        assertEquals(Color.white.getRGB(), window.getRGB(116, 170));
        assertEquals(Color.black.getRGB(), window.getRGB(120, 150));
        int textPixels = 0;
        for(int x = 117; x < 396; x++)
            for(int y = 150; y < 195; y++)
                if(window.getRGB(x, y) == Color.white.getRGB())
                    textPixels++;
        assertTrue(textPixels > 20);
    }
}
