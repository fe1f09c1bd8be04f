package strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the program's hidden string table. The real strings stay hidden: get(n) gives the
 * value that StringTable.properties beside this class holds for n, else the number itself.
 */
public final class StringTable
{
    private static final Properties settings = new Properties();

    static
    {
        try(InputStream in = StringTable.class.getResourceAsStream("StringTable.properties"))
        {
            settings.load(in);
        }
        catch(IOException exception)
        {
            throw new ExceptionInInitializerError(exception);
        }
    }

    public static String get(int n)
    {
        return settings.getProperty(String.valueOf(n), String.valueOf(n));
    }
}
