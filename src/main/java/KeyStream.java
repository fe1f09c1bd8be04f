/*
 * Wraps Commons Math's ISAAC generator: the constructor seeds it with an int array and next
 * returns its next int.
 */
import org.apache.commons.math3.random.ISAACRandom;

/**
 * The key stream that ciphers packet opcodes: an ISAAC generator seeded with the session keys.
 */
public class KeyStream
{
    private final ISAACRandom random;

    public KeyStream(int[] seed)
    {
        random = new ISAACRandom(seed);
    }

    public final int next()
    {
        return random.nextInt();
    }
}
