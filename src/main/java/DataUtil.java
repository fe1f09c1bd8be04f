/**
 * Helpers for the fields of packets and for player names.
 */
public class DataUtil
{
    /**
     * Name characters in the order of their codes; a name packs as a base-37 number of them.
     */
    private static final String NAME_CHARS = " abcdefghijklmnopqrstuvwxyz0123456789";

    public static String formatString(String s, int length)
    {
        // Cuts to length or pads with spaces: ("ab", 4) gives "ab  ", ("abcdef", 4) gives "abcd".
        if(s.length() >= length)
            return s.substring(0, length);
        StringBuilder padded = new StringBuilder(s);
        while(padded.length() < length)
            padded.append(' ');
        return padded.toString();
    }

    public static int unsignedByte(byte b)
    {
        return b & 0xff;
    }

    public static int getInt(byte[] buffer, int offset)
    {
        // Big-endian: bytes 01 02 03 04 read as 0x01020304.
        return (unsignedByte(buffer[offset]) << 24) + (unsignedByte(buffer[offset + 1]) << 16)
            + (unsignedByte(buffer[offset + 2]) << 8) + unsignedByte(buffer[offset + 3]);
    }

    public static long getLong(byte[] buffer, int offset)
    {
        // The low half is masked to stay unsigned; without it a low int with its top bit set would
        // be subtracted from the high half.
        return ((long)getInt(buffer, offset) << 32) + (getInt(buffer, offset + 4) & 0xffffffffL);
    }

    /**
     * Packs a name of up to 12 letters, digits and spaces, case folded, into a long; other
     * characters count as spaces, and leading and trailing spaces are dropped.
     */
    public static long encodeName(String name)
    {
        String folded = name.toLowerCase().trim();
        long hash = 0L;
        for(int i = 0; i < folded.length() && i < 12; i++)
            hash = hash * 37 + Math.max(NAME_CHARS.indexOf(folded.charAt(i)), 0);
        return hash;
    }

    public static String decodeName(long hash)
    {
        StringBuilder name = new StringBuilder();
        for(; hash > 0L; hash /= 37)
            name.insert(0, NAME_CHARS.charAt((int)(hash % 37)));
        return name.toString();
    }
}
