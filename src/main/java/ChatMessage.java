/*
 * Turns a slice of a byte array into a String, one Latin-1 character per byte.
 */
import java.nio.charset.StandardCharsets;

/**
 * The text of a chat or private message, one byte a character.
 */
public class ChatMessage
{
    public static String decode(byte[] buffer, int offset, int length)
    {
        return new String(buffer, offset, length, StandardCharsets.ISO_8859_1);
    }
}
