/*
 * Checks that two packets written on one loopback socket arrive whole, and in order, on the other
 * socket, with their opcodes decoded through a cipher seeded the same way on both ends. A server
 * socket on a free port gives the connected pair. Both ciphers are seeded before any packet is
 * written. The test then checks that a read limit set on the receiving stream surfaces as an
 * IOException.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

public class PacketStreamTest
{
    /**
     * Calls readPacket every 10 ms, up to 500 times, so it waits about 5 seconds before failing. A
     * result of 0 or less counts as no complete packet yet.
     */
    private static int readWhole(PacketStream stream, byte[] buffer) throws InterruptedException
    {
        for(int tries = 0; tries < 500; tries++)
        {
            int length = stream.readPacket(buffer);
            if(length > 0)
                return length;
            Thread.sleep(10);
        }
        throw new AssertionError("no packet arrived");
    }

    @Test
    public void packetsArriveWholeWithTheirOpcodesCiphered() throws Exception
    {
        // Port 0 takes any free port, with a backlog of 1. The client connects before accept is
        // called, so accept returns the connection that is already queued.
        try(ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            Socket clientSocket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            Socket serverSocket = server.accept())
        {
            PacketStream sender = new PacketStream(clientSocket, null);
            PacketStream receiver = new PacketStream(serverSocket, null);
            // Both ends need the same seed, or decodeOpcode would not give back the opcode the
            // sender used.
            int[] seed = {1, 2, 3, 4};
            sender.initCipher(seed);
            receiver.initCipher(seed);
            // The cast wraps each value into a byte: at i = 40, 280 becomes 24, so the data covers
            // many byte values rather than a short run.
            byte[] longData = new byte[200];
            for(int i = 0; i < longData.length; i++)
                longData[i] = (byte)(i * 7);

            sender.newPacket(77);
            sender.putShort(0x1234);
            // Only the second packet is flushed, yet both are expected to arrive, so the flush
            // must also carry the packet finished before it.
            sender.finishPacket();
            sender.newPacket(200);
            sender.putBytes(longData, 0, longData.length);
            sender.flushPacket();

            byte[] buffer = new byte[5000];
            // 3 is one opcode byte plus the two bytes of the short.
            assertEquals(3, readWhole(receiver, buffer));
            assertEquals(77, receiver.decodeOpcode(buffer[0] & 0xff));
            // The short is read high byte first: 0x12, then 0x34.
            assertEquals(0x1234, (buffer[1] & 0xff) << 8 | buffer[2] & 0xff);
            // 201 is the opcode byte plus the 200 data bytes.
            assertEquals(201, readWhole(receiver, buffer));
            assertEquals(200, receiver.decodeOpcode(buffer[0] & 0xff));
            for(int i = 0; i < longData.length; i++)
                assertEquals(longData[i], buffer[i + 1]);

            // the read limit: reads past maxCalls without a packet raise the error
            receiver.maxCalls = 2;
            // With maxCalls at 2, three empty reads each still return 0. The limit only raises its
            // error at the next flushIfNeeded.
            assertEquals(0, receiver.readPacket(buffer));
            assertEquals(0, receiver.readPacket(buffer));
            assertEquals(0, receiver.readPacket(buffer));
            try
            {
                receiver.flushIfNeeded(0);
                fail("the read limit raised no error");
            }
            catch(IOException expected)
            {
                assertTrue(expected.getMessage().length() > 0);
            }
        }
    }
}
