/*
 * Checks that names of up to 12 characters survive packing and unpacking lower-cased, with inner
 * spaces kept.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataUtilTest
{
    @Test
    public void namesPackAndUnpackCaseFolded()
    {
        for(String name : new String[] {"a", "Mod Bob 2", "zzzzzzzzzzzz", "999999999999", "x y"})
            assertEquals(name.toLowerCase(), DataUtil.decodeName(DataUtil.encodeName(name)));
    }
}
