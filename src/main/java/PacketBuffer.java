/*
 * Wraps a byte array with a single cursor, position, that both writes and reads move forward, with
 * no bound but the array's own length.
 */
import java.math.BigInteger;

/**
 * A byte buffer read and written at position, big-endian.
 */
public class PacketBuffer
{
    public byte[] buffer;
    public int position;

    public PacketBuffer(byte[] buffer)
    {
        this.buffer = buffer;
    }

    public final void writeByte(int value)
    {
        // Keeps the low 8 bits, so 0x1ff is written as 0xff.
        buffer[position++] = (byte)value;
    }

    public final void writeInt(int value)
    {
        // High byte first: 0x01020304 goes out as 01 02 03 04.
        writeByte(value >> 24);
        writeByte(value >> 16);
        writeByte(value >> 8);
        writeByte(value);
    }

    public final void writeLine(String line)
    {
        for(int i = 0; i < line.length(); i++)
            writeByte(line.charAt(i));
        writeByte('\n');
    }

    /**
     * Replaces what was written so far by one length byte and the RSA encryption of those bytes.
     */
    public final void writeRsa(BigInteger modulus, BigInteger exponent)
    {
        byte[] plain = new byte[position];
        System.arraycopy(buffer, 0, plain, 0, position);
        // The bytes are read as one signed big-endian number and raised to exponent mod modulus.
        byte[] encrypted = new BigInteger(plain).modPow(exponent, modulus).toByteArray();
        position = 0;
        // Written from the start of the buffer over the plain bytes, with the length in one byte.
        writeByte(encrypted.length);
        System.arraycopy(encrypted, 0, buffer, position, encrypted.length);
        position += encrypted.length;
    }

    public final int readUnsignedByte()
    {
        return buffer[position++] & 0xff;
    }

    public final int readUnsignedShort()
    {
        return (readUnsignedByte() << 8) + readUnsignedByte();
    }

    public final int readInt()
    {
        // Two shorts, high first; the result is negative when the top bit is set.
        return (readUnsignedShort() << 16) + readUnsignedShort();
    }
}
