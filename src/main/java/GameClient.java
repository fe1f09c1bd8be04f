/*
 * Connects to a game server, logs in, and then exchanges small packets that keep friend and ignore
 * lists, chat and status values up to date. login opens a PacketStream and reads a 64-bit server
 * key. It sends the credentials and keys in a block built with writeRsa, calls initCipher with
 * those keys, and reacts to a status byte. pollServer is then called repeatedly to send
 * keepalives, flush output, and read at most one packet per call into receiveBuffer for
 * handlePacket. The local friend and ignore arrays change both from server packets and from the
 * add and remove methods, which send their request first.
 */
import strings.StringTable;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

public class GameClient extends GameShell
{

    /**
     * Runs one login attempt. reconnecting marks a reconnect, which resends the stored credentials,
     * suppresses the normal status messages, and ends the session with onLoggedOut on failure.
     */
    protected final void login(String username, String password, boolean reconnecting)
    {
        // A positive loginDelay only changes the message shown here; the login still goes ahead.
        if(loginDelay > 0)
            onLoginMessage(StringTable.get(7725), StringTable.get(7740));
        try
        {
            // The raw names are kept in fields for retries and reconnects, while the locals are
            // replaced by the formatString result with 20 for sending.
            this.username = username;
            username = DataUtil.formatString(username, 20);
            this.password = password;
            password = DataUtil.formatString(password, 20);
            // A blank name is refused before any connection is made.
            if(username.trim().length() == 0)
            {
                onLoginMessage(StringTable.get(7761), StringTable.get(7792));
                return;
            }
            if(reconnecting)
                showDialog(StringTable.get(7826), StringTable.get(7858));
            else
                onLoginMessage(StringTable.get(7725), StringTable.get(7740));
            // Any earlier connection is closed before a new one is opened.
            if(connection != null)
                connection.close();
            connection = new PacketStream(openSocket(host, port), this);
            connection.maxCalls = connectionFlag;
            long serverKey = connection.readLong();
            sessionId = serverKey;
            // A server key of 0 means the connection was refused.
            if(serverKey == 0L)
            {
                connection.close();
                onLoginMessage(StringTable.get(7885), StringTable.get(7907));
                return;
            }
            System.out.println(StringTable.get(7938) + serverKey);
            int fromApplet = 0;
            try
            {
                // fromApplet becomes 1 only when running as an applet whose parameter matches. Any
                // exception, such as equals on a missing parameter, leaves it 0.
                if(isApplet() && getParameter(StringTable.get(7957)).equals(StringTable.get(7965)))
                    fromApplet = 1;
            }
            catch(Exception _ex) { }
            // Two random ints plus the high and low halves of the server key; the same four values
            // go into the encrypted block and later to initCipher.
            int loginKeys[] = new int[4];
            loginKeys[0] = random.nextInt(99999999);
            loginKeys[1] = random.nextInt(99999999);
            loginKeys[2] = (int)(serverKey >> 32);
            loginKeys[3] = (int)serverKey;
            // The block holds the byte 10, the four keys, getVersion(), then the username and
            // password. It is passed to writeRsa with the static modulus and exponent.
            PacketBuffer loginAuth = new PacketBuffer(new byte[500]);
            loginAuth.position = 0;
            loginAuth.writeByte(10);
            loginAuth.writeInt(loginKeys[0]);
            loginAuth.writeInt(loginKeys[1]);
            loginAuth.writeInt(loginKeys[2]);
            loginAuth.writeInt(loginKeys[3]);
            loginAuth.writeInt(getVersion());
            loginAuth.writeLine(username);
            loginAuth.writeLine(password);
            loginAuth.writeRsa(rsaModulus, rsaExponent);
            // Outer packet with opcode 0: the reconnect flag, revision as a short, fromApplet,
            // then the block bytes.
            connection.newPacket(0);
            if(reconnecting)
                connection.putByte(1);
            else
                connection.putByte(0);
            connection.putShort(revision);
            connection.putByte(fromApplet);
            connection.putBytes(loginAuth.buffer, 0, loginAuth.position);
            connection.flushPacket();
            // initCipher runs only after the login packet has been flushed.
            connection.initCipher(loginKeys);
            int status = connection.readByte();
            System.out.println(StringTable.get(7967) + status);
            // Status 25 and 0 both log in, setting loginState to 1 and 0, and status 1 calls
            // onLoginPending; each of these resets retryCount.
            if(status == 25)
            {
                loginState = 1;
                retryCount = 0;
                onLoggedIn();
                return;
            }
            if(status == 0)
            {
                loginState = 0;
                retryCount = 0;
                onLoggedIn();
                return;
            }
            if(status == 1)
            {
                retryCount = 0;
                onLoginPending();
                return;
            }
            // On a reconnect, any other status clears the saved credentials and ends the session
            // without a message.
            if(reconnecting)
            {
                this.username = "";
                this.password = "";
                onLoggedOut();
                return;
            }
            if(status == -1)
                onLoginMessage(StringTable.get(7983), StringTable.get(8006));
            else
            if(status == 3)
                onLoginMessage(StringTable.get(8023), StringTable.get(8053));
            else
            if(status == 4)
                onLoginMessage(StringTable.get(8088), StringTable.get(8124));
            else
            if(status == 5)
                onLoginMessage(StringTable.get(8151), StringTable.get(8180));
            else
            if(status == 6)
                onLoginMessage(StringTable.get(8204), StringTable.get(8242));
            else
            if(status == 7)
                onLoginMessage(StringTable.get(8276), StringTable.get(8301));
            else
            if(status == 8)
                onLoginMessage(StringTable.get(7983), StringTable.get(8331));
            else
            if(status == 9)
                onLoginMessage(StringTable.get(7983), StringTable.get(8355));
            else
            if(status == 10)
                onLoginMessage(StringTable.get(8384), StringTable.get(8124));
            else
            if(status == 11)
                onLoginMessage(StringTable.get(8417), StringTable.get(8447));
            else
            if(status == 12)
                onLoginMessage(StringTable.get(8484), StringTable.get(8447));
            else
            if(status == 14)
            {
                // Status 14 also sets loginDelay to 1500.
                onLoginMessage(StringTable.get(8514), StringTable.get(8551));
                loginDelay = 1500;
            } else
            if(status == 15)
                onLoginMessage(StringTable.get(8580), StringTable.get(8607));
            else
            if(status == 16)
                onLoginMessage(StringTable.get(8630), StringTable.get(8665));
            else
            if(status == 17)
                onLoginMessage(StringTable.get(8682), StringTable.get(8716));
            else
                onLoginMessage(StringTable.get(7983), StringTable.get(8741));
        }
        catch(Exception exception)
        {
            // A thrown exception, such as a socket or read error, is retried after a 5 second
            // pause while retryCount is positive. Each retry is a nested call that uses the saved
            // raw credentials.
            System.out.println(exception);
            if(retryCount > 0)
            {
                try
                {
                    Thread.sleep(5000L);
                }
                catch(Exception _ex) { }
                retryCount--;
                login(this.username, this.password, reconnecting);
                return;
            }
            if(reconnecting)
            {
                this.username = "";
                this.password = "";
                onLoggedOut();
                return;
            } else
            {
                onLoginMessage(StringTable.get(8768), StringTable.get(8794));
                return;
            }
        }
    }

    /**
     * Sends opcode 103 if connected, ignoring an IOException, and clears the credentials and calls
     * onLoggedOut either way.
     */
    protected final void logout()
    {
        if(connection != null)
            try
            {
                connection.newPacket(103);
                connection.flushPacket();
            }
            catch(IOException _ex) { }
        username = "";
        password = "";
        onLoggedOut();
    }

    protected void reconnect()
    {
        System.out.println(StringTable.get(9795));
        // Allows up to 10 retries after exceptions before login gives up and calls onLoggedOut; a
        // refusing status byte ends the session at once.
        retryCount = 10;
        login(username, password, true);
    }

    /**
     * Paints a 280 by 50 black box with a white border straight onto the component's Graphics, and
     * centres the two lines on x = 256 at y 162 and 182. Font style 1 is bold.
     */
    protected final void showDialog(String line1, String line2)
    {
        Graphics g = getGraphics();
        Font font = new Font(StringTable.get(2326), 1, 15);
        g.setColor(Color.black);
        g.fillRect(116, 147, 280, 50);
        g.setColor(Color.white);
        g.drawRect(116, 147, 280, 50);
        drawCenteredString(g, line1, font, 256, 162);
        drawCenteredString(g, line2, font, 256, 182);
        g.dispose();
    }

    /**
     * Called repeatedly: each call may send a keepalive, flushes output, and handles at most one
     * incoming packet.
     */
    protected final void pollServer()
    {
        long time = System.currentTimeMillis();
        // Pending writes reset lastPoll, so they count as activity.
        if(connection.hasPendingWrites())
            lastPoll = time;
        // send a keepalive packet after five idle seconds
        if(time - lastPoll > 5000L)
        {
            lastPoll = time;
            connection.newPacket(10);
            connection.finishPacket();
        }
        try
        {
            // A write failure starts reconnect instead of reading.
            connection.flushIfNeeded(20);
        }
        catch(IOException _ex)
        {
            reconnect();
            return;
        }
        if(!isReady())
            return;
        // The first byte is the opcode, masked to 0 to 255 before decodeOpcode maps it.
        int len = connection.readPacket(receiveBuffer);
        if(len > 0)
            handlePacket(receiveBuffer[0] & 0xff, len);
    }

    /**
     * Dispatches on the decoded opcode, and opcodes not handled here go to onOtherPacket. 155 and
     * 112 do not return, so those packets reach onOtherPacket as well.
     */
    private final void handlePacket(int ptype, int len)
    {
        ptype = connection.decodeOpcode(ptype);
        if(ptype == 155)
            onChatMessage(new String(receiveBuffer, 1, len - 1));
        if(ptype == 112)
            logout();
        if(ptype == 48)
        {
            onSettingsUpdate();
            return;
        }
        if(ptype == 69)
        {
            // Full friend list: a count byte, then 9-byte entries of an 8-byte name hash and a
            // flag. Entry l has its hash at 2 + 9l and its flag at 10 + 9l, and the count is
            // capped at the array size.
            friendCount = Math.min(DataUtil.unsignedByte(receiveBuffer[1]), friendHashes.length);
            for(int l = 0; l < friendCount; l++)
            {
                friendHashes[l] = DataUtil.getLong(receiveBuffer, 2 + l * 9);
                friendFlags[l] = DataUtil.unsignedByte(receiveBuffer[10 + l * 9]);
            }
            sortFriends();
            return;
        }
        if(ptype == 252)
        {
            // Single friend update. A listed hash has its flag changed, with a message when the
            // flag goes from 0 to non-zero or back. An unknown hash is appended, with a message,
            // if there is room.
            long hash = DataUtil.getLong(receiveBuffer, 1);
            int flag = receiveBuffer[9] & 0xff;
            for(int l = 0; l < friendCount; l++)
                if(friendHashes[l] == hash)
                {
                    if(friendFlags[l] == 0 && flag != 0)
                        onChatMessage(StringTable.get(3223) + DataUtil.decodeName(hash) + StringTable.get(9870));
                    if(friendFlags[l] != 0 && flag == 0)
                        onChatMessage(StringTable.get(3223) + DataUtil.decodeName(hash) + StringTable.get(9885));
                    friendFlags[l] = flag;
                    sortFriends();
                    return;
                }
            if(friendCount >= friendHashes.length)
                return;
            friendHashes[friendCount] = hash;
            friendFlags[friendCount] = flag;
            friendCount++;
            onChatMessage(StringTable.get(3223) + DataUtil.decodeName(hash) + StringTable.get(9901));
            sortFriends();
            return;
        }
        if(ptype == 76)
        {
            // Ignore list: a count byte, then 8-byte hashes from offset 2, capped at the array
            // size.
            ignoreCount = Math.min(DataUtil.unsignedByte(receiveBuffer[1]), ignoreHashes.length);
            for(int i1 = 0; i1 < ignoreCount; i1++)
                ignoreHashes[i1] = DataUtil.getLong(receiveBuffer, 2 + i1 * 8);
            return;
        }
        if(ptype == 134)
        {
            // The bytes are stored signed, so values above 127 become negative.
            statusA = receiveBuffer[1];
            statusB = receiveBuffer[2];
            statusC = receiveBuffer[3];
            statusD = receiveBuffer[4];
            return;
        }
        if(ptype == 110)
        {
            // Private message with the sender hash at 1, the message id at 9 and the text from 13.
            // Ids among the last 100 seen are dropped; because the ring starts filled with zeros,
            // an id of 0 is always dropped.
            long hash = DataUtil.getLong(receiveBuffer, 1);
            int id = DataUtil.getInt(receiveBuffer, 9);
            for(int l = 0; l < 100; l++)
                if(recentMessageIds[l] == id)
                    return;

            recentMessageIds[recentIndex] = id;
            // recentIndex wraps at 100, overwriting the oldest id.
            recentIndex = (recentIndex + 1) % 100;
            String s = ChatMessage.decode(receiveBuffer, 13, len - 13);
            s = ProfanityFilter.maskProfanity(s);
            onChatMessage(StringTable.get(3223) + DataUtil.decodeName(hash) + StringTable.get(9938) + s);
            return;
        }
        onOtherPacket(ptype, len, receiveBuffer);
    }

    // bubble sort of the friends list by flag, highest first
    private final void sortFriends()
    {
        boolean swapped = true;
        int tempFlag;
        long tempName;
        while(swapped)
        {
            swapped = false;
            // The strict comparison keeps equal flags in order, and the hashes are swapped
            // alongside so each hash stays paired with its flag.
            for(int j = 0; j < friendCount - 1; j++)
                if(friendFlags[j] < friendFlags[j + 1])
                {
                    tempFlag = friendFlags[j];
                    friendFlags[j] = friendFlags[j + 1];
                    friendFlags[j + 1] = tempFlag;
                    tempName = friendHashes[j];
                    friendHashes[j] = friendHashes[j + 1];
                    friendHashes[j + 1] = tempName;
                    swapped = true;
                }

        }
    }

    /**
     * Sends opcode 219 followed by four single bytes.
     */
    protected final void sendFourBytes(int byte1, int byte2, int byte3, int byte4)
    {
        connection.newPacket(219);
        connection.putByte(byte1);
        connection.putByte(byte2);
        connection.putByte(byte3);
        connection.putByte(byte4);
        connection.finishPacket();
    }

    /**
     * The request is sent whether or not the name is already listed. The local list gains the name
     * only if it is absent and there are fewer than 50 entries.
     */
    protected final void addIgnore(String name)
    {
        long nameHash = DataUtil.encodeName(name);
        connection.newPacket(200);
        connection.putLong(nameHash);
        connection.finishPacket();
        for(int j = 0; j < ignoreCount; j++)
            if(ignoreHashes[j] == nameHash)
                return;

        if(ignoreCount >= 50)
        {
            return;
        } else
        {
            ignoreHashes[ignoreCount++] = nameHash;
            return;
        }
    }

    /**
     * Sends the removal, then deletes the first matching hash locally by shifting later entries
     * down one place.
     */
    protected final void removeIgnore(long name)
    {
        connection.newPacket(68);
        connection.putLong(name);
        connection.finishPacket();
        for(int j = 0; j < ignoreCount; j++)
            if(ignoreHashes[j] == name)
            {
                ignoreCount--;
                for(int l = j; l < ignoreCount; l++)
                    ignoreHashes[l] = ignoreHashes[l + 1];

                break;
            }
    }

    /**
     * Sends opcode 63 first. Locally the name is added with flag 0 only if it is new and there are
     * fewer than 100 entries, and the list is not resorted.
     */
    protected final void addFriend(String name)
    {
        connection.newPacket(63);
        connection.putLong(DataUtil.encodeName(name));
        connection.finishPacket();
        long hash = DataUtil.encodeName(name);
        for(int j = 0; j < friendCount; j++)
            if(friendHashes[j] == hash)
                return;

        if(friendCount >= 100)
        {
            return;
        } else
        {
            friendHashes[friendCount] = hash;
            friendFlags[friendCount] = 0;
            friendCount++;
            return;
        }
    }

    /**
     * Removes the entry from both parallel arrays; the removal message is shown even if the hash
     * was not listed.
     */
    protected final void removeFriend(long name)
    {
        connection.newPacket(174);
        connection.putLong(name);
        connection.finishPacket();
        for(int j = 0; j < friendCount; j++)
            if(friendHashes[j] == name)
            {
                friendCount--;
                for(int l = j; l < friendCount; l++)
                {
                    friendHashes[l] = friendHashes[l + 1];
                    friendFlags[l] = friendFlags[l + 1];
                }

                break;
            }

        onChatMessage(StringTable.get(3223) + DataUtil.decodeName(name) + StringTable.get(4330));
    }

     /**
      * Opcode 128: an 8-byte recipient hash followed by len bytes of the message.
      */
     protected final void sendRecipient(long recipient, byte[] message, int len)
     {
         connection.newPacket(128);
         connection.putLong(recipient);
         connection.putBytes(message, 0, len);
         connection.finishPacket();
     }

    /**
     * Opcode 123 followed by len raw bytes.
     */
    protected final void sendBytes(byte buffer[], int len)
    {
        connection.newPacket(123);
        connection.putBytes(buffer, 0, len);
        connection.finishPacket();
    }

    /**
     * Receives the opcodes handlePacket does not handle; buffer still holds the raw opcode byte at
     * index 0.
     */
    protected void onOtherPacket(int ptype, int len, byte buffer[])
    {
    }

    protected void onChatMessage(String s)
    {
    }

    /**
     * This is final and empty, so subclasses can't react to status 1.
     */
    protected final void onLoginPending()
    {
    }

    protected void onLoggedIn()
    {
    }

    protected void onLoggedOut()
    {
    }

    protected void onLoginMessage(String line1, String line2)
    {
    }

    protected void onSettingsUpdate()
    {
    }

    /**
     * Always true and final, so pollServer reads a packet on every call.
     */
    protected final boolean isReady()
    {
        return true;
    }

    /**
     * Sent in the login block; returns 0 unless overridden.
     */
    protected int getVersion()
    {
        return 0;
    }

    /**
     * The array sizes fix the limits: 100 friends, 50 ignores, 100 recent message ids and a
     * 5000-byte receive buffer.
     */
    public GameClient()
    {
        host = StringTable.get(2197);
        port = 43594;
        username = "";
        password = "";
        receiveBuffer = new byte[5000];
        friendHashes = new long[100];
        friendFlags = new int[100];
        ignoreHashes = new long[50];
        recentMessageIds = new int[100];
    }

    public int friendCount;
    public long friendHashes[];
    public int friendFlags[];
    public int ignoreCount;
    public long ignoreHashes[];
    public int statusA;
    public int statusB;
    public int statusC;
    public int statusD;
    /**
     * Modulus and exponent for writeRsa, parsed as decimal strings from StringTable.
     */
    private static BigInteger rsaModulus = new BigInteger(StringTable.get(1964));
    private static BigInteger rsaExponent = new BigInteger(StringTable.get(2042));
    private static final SecureRandom random = new SecureRandom();
    /**
     * Server key from the most recent login attempt.
     */
    public long sessionId;
    /**
     * Set to 1500 by status 14; it is only read to pick the opening message in login.
     */
    public int loginDelay;
    public String host;
    public int port;
    String username;
    String password;
    public PacketStream connection;
    byte receiveBuffer[];
    /**
     * Retries remaining after exceptions in login; set by reconnect and reset on a successful
     * status.
     */
    int retryCount;
    /**
     * Sent as a short in the login packet.
     */
    public static int revision = 1;
    public static int connectionFlag;
    public int loginState;
    /**
     * Time of the last activity, used to space keepalives five seconds apart.
     */
    long lastPoll;
    private final int length = 100;
    /**
     * Ring of the last 100 private message ids, written at recentIndex.
     */
    private int recentMessageIds[];
    private int recentIndex;

}
