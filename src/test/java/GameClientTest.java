/*
 * Runs GameClient against a GameServer on a free local port with a few accounts, a fresh server
 * per test, and checks login, reconnect, logout, keepalive, chat, ignores, private messages,
 * friends and the status echo. Clients record what their hooks see; nothing reads in the
 * background, so tests call pollServer through pollUntil to let packets arrive. login has its
 * answer by the time it returns, while later effects are waited for, and counts in server.received
 * show that a packet reached the server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameClientTest
{
    /**
     * A GameClient that only records its hooks.
     */
    static class RecordingClient extends GameClient
    {
        final List<String> messages = new ArrayList<>();
        final List<Integer> otherPackets = new ArrayList<>();
        String loginMessage;
        int loggedIn;
        int loggedOut;
        int settingsUpdates;

        RecordingClient(int port)
        {
            this.port = port;
        }

        protected void onLoginMessage(String line1, String line2)
        {
            loginMessage = line1 + " " + line2;
        }

        protected void onLoggedIn()
        {
            loggedIn++;
        }

        protected void onLoggedOut()
        {
            loggedOut++;
        }

        protected void onChatMessage(String message)
        {
            messages.add(message);
        }

        protected void onSettingsUpdate()
        {
            settingsUpdates++;
        }

        protected void onOtherPacket(int opcode, int length, byte[] buffer)
        {
            otherPackets.add(opcode);
        }
    }

    private GameServer server;
    private final List<RecordingClient> clients = new ArrayList<>();

    @BeforeClass
    public static void loadTheFilter() throws Exception
    {
        // Loaded once for the class; the masked private message relies on these tables.
        Client.loadFilterTables();
    }

    @Before
    public void startTheServer() throws Exception
    {
        // Port 0 lets the system pick a free port; each string is a name and its password.
        server = new GameServer(0, "alice:secret", "bob:hunter2", "carol:pass");
        server.start();
    }

    @After
    public void stopTheServer() throws Exception
    {
        // Closes whichever server the field holds, including one a test put there.
        server.close();
    }

    /**
     * A client logged in, once it has handled what the server sends at login, settings last.
     */
    private RecordingClient loggedIn(String name, String password) throws InterruptedException
    {
        RecordingClient client = new RecordingClient(server.getPort());
        client.login(name, password, false);
        // The hook count is checked at once, since login has finished by the time it returns.
        assertEquals(1, client.loggedIn);
        clients.add(client);
        pollUntil(() -> client.settingsUpdates == 1);
        return client;
    }

    /**
     * Polls every client about every 20 ms until the condition holds, or fails after 5 seconds.
     */
    private void pollUntil(BooleanSupplier condition) throws InterruptedException
    {
        // Each round polls every recorded client, not only the one waited on, so the others keep
        // reading what the server sends them.
        for(int waited = 0; !condition.getAsBoolean(); waited += 20)
        {
            // waited grows by 20 per round and leaves out the work done, so the real wait is a
            // little over 5 seconds.
            assertTrue("timed out", waited < 5000);
            for(RecordingClient client : clients)
                client.pollServer();
            Thread.sleep(20);
        }
    }

    private static void sendChat(GameClient client, String text)
    {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        client.sendBytes(bytes, bytes.length);
    }

    @Test
    public void loginAnswersEachOutcome() throws Exception
    {
        loggedIn("alice", "secret");

        RecordingClient wrong = new RecordingClient(server.getPort());
        // A wrong password gets its own two-line login message.
        wrong.login("alice", "guess", false);
        assertEquals("8023 8053", wrong.loginMessage);

        // Port 1 is expected to have no listener, so the connection fails.
        RecordingClient noServer = new RecordingClient(1);
        noServer.login("alice", "secret", false);
        assertEquals("8768 8794", noServer.loginMessage);

        // A plain listener on loopback, not a GameServer, writes eight zero bytes and closes; the
        // login must fail without calling onLoggedIn.
        try(ServerSocket zeroKey = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            RecordingClient aborted = new RecordingClient(zeroKey.getLocalPort());
            new Thread(() -> {
                try(Socket socket = zeroKey.accept())
                {
                    socket.getOutputStream().write(new byte[8]);
                }
                catch(Exception ignored)
                {
                }
            }).start();
            aborted.login("alice", "secret", false);
            assertEquals("7885 7907", aborted.loginMessage);
            assertEquals(0, aborted.loggedIn);
        }
    }

    @Test
    public void reconnectRetriesUntilTheServerIsBack() throws Exception
    {
        RecordingClient alice = loggedIn("alice", "secret");
        // The client is shown in a window while it reconnects, and the window is closed at the
        // end.
        alice.startApplication(512, 346, "reconnect");
        int port = server.getPort();
        server.close();
        Thread restart = new Thread(() -> {
            try
            {
                Thread.sleep(1000);
                // Put in the field so the After method closes the new server.
                server = new GameServer(port, "alice:secret");
                server.start();
            }
            catch(Exception exception)
            {
                throw new RuntimeException(exception);
            }
        });
        restart.start();
        // Blocks until the server is back about a second later; onLoggedIn fires a second time and
        // onLoggedOut not at all.
        alice.reconnect();
        restart.join();
        assertEquals(2, alice.loggedIn);
        assertEquals(0, alice.loggedOut);
        assertEquals("alice", alice.username);

        // a reconnect that the server refuses ends the session and clears the credentials
        alice.password = "changed";
        alice.reconnect();
        SwingUtilities.getWindowAncestor(alice).dispose();
        assertEquals(1, alice.loggedOut);
        assertEquals("", alice.username);
    }

    @Test
    public void logoutReachesTheServerAndASecondLoginForcesTheFirstOut() throws Exception
    {
        RecordingClient alice = loggedIn("alice", "secret");
        alice.logout();
        assertEquals(1, alice.loggedOut);
        assertEquals("", alice.username);
        // received[103] reaching 1 shows the logout got to the server.
        pollUntil(() -> server.received[103] == 1);

        RecordingClient first = loggedIn("bob", "hunter2");
        // The second login is added to the polled clients along with first.
        loggedIn("bob", "hunter2");
        pollUntil(() -> first.loggedOut == 1);
        // first is still polled, so it reads the server's packet 112, passed to onOtherPacket, and
        // logs out.
        assertTrue(first.otherPackets.contains(112));
    }

    @Test
    public void aKeepaliveGoesOutAfterFiveIdleSeconds() throws Exception
    {
        RecordingClient alice = loggedIn("alice", "secret");
        // The first keepalive starts the clock; the second must come at least 4.5 seconds later,
        // 500 ms short of five for polling slack.
        pollUntil(() -> server.received[10] == 1);
        long idleSince = System.currentTimeMillis();
        pollUntil(() -> server.received[10] == 2);
        assertTrue(System.currentTimeMillis() - idleSince >= 4500);
    }

    @Test
    public void chatReachesEveryoneButThoseWhoIgnoreTheSender() throws Exception
    {
        RecordingClient alice = loggedIn("alice", "secret");
        RecordingClient bob = loggedIn("bob", "hunter2");
        sendChat(alice, "hello");
        pollUntil(() -> bob.messages.contains("alice: hello") && alice.messages.contains("alice: hello"));
        // Bob also got a packet with opcode 155, passed to onOtherPacket.
        assertTrue(bob.otherPackets.contains(155));

        // Given in mixed case, later checked as the hash of "alice".
        bob.addIgnore("Alice");
        // Waits for the ignore to reach the server before Alice speaks again.
        pollUntil(() -> server.received[200] == 1);
        sendChat(alice, "still there?");
        byte[] text = "psst".getBytes(StandardCharsets.ISO_8859_1);
        alice.sendRecipient(DataUtil.encodeName("bob"), text, text.length);
        // Alice's own copy and received[128] show both her messages were handled.
        pollUntil(() -> alice.messages.contains("alice: still there?") && server.received[128] == 1);
        // Bob's own line is a marker: once he has it, his list must hold only hello and done, so
        // neither later message from Alice reached him.
        sendChat(bob, "done");
        pollUntil(() -> bob.messages.contains("bob: done"));
        assertEquals(List.of("alice: hello", "bob: done"), bob.messages);

        // A fresh login for bob gets the ignore list back from the server.
        RecordingClient bobAgain = loggedIn("bob", "hunter2");
        pollUntil(() -> bobAgain.ignoreCount == 1);
        assertEquals(DataUtil.encodeName("alice"), bobAgain.ignoreHashes[0]);
    }

    @Test
    public void aPrivateMessageIsMaskedAndARepeatedIdDropped() throws Exception
    {
        RecordingClient alice = loggedIn("alice", "secret");
        RecordingClient bob = loggedIn("bob", "hunter2");
        byte[] text = "oh darn".getBytes(StandardCharsets.ISO_8859_1);
        alice.sendRecipient(DataUtil.encodeName("bob"), text, text.length);
        pollUntil(() -> bob.messages.size() == 1);
        // "darn" comes back as four stars from the filter loaded in loadTheFilter.
        assertEquals("3223alice9938oh ****", bob.messages.get(0));

        // a second server counts its message ids from 1 again
        GameServer other = new GameServer(0, "alice:secret", "bob:hunter2");
        other.start();
        try
        {
            // bob moves to the second server and logs in there; his list keeps the first message.
            bob.port = other.getPort();
            bob.login("bob", "hunter2", false);
            RecordingClient otherAlice = new RecordingClient(other.getPort());
            otherAlice.login("alice", "secret", false);
            clients.add(otherAlice);
            // Same sender and text, and this server's first id repeats the first server's, so bob
            // must drop it.
            otherAlice.sendRecipient(DataUtil.encodeName("bob"), text, text.length);
            sendChat(otherAlice, "after");
            // The public line is a marker; two messages in all means the private one was dropped.
            pollUntil(() -> bob.messages.contains("alice: after"));
            assertEquals(2, bob.messages.size());
        }
        finally
        {
            other.close();
        }
    }

    @Test
    public void friendsAreKeptSortedAndTheirChangesReported() throws Exception
    {
        RecordingClient alice = loggedIn("alice", "secret");
        RecordingClient bob = loggedIn("bob", "hunter2");
        long bobHash = DataUtil.encodeName("bob");
        alice.addFriend("carol");
        alice.addFriend("bob");
        // Waits for the report about bob that the test expects once he is added.
        pollUntil(() -> alice.messages.contains("3223bob9870"));
        // Carol was added first, but bob comes first: bob packs to 2 * 1369 + 15 * 37 + 2 = 3295
        // and carol to 5698345, and the names sort the same way.
        assertEquals(bobHash, alice.friendHashes[0]);
        assertEquals(DataUtil.encodeName("carol"), alice.friendHashes[1]);

        bob.logout();
        // bob logging out makes the server send alice a new report about him.
        pollUntil(() -> alice.messages.contains("3223bob9885"));
        // removeFriend reports at once without a poll, and the count falls from 2 to 1.
        alice.removeFriend(bobHash);
        assertEquals("3223bob4330", alice.messages.get(alice.messages.size() - 1));
        assertEquals(1, alice.friendCount);
    }

    @Test
    public void fourValuesComeBackAsTheStatus() throws Exception
    {
        RecordingClient alice = loggedIn("alice", "secret");
        alice.sendFourBytes(1, 2, 3, -4);
        // Waiting on -4 also shows a negative value comes back with its sign.
        pollUntil(() -> alice.statusD == -4);
        assertEquals(List.of(1, 2, 3), List.of(alice.statusA, alice.statusB, alice.statusC));
    }

    @Test
    public void theStartLogsInThroughItsLoginScreenAndChats() throws Exception
    {
        RecordingClient bob = loggedIn("bob", "hunter2");
        Client client = new Client();
        client.port = server.getPort();
        // port is set before the login click that uses it; no loop thread runs.
        client.startUp();
        client.widgets.setText(client.nameInput, "carol");
        client.widgets.setText(client.passwordInput, "pass");
        // The spot where addButton put the login button, as in ClientTest.
        client.mouseX = 256;
        client.mouseY = 280;
        client.lastMouseButton = 1;
        client.handleInputs();
        assertTrue(client.loggedIn);

        client.widgets.setText(client.chatInput, "hi all");
        // Enter in the chat input makes the next handleInputs send the line.
        client.widgets.handleKey(10);
        // client is not in clients, so this loop drives its handleInputs, which polls the server,
        // next to bob's pollServer.
        for(int waited = 0; !bob.messages.contains("carol: hi all"); waited += 20)
        {
            assertTrue("timed out", waited < 5000);
            client.handleInputs();
            bob.pollServer();
            Thread.sleep(20);
        }
        // The input is emptied once the line is sent.
        assertEquals("", client.widgets.getText(client.chatInput));
    }
}
