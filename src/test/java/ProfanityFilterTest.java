/*
 * Runs maskProfanity against filter tables loaded once, before every test, by
 * Client.loadFilterTables. Each listed word becomes asterisks of the same length, while exception
 * pairs, split words and domain endings follow their own rules.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProfanityFilterTest
{
    @BeforeClass
    public static void loadTheShippedTables() throws Exception
    {
        Client.loadFilterTables();
    }

    @Test
    public void theShippedWordsAreMasked()
    {
        assertEquals("oh **** it, **** and **** that ****", ProfanityFilter.maskProfanity("oh darn it, drat and heck that crud"));
        // Upper case and digits standing for letters still match, so "D4rn" is masked like "darn".
        assertEquals("**** and **** that", ProfanityFilter.maskProfanity("D4rn and h3ck that"));
    }

    @Test
    public void aWordInsideItsExceptionPairIsLeftAlone()
    {
        // "heck" sits inside both words here, yet neither is masked.
        assertEquals("checking the checks", ProfanityFilter.maskProfanity("checking the checks"));
    }

    @Test
    public void aSplitWordStandsWhenTheWordsAroundItAreListed()
    {
        assertEquals("mad rat", ProfanityFilter.maskProfanity("mad rat"));
        // The masked span "d rat" takes 5 asterisks because it crosses the space.
        assertEquals("be*****", ProfanityFilter.maskProfanity("bed rat"));
    }

    @Test
    public void aDomainEndingMasksTheNameBeforeIt()
    {
        assertEquals("see ******** now", ProfanityFilter.maskProfanity("see site.com now"));
        // "com" on its own is no domain ending, while "site.com" is masked whole, dot included,
        // with 8 asterisks.
        assertEquals("com on", ProfanityFilter.maskProfanity("com on"));
    }
}
