import javax.microedition.lcdui.Graphics;

/**
 * A scrolling/static text panel with solid background.
 * Draws a colored rectangle, then renders text either in place, centered if its
 * alignment asks for it (if it fits), or scrolling leftwards with wraparound (if it overflows).
 */
public class Marquee {

    private int gapChars = 4;            // gap between wrapped copies, in character cells
    private int scrollPeriod = 1000;     // time to scroll one character cell
    private String text;
    private int align;
    private int width, height;
    private int color;
    private BitmapFont font;
    public int scrolling = 0;
    private int textWidth;               // pixel width of text (cached)
    private int scrollOffset;            // current scroll position
    private int scrollRemainder;         // cellWidth * time not yet turned into whole pixels

    public Marquee(int w, int h, int bgColor, BitmapFont f, int alignment) {
        width = w; height = h;
        color = bgColor;
        font = f;
        setText(null, alignment);  // init with no text
    }

    /** Configure scroll speed. gapChars = gap in character cells, period = time per character cell. */
    public void setScrollSpeed(int gapChars, int periodMs) {
        this.gapChars = gapChars;
        scrollPeriod = periodMs;
    }

    /** Set text and alignment. Measures width, enables scroll if needed. */
    public void setText(String s, int alignment) {
        if (s != null) {
            // A null text keeps its old width and scrolling state, yet the text is cleared.
            textWidth = font.measure(s);
            // Text that fits is drawn static; text that is too wide gets ".." added and starts
            // scrolling.
            if (textWidth <= width) {
                scrolling = 0;
            } else {
                s = s + "..";
                textWidth += font.measure("..");
                scrolling = 1;
            }
        }
        text = s;
        align = alignment;
        scrollOffset = 0;
    }

    /** Draw the panel background and text. */
    public void paint(Graphics g, int x, int y) {
        // Background
        g.setColor(color);
        g.setClip(x, y, width, height);
        g.fillRect(x, y, width, height);

        // Vertical center
        int ty = y + ((height - font.height) >> 1);

        if (scrolling == 0) {
            // Static text — center horizontally when HCENTER is asked for
            if ((align & Graphics.HCENTER) > 0) x += (width - textWidth) >> 1;
            font.drawString(g, text, x, ty, Graphics.TOP | Graphics.LEFT);
        } else {
            // Scrolling — draw first copy
            font.drawString(g, text, x + scrollOffset, ty, Graphics.TOP | Graphics.LEFT);
            // Second wrapped copy if gap opens up
            int wrapX = scrollOffset + textWidth + gapChars * font.cellWidth;
            if (wrapX < width) {
                font.drawString(g, text, x + wrapX, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Advance scroll by dt. No-op if static. */
    public void scroll(int dt) {
        if (scrolling != 1) return;
        // Pixels to move this frame = cellWidth * dt / scrollPeriod; the remainder is kept, so
        // short frames add up to the set speed
        scrollRemainder += font.cellWidth * dt;
        int pixels = scrollRemainder / scrollPeriod;
        scrollRemainder %= scrollPeriod;
        scrollOffset -= pixels;
        // Once the first copy has fully left on the left, it restarts one gap to the right, where
        // the second copy would have been.
        if (scrollOffset < -textWidth) {
            scrollOffset = gapChars * font.cellWidth;  // wrap with gap
        }
    }
}
