/*
 * Exercises a WidgetSet of up to 10 widgets drawn on a 512 by 346 canvas: typing into a text
 * input, painting a panel, list capacity, tab focus and list scrolling. In each test a mouse
 * update only takes effect after the following drawAll, so the checks come after that call.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WidgetSetTest
{
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty canvas and
     * widget set.
     */
    private final Canvas canvas = new Canvas(512, 346);
    private final WidgetSet widgets = new WidgetSet(canvas, 10);

    @Test
    public void aClickedMaskedInputTakesTypingBackspaceAndEnter()
    {
        int input = widgets.addTextInput(10, 50, 200, 20, 0, 20, true, true);
        // The press at 15,50 falls on the input added at 10,50, so after drawAll the input takes
        // the keys.
        widgets.updateMouse(15, 50, 1, 1);
        widgets.drawAll();
        // Key 8 is backspace: it removes the 'b', leaving "a".
        for(int key : new int[] {'a', 'b', 8})
            widgets.handleKey(key);
        assertEquals("a", widgets.getText(input));
        assertFalse(widgets.consumeClick(input));
        // Key 10 counts as the input's click, and consumeClick reports it once: false before the
        // key, true after it.
        widgets.handleKey(10);
        assertTrue(widgets.consumeClick(input));
    }

    @Test
    public void drawAllPaintsAPanelsEdgeOnTheCanvas()
    {
        widgets.addFilledRect(100, 100, 40, 40);
        widgets.drawAll();
        // The edge colour shows at x 80, which is 20 pixels, half the 40-pixel width, left of the
        // given x of 100, while 100,100 itself stays black.
        assertEquals(Canvas.rgb(117, 142, 171), canvas.image.getRGB(80, 100) & 0xffffff);
        assertEquals(0, canvas.image.getRGB(100, 100) & 0xffffff);
    }

    @Test
    public void aFullListDropsItsOldestItem()
    {
        int list = widgets.addScrollable(10, 10, 200, 100, 0, 3, true);
        for(String item : new String[] {"a", "b", "c", "d"})
            widgets.addItem(list, item, true);
        // With room for 3 items, the fourth item pushes out "a".
        assertEquals(3, widgets.itemCount[list]);
        assertArrayEquals(new String[] {"b", "c", "d"}, widgets.items[list]);
    }

    @Test
    public void tabMovesTheFocusToTheNextInput()
    {
        int first = widgets.addTextInput(10, 50, 200, 20, 0, 20, false, true);
        widgets.addLabel(10, 80, "between", 0, true);
        int second = widgets.addCenteredTextInput(200, 110, 200, 20, 0, 20, false, true);
        widgets.setFocus(first);
        // Key 9 is tab: the focus skips the label and moves to the second input, so 'x' lands
        // there and the first input stays empty.
        widgets.handleKey(9);
        widgets.handleKey('x');
        assertEquals("", widgets.getText(first));
        assertEquals("x", widgets.getText(second));
    }

    @Test
    public void aListScrolledToItsEndIsClampedAndItsBarMovesIt()
    {
        // 127 pixels of a 12-pixel font show 10 of the 40 rows
        int list = widgets.addScrollable(10, 10, 200, 127, 1, 40, true);
        for(int i = 0; i < 40; i++)
            widgets.addItem(list, "item " + i, true);
        widgets.drawAll();
        // The offset is clamped to 40 rows minus 10 visible, which is 30.
        assertEquals(30, widgets.scrollOffset[list]);

        // A press at 204,16, near the right edge of a list that spans x 10 to 210 and near its
        // top, moves the offset up by one row.
        widgets.updateMouse(204, 16, 0, 1);
        widgets.drawAll();
        assertEquals(29, widgets.scrollOffset[list]);

        // A press lower in the same column, at y 34, sets the offset straight to 0.
        widgets.updateMouse(204, 34, 0, 1);
        widgets.drawAll();
        assertEquals(0, widgets.scrollOffset[list]);
    }
}
