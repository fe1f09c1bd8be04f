/*
 * Keeps up to capacity widgets as parallel arrays indexed by the id each add method returns, with
 * type[] choosing how drawAll renders a slot and how input affects it. Each frame the caller feeds
 * updateMouse and then drawAll. Several draw methods act on the latched mouseState, setting focus,
 * selection and clicked flags, and drawAll clears it afterwards, so a click counts in one frame
 * only. Results are read back with consumeClick, getText and getHoverIndex, while handleKey edits
 * the text of the widget in focusIndex. All colours are derived once in the constructor from the
 * static scale factors.
 */
import strings.StringTable;

public class WidgetSet
{

  protected Canvas    canvas;
  /**
   * Next free slot; every add method writes here and then increments it.
   */
  int                widgetCount;
  int                capacity;
  public boolean[] visible;
  public boolean[] dragging;
  public boolean[] masked;
  public boolean[] clicked;
  boolean[] active;
  public int[] scrollOffset;
  public int[] itemCount;
  public int[] selectedIndex;
  public int[] hoverIndex;
  int[] x;
  int[] y;
  int[] type;
  int[] width;
  int[] height;
  int[] maxLength;
  int[] font;
  String[] text;
  String[][] items;
  int mouseX;
  int mouseY;
  /**
   * Latched non-zero mouse state from updateMouse, cleared to 0 at the end of drawAll.
   */
  int mouseState;
  int mouseDown;
  /**
   * Index of the widget receiving keys, or -1 for none.
   */
  int focusIndex  = -1;
  /**
   * Consecutive updateMouse calls with button 1 held, driving auto-repeat on type-15 widgets.
   */
  int holdTicks;
  int colorLight;
  int colorDark;
  int colorFace;
  int colorTrack;
  int colorThumb;
  int colorHighlight;
  int colorShadow;
  int colorEdge;
  int colorBorder;
  int colorMid;
  int colorDeep;
  int colorFrame;
  /**
   * Only drawChoiceScroll consults this, to paint the selected row red.
   */
  public boolean showSelection    = true;
  public static boolean drawPattern     = true;
  /**
   * Offset added to every sprite id drawn here, selecting an alternate sprite set.
   */
  public static int bevel;
  /**
   * Defaults equal the reference values used as divisors in scaledColor, so colours pass through
   * unchanged unless these are changed before construction.
   */
  public static int redScale   = 114;
  public static int greenScale = 114;
  public static int blueScale  = 176;
  /**
   * Subtracted from the row step in drawScrollable only.
   */
  public static int rowGap;

  public WidgetSet(Canvas canvas1, int count)
  {
    canvas = canvas1;
    capacity = count;

    visible = new boolean[capacity];
    dragging = new boolean[capacity];
    masked = new boolean[capacity];
    clicked = new boolean[capacity];
    active = new boolean[capacity];
    scrollOffset = new int[capacity];
    itemCount = new int[capacity];
    selectedIndex = new int[capacity];
    hoverIndex = new int[capacity];
    x = new int[capacity];
    y = new int[capacity];
    type = new int[capacity];
    width = new int[capacity];
    height = new int[capacity];
    maxLength = new int[capacity];
    font = new int[capacity];
    text = new String[capacity];
    items = new String[capacity][];

    colorLight = scaledColor(114, 114, 176);
    colorDark = scaledColor(14, 14, 62);
    colorFace = scaledColor(200, 208, 232);
    colorTrack = scaledColor(96, 129, 184);
    colorThumb = scaledColor(53, 95, 115);
    colorHighlight = scaledColor(117, 142, 171);
    colorShadow = scaledColor(98, 122, 158);
    colorEdge = scaledColor(86, 100, 136);
    colorBorder = scaledColor(135, 146, 179);
    colorMid = scaledColor(97, 112, 151);
    colorDeep = scaledColor(88, 102, 136);
    colorFrame = scaledColor(84, 93, 120);
  }

  /**
   * Scales each channel by its static factor over a reference value. For example, with redScale
   * 228, red 114 becomes 114*228/114 = 228; with the defaults every channel is unchanged.
   */
  public final int scaledColor(int red, int green, int blue)
  {
    red = red * redScale / 114;
    green = green * greenScale / 114;
    blue = blue * blueScale / 176;

    return Canvas.rgb(red, green, blue);
  }

  public final void updateMouse(int mx, int my, int state, int button)
  {
    mouseX = mx;
    mouseY = my;
    mouseDown = button;
    
    // A zero state does not overwrite the latch, so a press seen earlier in the frame survives
    // until drawAll.
    if(state != 0)
      mouseState = state;

    if(state == 1)
    {
      for(int i = 0; i < widgetCount; i++)
      {
        // Hit tests are inclusive on all four edges.
        if(visible[i] && type[i] == 10 && mouseX >= x[i] && mouseY >= y[i] && mouseX <= x[i] + width[i] && mouseY <= y[i] + height[i])
          clicked[i] = true;
        // Toggles a checkbox between 0 and 1.
        if(visible[i] && type[i] == 14 && mouseX >= x[i] && mouseY >= y[i] && mouseX <= x[i] + width[i] && mouseY <= y[i] + height[i])
          selectedIndex[i] = 1 - selectedIndex[i];
      }

    }

    if(button == 1)
      holdTicks++;
    else
      holdTicks = 0;

    // Repeat trace: holding the button raises holdTicks to 21, which fires, then it drops to 16;
    // it fires again at 21, so it repeats every fifth call. A fresh press also fires and subtracts
    // 5, which can push holdTicks negative and delay the first repeat.
    if(state == 1 || holdTicks > 20)
    {
      for(int i = 0; i < widgetCount; i++)
        if(visible[i] && type[i] == 15 && mouseX >= x[i] && mouseY >= y[i] && mouseX <= x[i] + width[i] && mouseY <= y[i] + height[i])
          clicked[i] = true;

      holdTicks -= 5;
    }
  }

  /**
   * Returns true once per click and clears the flag, so a second call in the same frame returns
   * false. Hidden widgets never report.
   */
  public final boolean consumeClick(int i)
  {
    if(visible[i] && clicked[i])
    {
      clicked[i] = false;
      return true;
    } else
    {
      return false;
    }
  }

  public final void handleKey(int code)
  {
    if(code == 0)
      return;
    
    // Text inputs are created with "", so the null check only excludes slots without text.
    if(focusIndex != -1 && text[focusIndex] != null && visible[focusIndex])
    {
      // Measured before any backspace is applied, so the limit test below uses the pre-deletion
      // length.
      int length = text[focusIndex].length();

      if(code == 8 && length > 0)
        text[focusIndex] = text[focusIndex].substring(0, length - 1);

      // Enter (10 or 13) on non-empty text marks the input as clicked for consumeClick.
      if((code == 10 || code == 13) && length > 0)
        clicked[focusIndex] = true;

      if(length < maxLength[focusIndex])
      {
        // Appends the key only if its code appears among the first 95 characters of the table
        // string.
        for(int i = 0; i < 95; i++)
          if(code == StringTable.get(9120).charAt(i))
            text[focusIndex] = text[focusIndex] + (char)code;

      }

      // Tab moves focus to the next text input widget
      if(code == 9)
        do
          focusIndex = (focusIndex + 1) % widgetCount;

        while(type[focusIndex] != 5 && type[focusIndex] != 6);
    }
  }

  /**
   * Dispatches each visible slot by type. Types without a branch here, such as 10 and 15, are not
   * drawn and only serve as hit areas in updateMouse.
   */
  public final void drawAll()
  {
    for(int i = 0; i < widgetCount; i++)
      if(visible[i])
        if(type[i] == 0)
          drawText(i, x[i], y[i], text[i], font[i]);
        else
        if(type[i] == 1)
          drawText(i, x[i] - canvas.textWidth(text[i], font[i]) / 2, y[i], text[i], font[i]);
        else
        if(type[i] == 2)
          drawBox(x[i], y[i], width[i], height[i]);
        else
        if(type[i] == 3)
          drawLine(x[i], y[i], width[i]);
        else
        if(type[i] == 4)
          drawScrollable(i, x[i], y[i], width[i], height[i], font[i], items[i], itemCount[i], scrollOffset[i]);
        else
        if(type[i] == 5 || type[i] == 6)
          drawLabel(i, x[i], y[i], width[i], height[i], text[i], font[i]);
        else
        if(type[i] == 7)
          drawHorizontalChoices(i, x[i], y[i], font[i], items[i]);
        else
        if(type[i] == 8)
          drawVerticalChoices(i, x[i], y[i], font[i], items[i]);
        else
        if(type[i] == 9)
          drawChoiceScroll(i, x[i], y[i], width[i], height[i], font[i], items[i], itemCount[i], scrollOffset[i]);
        else
        if(type[i] == 11)
          drawPanel(x[i], y[i], width[i], height[i]);
        else
        if(type[i] == 12)
          drawIcon(x[i], y[i], font[i]);
        else
        if(type[i] == 14)
          drawCheckbox(i, x[i], y[i], width[i], height[i]);

    // Cleared after every draw method has had its chance to act on the click.
    mouseState = 0;
  }

  protected final void drawCheckbox(int i, int x1, int y1, int width1, int height1)
  {
    canvas.fillRect(x1, y1, width1, height1, 0xffffff);
    canvas.drawHorizontalLine(x1, y1, width1, colorBorder);
    canvas.drawVerticalLine(x1, y1, height1, colorBorder);
    canvas.drawHorizontalLine(x1, y1 + height1 - 1, width1, colorFrame);
    canvas.drawVerticalLine(x1 + width1 - 1, y1, height1, colorFrame);

    // Draws an X one pixel per row from both top corners; it meets the opposite corners only when
    // width equals height.
    if(selectedIndex[i] == 1)
    {
      for(int row = 0; row < height1; row++)
      {
        canvas.drawHorizontalLine(x1 + row, y1 + row, 1, 0);
        canvas.drawHorizontalLine((x1 + width1) - 1 - row, y1 + row, 1, 0);
      }

    }
  }

  protected final void drawLine(int x1, int y1, int width1)
  {
    canvas.drawHorizontalLine(x1, y1, width1, 0);
  }

  protected final void drawText(int i, int x1, int y1, String text1, int font1)
  {
    // Moves y down by a third of the font height, e.g. 4 pixels for a 12-pixel font.
    drawString(i, x1, y1 + canvas.textHeight(font1) / 3, text1, font1);
  }

  protected final void drawString(int i, int x1, int y1, String text1, int font1)
  {
    int colour;
    // Active widgets draw in white, the others in black.
    if(active[i])
      colour = 0xffffff;
    else
      colour = 0;
    canvas.drawString(text1, x1, y1, font1, colour);
  }

  protected final void drawLabel(int i, int x1, int y1, int width1, int height1, String text1, int font1)
  {
    // Replaces each character with the table string, so the masked text keeps the original length
    // in units.
    if(masked[i])
    {
      int length = text1.length();
      text1 = "";

      for(int i1 = 0; i1 < length; i1++)
        text1 = text1 + StringTable.get(8882);
    }

    // Type 5 hit area runs right from x; type 6 is centred on x. Both are centred vertically on y.
    if(type[i] == 5)
    {
      if(mouseState == 1 && mouseX >= x1 && mouseY >= y1 - height1 / 2 && mouseX <= x1 + width1 && mouseY <= y1 + height1 / 2)
        focusIndex = i;
    } else
    if(type[i] == 6)
    {
      if(mouseState == 1 && mouseX >= x1 - width1 / 2 && mouseY >= y1 - height1 / 2 && mouseX <= x1 + width1 / 2 && mouseY <= y1 + height1 / 2)
        focusIndex = i;

      // Centring uses the width before the focus suffix is appended, so the suffix does not shift
      // the text.
      x1 -= canvas.textWidth(text1, font1) / 2;
    }

    if(focusIndex == i)
      text1 = text1 + StringTable.get(2950);

    drawString(i, x1, y1 + canvas.textHeight(font1) / 3, text1, font1);
  }

  public final void drawBox(int x1, int y1, int width1, int height1)
  {
    // Clips to the box so the tiled sprites below cannot spill outside it.
    canvas.setClip(x1, y1, x1 + width1, y1 + height1);
    canvas.drawGradient(x1, y1, width1, height1, colorFrame, colorBorder);

    if(drawPattern)
    {
      // Tiles start on a 64-pixel column and 32-pixel row grid at or before the box, e.g. x1 = 100
      // starts at 64, then step by 128.
      for(int x2 = x1 - (x1 & 0x3f); x2 < x1 + width1; x2 += 128)
        for(int y2 = y1 - (y1 & 0x1f); y2 < y1 + height1; y2 += 128)
          canvas.drawSpriteAlpha(x2, y2, 6 + bevel, 128);

    }

    // Three-pixel bevel: the top and left use lighter colours, the bottom and right darker ones.
    canvas.drawHorizontalLine(x1, y1, width1, colorBorder);
    canvas.drawHorizontalLine(x1 + 1, y1 + 1, width1 - 2, colorBorder);
    canvas.drawHorizontalLine(x1 + 2, y1 + 2, width1 - 4, colorMid);
    canvas.drawVerticalLine(x1, y1, height1, colorBorder);
    canvas.drawVerticalLine(x1 + 1, y1 + 1, height1 - 2, colorBorder);
    canvas.drawVerticalLine(x1 + 2, y1 + 2, height1 - 4, colorMid);
    canvas.drawHorizontalLine(x1, y1 + height1 - 1, width1, colorFrame);
    canvas.drawHorizontalLine(x1 + 1, y1 + height1 - 2, width1 - 2, colorFrame);
    canvas.drawHorizontalLine(x1 + 2, y1 + height1 - 3, width1 - 4, colorDeep);
    canvas.drawVerticalLine(x1 + width1 - 1, y1, height1, colorFrame);
    canvas.drawVerticalLine(x1 + width1 - 2, y1 + 1, height1 - 2, colorFrame);
    canvas.drawVerticalLine(x1 + width1 - 3, y1 + 2, height1 - 4, colorDeep);
    canvas.resetClip();
  }

  public final void drawPanel(int x, int y, int width, int height)
  {
    canvas.fillRect(x, y, width, height, 0);
    // Three nested one-pixel edges, each inset by one.
    canvas.drawBoxEdge(x, y, width, height, colorHighlight);
    canvas.drawBoxEdge(x + 1, y + 1, width - 2, height - 2, colorShadow);
    canvas.drawBoxEdge(x + 2, y + 2, width - 4, height - 4, colorEdge);
    // Corner sprites assume 7-pixel corner images placed flush with each corner.
    canvas.drawSprite(x, y, 2 + bevel);
    canvas.drawSprite(x + width - 7, y, 3 + bevel);
    canvas.drawSprite(x, y + height - 7, 4 + bevel);
    canvas.drawSprite(x + width - 7, y + height - 7, 5 + bevel);
  }

  protected final void drawIcon(int x1, int y1, int sprite)
  {
    canvas.drawSprite(x1, y1, sprite);
  }

  protected final void drawScrollbar(int x1, int y1, int width1, int height1, int scroll, int thumbHeight)
  {
    // Scrollbar is a 12-pixel strip on the right edge. The track starts 14 pixels down and is
    // height1 - 27 tall, and the thumb is placed scroll pixels into it.
    int x2 = x1 + width1 - 12;
    canvas.drawBoxEdge(x2, y1, 12, height1, 0);
    canvas.drawSprite(x2 + 1, y1 + 1, bevel);
    canvas.drawSprite(x2 + 1, y1 + height1 - 12, 1 + bevel);
    canvas.drawHorizontalLine(x2, y1 + 13, 12, 0);
    canvas.drawHorizontalLine(x2, (y1 + height1) - 13, 12, 0);
    canvas.drawGradient(x2 + 1, y1 + 14, 11, height1 - 27, colorLight, colorDark);
    canvas.fillRect(x2 + 3, y1 + 14 + scroll, 7, thumbHeight, colorTrack);
    canvas.drawVerticalLine(x2 + 2, y1 + 14 + scroll, thumbHeight, colorFace);
    canvas.drawVerticalLine(x2 + 2 + 8, y1 + 14 + scroll, thumbHeight, colorThumb);
  }

  protected final void drawScrollable(int i, int x1, int y1, int width1, int height1, int font1, String list[], int itemCount1, int scrollOffset1)
  {
    // Rows that fit, e.g. a height of 100 with a 12-pixel font gives 8.
    int rows = height1 / canvas.textHeight(font1);

    // The upper clamp runs before the lower one, so when all items fit (3 items, 8 rows gives -5)
    // the offset ends at 0. This also turns addItem's 999999 into the last page.
    if(scrollOffset1 > itemCount1 - rows)
      scrollOffset1 = itemCount1 - rows;

    if(scrollOffset1 < 0)
      scrollOffset1 = 0;

    scrollOffset[i] = scrollOffset1;

    if(rows < itemCount1)
    {
      int x2 = x1 + width1 - 12;
      // Thumb length is proportional to the visible fraction, at least 6 pixels: height 100, 8
      // rows and 40 items give 73*8/40 = 14.
      int thumb = (height1 - 27) * rows / itemCount1;
      
      if(thumb < 6)
        thumb = 6;
      
      // The top and bottom 12 pixels of the strip step the offset by one on every call while the
      // button is held.
      if(mouseDown == 1 && mouseX >= x2 && mouseX <= x2 + 12)
      {
        if(mouseY > y1 && mouseY < y1 + 12 && scrollOffset1 > 0)
          scrollOffset1--;
        
        if(mouseY > y1 + height1 - 12 && mouseY < y1 + height1 && scrollOffset1 < itemCount1 - rows)
          scrollOffset1++;
        
        scrollOffset[i] = scrollOffset1;
      }
      
      // Once dragging, the pointer may stray 12 pixels either side of the strip without losing the
      // thumb.
      if(mouseDown == 1 && (mouseX >= x2 && mouseX <= x2 + 12 || mouseX >= x2 - 12 && mouseX <= x2 + 24 && dragging[i]))
      {
        if(mouseY > y1 + 12 && mouseY < y1 + height1 - 12)
        {
          dragging[i] = true;
          // Maps the pointer to an offset with the thumb centred on it: y1 0, mouseY 50, thumb 14
          // and 40 items give (50-12-7)*40/76 = 16.
          scrollOffset1 = ((mouseY - y1 - 12 - thumb / 2) * itemCount1) / (height1 - 24);
          
          if(scrollOffset1 > itemCount1 - rows)
            scrollOffset1 = itemCount1 - rows;
          
          if(scrollOffset1 < 0)
            scrollOffset1 = 0;
          
          scrollOffset[i] = scrollOffset1;
        }
        
      } else
      {
        dragging[i] = false;
      }

      // Thumb pixel offset: with offset 16, (73-14)*16/32 = 29.
      drawScrollbar(x1, y1, width1, height1, (height1 - 27 - thumb) * scrollOffset1 / (itemCount1 - rows), thumb);
    }

    // Leftover pixels below the last full row, split evenly above and below the rows.
    int top = height1 - rows * canvas.textHeight(font1);
    int y = y1 + canvas.textHeight(font1) * 5 / 6 + top / 2;

    for(int item = scrollOffset1; item < itemCount1; item++)
    {
      drawString(i, x1 + 2, y, list[item], font1);
      // Rows step by the font height less rowGap, and drawing stops once a baseline reaches the
      // bottom edge.
      y += canvas.textHeight(font1) - rowGap;

      if(y >= y1 + height1)
        return;
    }

  }

  /**
   * Like drawScrollable, but rows are selectable and the stored offset is not clamped before
   * drawing; it is only reset to 0 when every item fits.
   */
  protected final void drawChoiceScroll(int i, int x1, int y1, int width1, int height1, int font1, String list[], int itemCount1, int scrollOffset1)
  {
    int rows = height1 / canvas.textHeight(font1);

    if(rows < itemCount1)
    {
      int x2 = x1 + width1 - 12;
      int thumb = (height1 - 27) * rows / itemCount1;
      
      if(thumb < 6)
        thumb = 6;
      
      if(mouseDown == 1 && mouseX >= x2 && mouseX <= x2 + 12)
      {
        if(mouseY > y1 && mouseY < y1 + 12 && scrollOffset1 > 0)
          scrollOffset1--;
        
        if(mouseY > y1 + height1 - 12 && mouseY < y1 + height1 && scrollOffset1 < itemCount1 - rows)
          scrollOffset1++;
        
        scrollOffset[i] = scrollOffset1;
      }
      
      if(mouseDown == 1 && (mouseX >= x2 && mouseX <= x2 + 12 || mouseX >= x2 - 12 && mouseX <= x2 + 24 && dragging[i]))
      {
        if(mouseY > y1 + 12 && mouseY < y1 + height1 - 12)
        {
          dragging[i] = true;
          scrollOffset1 = ((mouseY - y1 - 12 - thumb / 2) * itemCount1) / (height1 - 24);
          
          if(scrollOffset1 < 0)
            scrollOffset1 = 0;
          
          if(scrollOffset1 > itemCount1 - rows)
            scrollOffset1 = itemCount1 - rows;
          
          scrollOffset[i] = scrollOffset1;
        }
        
      } 
      else
      {
        dragging[i] = false;
      }
      
      drawScrollbar(x1, y1, width1, height1, (height1 - 27 - thumb) * scrollOffset1 / (itemCount1 - rows), thumb);
    }
    
    else
    {
      scrollOffset1 = 0;
      scrollOffset[i] = 0;
    }

    // Recomputed every draw, so it stays -1 unless the pointer is over a row this frame.
    hoverIndex[i] = -1;
    int top = height1 - rows * canvas.textHeight(font1);
    int y = y1 + canvas.textHeight(font1) * 5 / 6 + top / 2;

    for(int item = scrollOffset1; item < itemCount1; item++)
    {
      int colour;
    
      if(active[i])
        colour = 0xffffff;
      else
        colour = 0;
      
      // Hit test uses the pointer 2 pixels higher than reported, against the text's width and one
      // font height above the baseline.
      if(mouseX >= x1 + 2 && mouseX <= x1 + 2 + canvas.textWidth(list[item], font1) && mouseY - 2 <= y && mouseY - 2 > y - canvas.textHeight(font1))
      {
        if(active[i])
          colour = 0x808080;
        else
          colour = 0xffffff;
        
        hoverIndex[i] = item;
        
        // A latched press selects the row and raises clicked for consumeClick.
        if(mouseState == 1)
        {
          selectedIndex[i] = item;
          clicked[i] = true;
        }
      }
      
      if(selectedIndex[i] == item && showSelection)
        colour = 0xff0000;
      
      canvas.drawString(list[item], x1 + 2, y, font1, colour);
      y += canvas.textHeight(font1);
      
      if(y >= y1 + height1)
        return;
    }

  }

  protected final void drawHorizontalChoices(int i, int x1, int y1, int font1, String list[])
  {
    // Total width is the sum of every item plus one separator between each pair, so the row can be
    // centred on x1.
    int width = 0;
    int l = list.length;

    for(int i1 = 0; i1 < l; i1++)
    {
      width += canvas.textWidth(list[i1], font1);
      
      if(i1 < l - 1)
        width += canvas.textWidth(StringTable.get(8879), font1);
    }

    x1 -= width / 2;
    y1 += canvas.textHeight(font1) / 3;
    
    for(int i2 = 0; i2 < l; i2++)
    {
      int colour;
    
      if(active[i])
        colour = 0xffffff;
      else
        colour = 0;
      
      if(mouseX >= x1 && mouseX <= x1 + canvas.textWidth(list[i2], font1) && mouseY <= y1 && mouseY > y1 - canvas.textHeight(font1))
      {
        if(active[i])
          colour = 0x808080;
        else
          colour = 0xffffff;
        
        if(mouseState == 1)
        {
          selectedIndex[i] = i2;
          clicked[i] = true;
        }
      }
      
      if(selectedIndex[i] == i2)
      {
        if(active[i])
          colour = 0xff0000;
        else
          colour = 0xc00000;
      }
      
      canvas.drawString(list[i2], x1, y1, font1, colour);
      // Advances by item plus separator, matching the width summed above.
      x1 += canvas.textWidth(list[i2] + StringTable.get(8879), font1);
    }

  }

  protected final void drawVerticalChoices(int i, int x, int y, int font, String list[])
  {
    int itemCount = list.length;
    // Centres the column on y: 3 items at 12 pixels each move the first baseline up 12.
    y -= canvas.textHeight(font) * (itemCount - 1) / 2;
    
    for(int item = 0; item < itemCount; item++)
    {
      int colour;
    
      if(active[i])
        colour = 0xffffff;
      else
        colour = 0;
    
      int width = canvas.textWidth(list[item], font);
      
      if(mouseX >= x - width / 2 && mouseX <= x + width / 2 && mouseY - 2 <= y && mouseY - 2 > y - canvas.textHeight(font))
      {
        if(active[i])
          colour = 0x808080;
        else
          colour = 0xffffff;
        
        if(mouseState == 1)
        {
          selectedIndex[i] = item;
          clicked[i] = true;
        }
      }
      
      if(selectedIndex[i] == item)
      {
        if(active[i])
          colour = 0xff0000;
        else
          colour = 0xc00000;
      }
      
      canvas.drawString(list[item], x - width / 2, y, font, colour);
      y += canvas.textHeight(font);
    }

  }

  /**
   * Adds a horizontally centred text widget (type 1). At most capacity widgets can be added; a
   * further call throws ArrayIndexOutOfBoundsException.
   */
  public final int addLabel(int x, int y, String text, int font, boolean active)
  {
    type[widgetCount] = 1;
    visible[widgetCount] = true;
    clicked[widgetCount] = false;
    this.font[widgetCount] = font;
    this.active[widgetCount] = active;
    this.x[widgetCount] = x;
    this.y[widgetCount] = y;
    this.text[widgetCount] = text;
    return widgetCount++;
  }

  /**
   * Adds a type-2 widget, drawn by drawBox, with (x, y) as its centre.
   */
  public final int addSprite(int x, int y, int width, int height)
  {
    type[widgetCount] = 2;
    visible[widgetCount] = true;
    clicked[widgetCount] = false;
    this.x[widgetCount] = x - width / 2;
    this.y[widgetCount] = y - height / 2;
    this.width[widgetCount] = width;
    this.height[widgetCount] = height;
    return widgetCount++;
  }

  /**
   * Adds a type-11 widget, drawn by drawPanel, with (x, y) as its centre.
   */
  public final int addFilledRect(int x, int y, int width, int height)
  {
    type[widgetCount] = 11;
    visible[widgetCount] = true;
    clicked[widgetCount] = false;
    this.x[widgetCount] = x - width / 2;
    this.y[widgetCount] = y - height / 2;
    this.width[widgetCount] = width;
    this.height[widgetCount] = height;
    return widgetCount++;
  }

  public final int addIcon(int x, int y, int icon)
  {
    // Size comes from the canvas sprite tables so the icon can be centred. The sprite id is stored
    // in font[], which drawAll passes to drawIcon.
    int width = canvas.spriteWidth[icon];
    int height = canvas.spriteHeight[icon];
    type[widgetCount] = 12;
    visible[widgetCount] = true;
    clicked[widgetCount] = false;
    this.x[widgetCount] = x - width / 2;
    this.y[widgetCount] = y - height / 2;
    this.width[widgetCount] = width;
    this.height[widgetCount] = height;
    font[widgetCount] = icon;
    return widgetCount++;
  }

  public final int addScrollable(int x, int y, int width, int height, int font, int maxLength, boolean active)
  {
    type[widgetCount] = 4;
    visible[widgetCount] = true;
    clicked[widgetCount] = false;
    this.x[widgetCount] = x;
    this.y[widgetCount] = y;
    this.width[widgetCount] = width;
    this.height[widgetCount] = height;
    this.active[widgetCount] = active;
    this.font[widgetCount] = font;
    this.maxLength[widgetCount] = maxLength;
    itemCount[widgetCount] = 0;
    scrollOffset[widgetCount] = 0;
    // maxLength fixes the array size and is the point at which addItem starts dropping old
    // entries.
    items[widgetCount] = new String[maxLength];
    return widgetCount++;
  }

  public final int addTextInput(int x, int y, int width, int height, int font, int maxLength, boolean isMasked, boolean active)
  {
    type[widgetCount] = 5;
    visible[widgetCount] = true;
    masked[widgetCount] = isMasked;
    clicked[widgetCount] = false;
    this.font[widgetCount] = font;
    this.active[widgetCount] = active;
    this.x[widgetCount] = x;
    this.y[widgetCount] = y;
    this.width[widgetCount] = width;
    this.height[widgetCount] = height;
    this.maxLength[widgetCount] = maxLength;
    // Starting with "" lets handleKey edit the text, since it skips null text.
    text[widgetCount] = "";
    return widgetCount++;
  }

  public final int addCenteredTextInput(int x, int y, int width, int height, int font, int maxLength, boolean masked1, boolean active)
  {
    type[widgetCount] = 6;
    visible[widgetCount] = true;
    masked[widgetCount] = masked1;
    clicked[widgetCount] = false;
    this.font[widgetCount] = font;
    this.active[widgetCount] = active;
    this.x[widgetCount] = x;
    this.y[widgetCount] = y;
    this.width[widgetCount] = width;
    this.height[widgetCount] = height;
    this.maxLength[widgetCount] = maxLength;
    text[widgetCount] = "";
    return widgetCount++;
  }

  public final int addChoiceList(int x, int y, int width, int height, int font, int maxLength, boolean active)
  {
    type[widgetCount] = 9;
    visible[widgetCount] = true;
    clicked[widgetCount] = false;
    this.active[widgetCount] = active;
    this.font[widgetCount] = font;
    this.x[widgetCount] = x;
    this.y[widgetCount] = y;
    this.width[widgetCount] = width;
    this.height[widgetCount] = height;
    this.maxLength[widgetCount] = maxLength;
    items[widgetCount] = new String[maxLength];
    itemCount[widgetCount] = 0;
    scrollOffset[widgetCount] = 0;
    // -1 means nothing is highlighted until a row is clicked.
    selectedIndex[widgetCount] = -1;
    hoverIndex[widgetCount] = -1;
    return widgetCount++;
  }

  public final int addRectOutline(int x, int y, int width, int height)
  {
    // Type 10 is never drawn; it only turns a click inside its centred rectangle into a clicked
    // flag.
    type[widgetCount] = 10;
    visible[widgetCount] = true;
    clicked[widgetCount] = false;
    this.x[widgetCount] = x - width / 2;
    this.y[widgetCount] = y - height / 2;
    this.width[widgetCount] = width;
    this.height[widgetCount] = height;
    return widgetCount++;
  }

  public final void clearItems(int i)
  {
    // Only the count is reset; stored strings and the scroll offset stay as they are.
    itemCount[i] = 0;
  }

  public final void resetSelection(int i)
  {
    // selectedIndex is left untouched.
    scrollOffset[i] = 0;
    hoverIndex[i] = -1;
  }

  public final void setItem(int i, int index, String item)
  {
    items[i][index] = item;
    
    // Grows the count to cover the index: a count of 2 after setItem at index 5 becomes 6, leaving
    // slots 2 to 4 as they were.
    if(index + 1 > itemCount[i])
      itemCount[i] = index + 1;
  }

  public final void addItem(int i, String item, boolean scroll)
  {
    // Full-list trace with maxLength 3 and count 3: the count goes to 4 then back to 3, entries 1
    // and 2 move to 0 and 1, and the new item lands at index 2.
    int items1 = itemCount[i]++;
    
    // When full, drop the oldest entry and shift the rest up
    if(items1 >= maxLength[i])
    {
      items1--;
      itemCount[i]--;
      
      for(int j = 0; j < items1; j++)
        items[i][j] = items[i][j + 1];

    }
    
    items[i][items1] = item;
    
    // An oversized offset that drawScrollable clamps to the last page.
    if(scroll)
      scrollOffset[i] = 999999;
  }

  public final void setText(int i, String text1)
  {
    text[i] = text1;
  }

  public final String getText(int i)
  {
    // Slots never given text return a fixed table string instead of null.
    if(text[i] == null)
      return StringTable.get(9844);
    else
      return text[i];
  }

  public final void show(int i)
  {
    visible[i] = true;
  }

  public final void hide(int i)
  {
    visible[i] = false;
  }

  public final void setFocus(int input)
  {
    // Any index is accepted; -1 turns key handling off.
    focusIndex = input;
  }

  /**
   * Only drawChoiceScroll updates this, giving -1 when the pointer was over no row in the last
   * draw.
   */
  public final int getHoverIndex(int i)
  {
    return hoverIndex[i];
  }
}
