/*
 * Keeps an RGB image of a fixed size with one Graphics2D on it, and turns integer-coded drawing
 * calls, with colours as 0xRRGGBB and fonts and sprites picked by index, into Java 2D calls on
 * that image. Every call changes the one shared Graphics2D: colour, paint, font, clip and
 * composite stay set until a later call changes them. A caller draws a whole frame into the image,
 * then copies it to a screen Graphics with draw.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * The off-screen surface that WidgetSet draws on: an image drawn through Java 2D.
 */
public class Canvas
{
    /**
     * The fonts by number.
     */
    private static final Font[] fonts = {
        new Font("Helvetica", Font.PLAIN, 12), new Font("Helvetica", Font.BOLD, 12),
        new Font("Helvetica", Font.BOLD, 14), new Font("Helvetica", Font.BOLD, 16)
    };

    /**
     * The art of the sprites is missing: 0-1 scrollbar arrows, 2-5 panel corners and 6 the box
     * pattern are blank placeholders of the sizes they are drawn at.
     */
    public int[] spriteWidth = {11, 11, 7, 7, 7, 7, 128};
    public int[] spriteHeight = {11, 11, 7, 7, 7, 7, 128};
    /**
     * One ARGB image per entry of spriteWidth and spriteHeight, made in the constructor, so the
     * two arrays must be the same length; new ARGB pixels are fully transparent.
     */
    private final BufferedImage[] sprites = new BufferedImage[spriteWidth.length];
    public final BufferedImage image;
    private final Graphics2D graphics;

    public Canvas(int width, int height)
    {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        graphics = image.createGraphics();
        for(int i = 0; i < sprites.length; i++)
            sprites[i] = new BufferedImage(spriteWidth[i], spriteHeight[i], BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * 0xRRGGBB, not clamped.
     */
    public static int rgb(int red, int green, int blue)
    {
        // Shifts each part into place with no masking: rgb(1, 2, 3) gives 0x010203, but a part
        // over 255 spills into the next one.
        return (red << 16) + (green << 8) + blue;
    }

    public final void fillRect(int x, int y, int width, int height, int colour)
    {
        // Color(int) keeps only the low 24 bits, so the top byte is ignored; setColor also
        // replaces any gradient paint left by drawGradient.
        graphics.setColor(new Color(colour));
        graphics.fillRect(x, y, width, height);
    }

    public final void drawHorizontalLine(int x, int y, int width, int colour)
    {
        fillRect(x, y, width, 1, colour);
    }

    public final void drawVerticalLine(int x, int y, int height, int colour)
    {
        fillRect(x, y, 1, height, colour);
    }

    public final void drawBoxEdge(int x, int y, int width, int height, int colour)
    {
        graphics.setColor(new Color(colour));
        // drawRect outlines one pixel more than it is given, so width - 1 keeps the edge inside
        // the box: width 10 at x 5 covers x 5 to 14.
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    public final void drawGradient(int x, int y, int width, int height, int top, int bottom)
    {
        // The gradient runs from top at y to bottom at y + height and stays the paint until the
        // next setColor.
        graphics.setPaint(new GradientPaint(x, y, new Color(top), x, y + height, new Color(bottom)));
        graphics.fillRect(x, y, width, height);
    }

    public final void setClip(int x1, int y1, int x2, int y2)
    {
        // Takes two corners, not a size: (10, 20, 110, 70) clips to a 100 by 50 region at 10, 20.
        graphics.setClip(x1, y1, x2 - x1, y2 - y1);
    }

    public final void resetClip()
    {
        graphics.setClip(null);
    }

    /**
     * y is the baseline.
     */
    public final void drawString(String text, int x, int y, int font, int colour)
    {
        graphics.setFont(fonts[font]);
        graphics.setColor(new Color(colour));
        graphics.drawString(text, x, y);
    }

    public final int textWidth(String text, int font)
    {
        return graphics.getFontMetrics(fonts[font]).stringWidth(text);
    }

    public final int textHeight(int font)
    {
        // Returns the font's point size, 12 to 16, not a measured line height.
        return fonts[font].getSize();
    }

    public final void drawSprite(int x, int y, int id)
    {
        graphics.drawImage(sprites[id], x, y, null);
    }

    /**
     * alpha is out of 256.
     */
    public final void drawSpriteAlpha(int x, int y, int id, int alpha)
    {
        // alpha / 256 gives 0 to 1, so 128 is half opacity; AlphaComposite throws
        // IllegalArgumentException for an alpha outside 0 to 256.
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha / 256f));
        drawSprite(x, y, id);
        // Puts back plain source-over so later drawing is not faded.
        graphics.setComposite(AlphaComposite.SrcOver);
    }

    /**
     * Draws the surface on g at x, y.
     */
    public final void draw(Graphics g, int x, int y)
    {
        g.drawImage(image, x, y, null);
    }
}
