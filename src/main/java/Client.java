/*
 * Starts the program in its own window, loads the chat filter's tables from the class path and
 * builds two widget screens that share one Canvas. Each frame GameShell's loop calls handleInputs,
 * which feeds the mouse and typed keys to the screen shown and acts on its clicks, then draw,
 * which repaints that screen and copies it to the window. GameClient's hooks switch between the
 * screens and fill in the status lines and the chat list.
 */
import java.awt.Graphics;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * The start: a GameClient in its own window, with a login screen and a chat screen.
 */
public class Client extends GameClient
{
    static final int WIDTH = 512;
    static final int HEIGHT = 346;
    /**
     * Room for a decompressed filter table.
     */
    static final int TABLE_SIZE = 20000;
    Canvas canvas;
    WidgetSet loginScreen;
    WidgetSet chatScreen;
    /**
     * The screen shown: loginScreen or chatScreen.
     */
    WidgetSet widgets;
    int statusLine1;
    int statusLine2;
    int nameInput;
    int passwordInput;
    int loginButton;
    int chatList;
    int chatInput;
    int logoutButton;
    boolean loggedIn;

    /**
     * args: the server's host and port, when given.
     */
    public static void main(String[] args)
    {
        Client client = new Client();
        if(args.length > 0)
            client.host = args[0];
        if(args.length > 1)
            client.port = Integer.parseInt(args[1]);
        client.startApplication(WIDTH, HEIGHT, "Program");
    }

    /**
     * Loads the chat filter's tables that ship with the program.
     */
    static void loadFilterTables() throws IOException
    {
        // The tables reach ProfanityFilter.loadTables in this order, so the names must keep it.
        String[] names = {"codes", "fuzzy", "words", "rules"};
        PacketBuffer[] tables = new PacketBuffer[names.length];
        for(int i = 0; i < names.length; i++)
            try(InputStream in = Client.class.getResourceAsStream("/filter/" + names[i] + ".bz2"))
            {
                byte[] data = in.readAllBytes();
                byte[] table = new byte[TABLE_SIZE];
                // Each table gets a fresh buffer of TABLE_SIZE bytes, so a decompressed table must
                // fit in it.
                BZip2Decoder.decompress(table, table.length, data, data.length, 4);
                tables[i] = new PacketBuffer(table);
            }
        ProfanityFilter.loadTables(tables[0], tables[1], tables[2], tables[3]);
    }

    protected void startUp()
    {
        try
        {
            loadFilterTables();
        }
        catch(IOException exception)
        {
            // Rethrown unchecked because startUp declares no exceptions.
            throw new UncheckedIOException(exception);
        }
        canvas = new Canvas(WIDTH, HEIGHT);
        loginScreen = new WidgetSet(canvas, 10);
        // Labels, inputs and the login button sit at x 256, half of WIDTH.
        statusLine1 = loginScreen.addLabel(256, 100, "", 1, true);
        statusLine2 = loginScreen.addLabel(256, 118, "", 1, true);
        loginScreen.addLabel(256, 160, "Name:", 1, true);
        nameInput = loginScreen.addCenteredTextInput(256, 180, 200, 20, 1, 20, false, true);
        loginScreen.addLabel(256, 210, "Password:", 1, true);
        passwordInput = loginScreen.addCenteredTextInput(256, 230, 200, 20, 1, 20, true, true);
        loginButton = addButton(loginScreen, 256, 280, "Log in");
        chatScreen = new WidgetSet(canvas, 10);
        chatList = chatScreen.addScrollable(6, 6, 500, 290, 0, 100, true);
        chatInput = chatScreen.addTextInput(10, 320, 380, 20, 0, 80, false, true);
        logoutButton = addButton(chatScreen, 450, 320, "Log out");
        showScreen(false);
    }

    /**
     * A box, its label and the click region over it.
     */
    private static int addButton(WidgetSet screen, int x, int y, String label)
    {
        screen.addSprite(x, y, 100, 28);
        screen.addLabel(x, y, label, 1, true);
        // The outline's id is returned, so consumeClick on it reports clicks on the button.
        return screen.addRectOutline(x, y, 100, 28);
    }

    private void showScreen(boolean chat)
    {
        loggedIn = chat;
        widgets = chat ? chatScreen : loginScreen;
        // Focus goes to the first input of the screen shown, so typing lands there at once.
        widgets.setFocus(chat ? chatInput : nameInput);
    }

    protected void handleInputs()
    {
        // Any press since the last frame is passed as 1 and then cleared, so each press is acted
        // on once even while the button is held.
        widgets.updateMouse(mouseX, mouseY, lastMouseButton != 0 ? 1 : 0, mouseButton);
        lastMouseButton = 0;
        // Drains every key typed since the last frame.
        for(int key; (key = nextKey()) != 0; )
            widgets.handleKey(key);
        if(!loggedIn)
        {
            // | and not ||: both clicks are taken, so neither is left for later
            if(widgets.consumeClick(loginButton) | widgets.consumeClick(passwordInput))
                login(widgets.getText(nameInput), widgets.getText(passwordInput), false);
            // While logged out nothing is read from the server.
            return;
        }
        // A text input reports Enter through consumeClick, as GameClientTest relies on; the line
        // goes out as Latin-1 bytes and the input is emptied.
        if(widgets.consumeClick(chatInput))
        {
            byte[] text = widgets.getText(chatInput).getBytes(StandardCharsets.ISO_8859_1);
            sendBytes(text, text.length);
            widgets.setText(chatInput, "");
        }
        if(widgets.consumeClick(logoutButton))
        {
            logout();
            // Returns before pollServer, so nothing is read after logging out.
            return;
        }
        pollServer();
    }

    protected void draw()
    {
        // Clears the image to black first, since each screen draws only its widgets.
        canvas.fillRect(0, 0, WIDTH, HEIGHT, 0);
        widgets.drawAll();
        Graphics g = getGraphics();
        canvas.draw(g, 0, 0);
        g.dispose();
    }

    protected void onLoginMessage(String line1, String line2)
    {
        // Writes to loginScreen rather than widgets, so a message that comes while the chat screen
        // is shown is still there after logging out.
        loginScreen.setText(statusLine1, line1);
        loginScreen.setText(statusLine2, line2);
    }

    protected void onLoggedIn()
    {
        showScreen(true);
    }

    protected void onLoggedOut()
    {
        showScreen(false);
    }

    protected void onChatMessage(String message)
    {
        chatScreen.addItem(chatList, message, true);
    }
}
