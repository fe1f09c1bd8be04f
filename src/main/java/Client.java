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
    WidgetSet widgets;
    int statusLine1;
    int statusLine2;
    int nameInput;
    int passwordInput;
    int loginButton;
    /**
     * The chat screen's widgets are this one and all added after it; the login screen's come
     * before it.
     */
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
        String[] names = {"codes", "fuzzy", "words", "rules"};
        PacketBuffer[] tables = new PacketBuffer[names.length];
        for(int i = 0; i < names.length; i++)
            try(InputStream in = Client.class.getResourceAsStream("/filter/" + names[i] + ".bz2"))
            {
                byte[] data = in.readAllBytes();
                byte[] table = new byte[TABLE_SIZE];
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
            throw new UncheckedIOException(exception);
        }
        canvas = new Canvas(WIDTH, HEIGHT);
        widgets = new WidgetSet(canvas, 20);
        statusLine1 = widgets.addLabel(256, 100, "", 1, true);
        statusLine2 = widgets.addLabel(256, 118, "", 1, true);
        widgets.addLabel(256, 160, "Name:", 1, true);
        nameInput = widgets.addCenteredTextInput(256, 180, 200, 20, 1, 20, false, true);
        widgets.addLabel(256, 210, "Password:", 1, true);
        passwordInput = widgets.addCenteredTextInput(256, 230, 200, 20, 1, 20, true, true);
        loginButton = addButton(256, 280, "Log in");
        chatList = widgets.addScrollable(6, 6, 500, 290, 0, 100, true);
        chatInput = widgets.addTextInput(10, 320, 380, 20, 0, 80, false, true);
        logoutButton = addButton(450, 320, "Log out");
        showScreen(false);
    }

    /**
     * A box, its label and the click region over it.
     */
    private int addButton(int x, int y, String label)
    {
        widgets.addSprite(x, y, 100, 28);
        widgets.addLabel(x, y, label, 1, true);
        return widgets.addRectOutline(x, y, 100, 28);
    }

    private void showScreen(boolean chat)
    {
        loggedIn = chat;
        for(int i = 0; i < widgets.widgetCount; i++)
            if(i >= chatList == chat)
                widgets.show(i);
            else
                widgets.hide(i);
        widgets.setFocus(chat ? chatInput : nameInput);
    }

    protected void handleInputs()
    {
        widgets.updateMouse(mouseX, mouseY, lastMouseButton != 0 ? 1 : 0, mouseButton);
        lastMouseButton = 0;
        for(int key; (key = nextKey()) != 0; )
            widgets.handleKey(key);
        if(!loggedIn)
        {
            // | and not ||: both clicks are taken, so neither is left for later
            if(widgets.consumeClick(loginButton) | widgets.consumeClick(passwordInput))
                login(widgets.getText(nameInput), widgets.getText(passwordInput), false);
            return;
        }
        if(widgets.consumeClick(chatInput))
        {
            byte[] text = widgets.getText(chatInput).getBytes(StandardCharsets.ISO_8859_1);
            sendBytes(text, text.length);
            widgets.setText(chatInput, "");
        }
        if(widgets.consumeClick(logoutButton))
        {
            logout();
            return;
        }
        pollServer();
    }

    protected void draw()
    {
        canvas.fillRect(0, 0, WIDTH, HEIGHT, 0);
        widgets.drawAll();
        Graphics g = getGraphics();
        canvas.draw(g, 0, 0);
        g.dispose();
    }

    protected void onLoginMessage(String line1, String line2)
    {
        widgets.setText(statusLine1, line1);
        widgets.setText(statusLine2, line2);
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
        widgets.addItem(chatList, message, true);
    }
}
