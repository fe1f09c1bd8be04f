/*
 * Each loop pass waits up to 20 ms for a connection, then polls every account with a stream, until
 * closing the listener makes accept throw. A login gets a random nonzero 64-bit key and about 5
 * seconds to answer with a packet whose RSA block must decrypt to a leading 10, that key, and a
 * known name with its password. Success drops any earlier session after sending it 112, keys the
 * cipher with four ints from the block, then sends friends, ignores and values. Polled packets are
 * counted by decoded opcode, then update lists, relay messages or store values.
 */
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import strings.StringTable;

/**
 * Stand-in for the game server, which is not part of this program: it plays the server's part for
 * GameClient on this machine, on the loopback address only, for the accounts it is given, with
 * all its state in memory. One thread admits logins and polls every online account about every
 * 20 ms.
 *
 * Usage: GameServer [port] [name:password ...] (port 43594 unless given; 0 takes any free port)
 */
public class GameServer implements Runnable
{
    /**
     * The packets received from logged-in clients, counted by opcode.
     */
    public final int[] received = new int[256];
    private final ServerSocket listener;
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final BigInteger modulus = new BigInteger(StringTable.get(1964));
    private final BigInteger privateExponent;
    private final SecureRandom random = new SecureRandom();
    private final byte[] packet = new byte[5000];
    private int messageId;

    private static final class Account
    {
        final String name;
        final String password;
        final long hash;
        final List<Long> friends = new ArrayList<>();
        final List<Long> ignores = new ArrayList<>();
        final byte[] values = new byte[4];
        /**
         * The session's socket and stream while the account is online, else null.
         */
        Socket socket;
        PacketStream stream;

        Account(String name, String password)
        {
            this.name = name;
            this.password = password;
            hash = DataUtil.encodeName(name);
        }
    }

    public static void main(String[] args) throws IOException
    {
        boolean portGiven = args.length > 0 && args[0].indexOf(':') < 0;
        int port = portGiven ? Integer.parseInt(args[0]) : 43594;
        GameServer server = new GameServer(port, Arrays.copyOfRange(args, portGiven ? 1 : 0, args.length));
        System.out.println("GameServer listening on port " + server.getPort());
        server.run();
    }

    public GameServer(int port, String... logins) throws IOException
    {
        for(String login : logins)
        {
            int colon = login.indexOf(':');
            Account account = new Account(login.substring(0, colon), login.substring(colon + 1));
            accounts.put(account.hash, account);
        }
        Properties key = new Properties();
        try(InputStream in = GameServer.class.getResourceAsStream("/GameServer.properties"))
        {
            key.load(in);
        }
        privateExponent = new BigInteger(key.getProperty("privateExponent"));
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        listener.setSoTimeout(20);
    }

    public int getPort()
    {
        return listener.getLocalPort();
    }

    /**
     * Runs the server on a daemon thread.
     */
    public void start()
    {
        Thread thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stops listening; the server's thread then closes every session.
     */
    public void close() throws IOException
    {
        listener.close();
    }

    public void run()
    {
        try
        {
            while(true)
            {
                try
                {
                    admit(listener.accept());
                }
                catch(SocketTimeoutException idle)
                {
                }
                for(Account account : accounts.values())
                    if(account.stream != null)
                        poll(account);
            }
        }
        catch(IOException closed)
        {
            for(Account account : accounts.values())
                if(account.socket != null)
                    closeQuietly(account.socket);
        }
    }

    /**
     * Sends the server key, reads the login packet and answers its status: 0 for a known name
     * and its password, else 3.
     */
    private void admit(Socket socket)
    {
        try
        {
            socket.setTcpNoDelay(true);
            PacketStream stream = new PacketStream(socket, null);
            long serverKey;
            do
                serverKey = random.nextLong();
            while(serverKey == 0L);
            PacketBuffer key = new PacketBuffer(new byte[8]);
            key.writeInt((int)(serverKey >> 32));
            key.writeInt((int)serverKey);
            stream.writeChunk(key.buffer, 0, key.position);
            int length = 0;
            for(int waited = 0; length == 0 && waited < 5000; waited += 5)
                if((length = stream.readPacket(packet)) == 0)
                    Thread.sleep(5);
            if(length == 0)
            {
                socket.close();
                return;
            }
            // opcode 0, reconnect byte, revision short, applet byte, then the RSA block
            byte[] block = Arrays.copyOfRange(packet, 6, 6 + (packet[5] & 0xff));
            PacketBuffer plain = new PacketBuffer(new BigInteger(block).modPow(privateExponent, modulus).toByteArray());
            int[] keys = new int[4];
            boolean valid = plain.readUnsignedByte() == 10;
            for(int i = 0; i < keys.length; i++)
                keys[i] = plain.readInt();
            valid &= keys[2] == (int)(serverKey >> 32) && keys[3] == (int)serverKey;
            plain.readInt();
            String name = readLine(plain).trim();
            String password = readLine(plain).trim();
            Account account = accounts.get(DataUtil.encodeName(name));
            if(!valid || account == null || !account.password.equals(password))
            {
                stream.writeChunk(new byte[] {3}, 0, 1);
                socket.close();
                return;
            }
            stream.writeChunk(new byte[] {0}, 0, 1);
            if(account.stream != null)
            {
                account.stream.newPacket(112);
                account.stream.flushPacket();
                logout(account);
            }
            account.socket = socket;
            account.stream = stream;
            stream.initCipher(keys);
            stream.newPacket(69);
            stream.putByte(account.friends.size());
            for(long friend : account.friends)
            {
                stream.putLong(friend);
                stream.putByte(onlineFlag(friend));
            }
            stream.finishPacket();
            stream.newPacket(76);
            stream.putByte(account.ignores.size());
            for(long ignored : account.ignores)
                stream.putLong(ignored);
            stream.finishPacket();
            sendValues(account);
            stream.newPacket(48);
            stream.finishPacket();
            announce(account, 1);
        }
        catch(IOException | RuntimeException | InterruptedException failed)
        {
            closeQuietly(socket);
        }
    }

    private static String readLine(PacketBuffer buffer)
    {
        int start = buffer.position;
        while(buffer.buffer[buffer.position] != '\n')
            buffer.position++;
        return ChatMessage.decode(buffer.buffer, start, buffer.position++ - start);
    }

    /**
     * Handles at most one packet of the account's session, then flushes what waits for it.
     */
    private void poll(Account account)
    {
        PacketStream stream = account.stream;
        int length = stream.readPacket(packet);
        if(length > 0)
        {
            int opcode = stream.decodeOpcode(packet[0] & 0xff);
            received[opcode]++;
            handle(account, opcode, length);
        }
        if(account.stream == stream)
            try
            {
                stream.flushIfNeeded(0);
            }
            catch(IOException failed)
            {
                logout(account);
            }
    }

    private void handle(Account account, int opcode, int length)
    {
        long hash = DataUtil.getLong(packet, 1);
        if(opcode == 103)
            logout(account);
        else if(opcode == 63)
        {
            if(!account.friends.contains(hash))
                account.friends.add(hash);
            sendFlag(account, hash, onlineFlag(hash));
        }
        else if(opcode == 174)
            account.friends.remove(Long.valueOf(hash));
        else if(opcode == 200 && !account.ignores.contains(hash))
            account.ignores.add(hash);
        else if(opcode == 68)
            account.ignores.remove(Long.valueOf(hash));
        else if(opcode == 123)
        {
            byte[] line = (account.name + ": " + ChatMessage.decode(packet, 1, length - 1)).getBytes(StandardCharsets.ISO_8859_1);
            for(Account other : accounts.values())
                if(other.stream != null && !other.ignores.contains(account.hash))
                {
                    other.stream.newPacket(155);
                    other.stream.putBytes(line, 0, line.length);
                    other.stream.finishPacket();
                }
        }
        else if(opcode == 128)
        {
            Account recipient = accounts.get(hash);
            if(recipient != null && recipient.stream != null && !recipient.ignores.contains(account.hash))
            {
                recipient.stream.newPacket(110);
                recipient.stream.putLong(account.hash);
                recipient.stream.writeInt(++messageId);
                recipient.stream.putBytes(packet, 9, length - 9);
                recipient.stream.finishPacket();
            }
        }
        else if(opcode == 219)
        {
            System.arraycopy(packet, 1, account.values, 0, account.values.length);
            sendValues(account);
        }
    }

    private void logout(Account account)
    {
        closeQuietly(account.socket);
        account.socket = null;
        account.stream = null;
        announce(account, 0);
    }

    private int onlineFlag(long hash)
    {
        Account account = accounts.get(hash);
        return account != null && account.stream != null ? 1 : 0;
    }

    /**
     * Tells every online account that has this one as a friend its new online flag.
     */
    private void announce(Account account, int flag)
    {
        for(Account other : accounts.values())
            if(other.stream != null && other.friends.contains(account.hash))
                sendFlag(other, account.hash, flag);
    }

    private static void sendFlag(Account account, long friend, int flag)
    {
        account.stream.newPacket(252);
        account.stream.putLong(friend);
        account.stream.putByte(flag);
        account.stream.finishPacket();
    }

    private static void sendValues(Account account)
    {
        account.stream.newPacket(134);
        account.stream.putBytes(account.values, 0, account.values.length);
        account.stream.finishPacket();
    }

    private static void closeQuietly(Socket socket)
    {
        try
        {
            socket.close();
        }
        catch(IOException ignored)
        {
        }
    }
}
