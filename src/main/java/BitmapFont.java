import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite-sheet bitmap font. Reads a packed font resource and provides
 * glyph metrics and drawing using a hash table lookup on char codes.
 *
 * Font resource format (DataInputStream):
 *   byte   (unused)
 *   byte   charSpacing  — pixels between characters
 *   byte   spaceWidth
 *   byte   lineHeight   — vertical advance per line
 *   byte   cellWidth    — fixed-width cell for alignment
 *   byte   fontHeight   — total glyph height (for vertical centering)
 *   UTF    charSet      — string of all characters in the sheet
 *   short  hashMask     — mask applied to a char code to start the lookup
 *   per char: short imgX, short imgY, byte width, byte height, byte offsetY
 *   ushort imageLen
 *   byte[] image data
 */
public class BitmapFont {

    // Glyph metrics (parallel arrays indexed by char position)
    private char[]  chars;              // the character set
    private short   hashMask;           // mask for the lookup start index
    private short[] imageX;             // x position in sprite sheet
    private short[] imageY;             // y position in sprite sheet
    private byte[]  glyphWidth;         // actual glyph width in pixels
    private byte[]  glyphHeight;        // glyph height in pixels
    private byte[]  offsetY;            // y draw offset

    // The sprite sheet image
    private Image   sheet;

    // Metrics
    private int     charCount;          // number of characters
    public  int     spaceWidth;         // width of a space character
    public  int     spacing;            // pixels between adjacent glyphs
    public  int     lineHeight;         // vertical pixels per line
    public  int     alignment = 0;      // 0=proportional, 1..3=fixed-width cell, glyph left/centered/right
    public  char[]  altChars  = null;   // chars that use the fixed-width cell; null means all chars
    public  int     cellWidth;          // fixed cell width for alignment
    public  int     height;             // total glyph height

    // Vertical cursor tracking
    private int     cursorY;            // y of the next line, set after each draw

    /**
     * Load a font from a resource path.
     * @param resourcePath path of the font resource
     */
    public BitmapFont(String resourcePath) {
        try {
            // Any read or image failure is caught below, so the font may be left partly set up
            // with null arrays.
            DataInputStream in = new DataInputStream(
                    getClass().getResourceAsStream(resourcePath));

            in.readByte();                              // unused
            spacing    = in.readByte();
            spaceWidth = in.readByte();
            lineHeight = in.readByte();
            cellWidth  = in.readByte();
            height     = in.readByte();

            // Character set
            chars = in.readUTF().toCharArray();
            // The mask must keep code & hashMask inside the table; findGlyph wraps any larger
            // start to 0.
            hashMask  = in.readShort();
            charCount = chars.length;

            // Glyph metrics
            imageX      = new short[charCount];
            imageY      = new short[charCount];
            glyphWidth  = new byte[charCount];
            glyphHeight = new byte[charCount];
            offsetY     = new byte[charCount];

            for (int i = 0; i < charCount; i++) {
                imageX[i]      = in.readShort();
                imageY[i]      = in.readShort();
                glyphWidth[i]  = in.readByte();
                glyphHeight[i] = in.readByte();
                offsetY[i]     = in.readByte();
            }

            // Sprite sheet image
            byte[] png = new byte[in.readUnsignedShort()];
            in.readFully(png);
            sheet = Image.createImage(png, 0, png.length);

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- Measurement ----

    /** Measure width of a string in pixels. */
    public int measure(String s) {
        return measure(s.toCharArray(), 0, s.length());
    }

    /** Measure width of a char array range in pixels. */
    public int measure(char[] buf, int offset, int len) {
        int width = 0;
        // i counts the characters left, so i == 0 marks the last one; this keeps spacing out of
        // the total after the final glyph.
        for (int i = len; --i >= 0; offset++) {
            int cw = charAdvance(buf[offset]);
            // Characters with no glyph and zero advance add neither width nor spacing.
            if (cw != 0) {
                width += cw;
                if (i != 0) width += spacing;  // space between chars, not after last
            }
        }
        return width;
    }

    /** Advance width of a single character. */
    public int charAdvance(char c) {
        // A space never has a glyph and ignores the fixed-width cell.
        if (c == ' ') return spaceWidth;
        int idx = findGlyph(c);
        // A char with no glyph draws nothing and advances nothing, even in a fixed-width cell.
        if (idx < 0) return 0;
        int w = glyphWidth[idx];
        // Fixed-width chars use cellWidth when an alignment is set
        if (alignment != 0 && altChars != null) {
            for (int i = altChars.length; --i >= 0; ) {
                if (altChars[i] == c) return cellWidth;
            }
        } else if (alignment != 0) {
            return cellWidth;
        }
        return w;
    }

    /** Hash table glyph lookup. */
    private int findGlyph(int code) {
        // The lookup starts at the char code masked by hashMask and probes forward linearly,
        // wrapping at charCount; the loop runs charCount + 1 times, so every slot is checked once
        // before -1 is returned.
        int start = code & hashMask;
        int len = charCount;
        do {
            // The wrap check comes before the compare because a masked start can be charCount or
            // more, which would otherwise index past the arrays.
            if (start >= charCount) start = 0;
            if (chars[start] == code) return start;
            start++;
        } while (len-- != 0);
        return -1;
    }

    // ---- Drawing ----

    /** Draw a string with alignment. Uses cursorY for y if not specified. */
    public void drawString(Graphics g, String s, int x, int align) {
        drawAligned(g, s.toCharArray(), x, cursorY, align);
    }

    /** Draw a string at explicit position. */
    public void drawString(Graphics g, String s, int x, int y, int align) {
        drawAligned(g, s.toCharArray(), x, y, align);
    }

    /** Draw a single integer's text at position. */
    public void drawInt(Graphics g, int number, int x, int y, int align) {
        drawAligned(g, Integer.toString(number).toCharArray(), x, y, align);
    }

    /** Draw a substring with alignment at position. */
    public void drawSubstring(Graphics g, String s, int start, int len, int x, int y, int align) {
        drawAligned(g, s.substring(start, start + len).toCharArray(), x, y, align);
    }

    /** Draw char array with alignment flags. */
    public void drawAligned(Graphics g, char[] buf, int x, int y, int align) {
        // Measuring is needed only for right, center or bottom anchors; with top-left the string
        // is drawn as given.
        if ((align & (Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER)) > 0) {
            int strWidth = measure(buf, 0, buf.length);
            // Horizontal
            if ((align & Graphics.RIGHT) > 0) {
                x -= strWidth;
            } else if ((align & Graphics.HCENTER) > 0) {
                x -= strWidth / 2;
            }
            // Vertical
            if ((align & Graphics.BOTTOM) > 0) {
                // Vertical anchors use the font's total height, not the height of each glyph.
                y -= height;
            } else if ((align & Graphics.VCENTER) > 0) {
                y -= height / 2;
            }
        }
        drawChars(g, buf, x, y);
    }

    /** Core character rendering loop. */
    private void drawChars(Graphics g, char[] buf, int x, int y) {
        // Save and set clip
        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipW = g.getClipWidth(), clipH = g.getClipHeight();
        // An empty clip means nothing can show, so the loop is skipped; cursorY also stays
        // unchanged in that case.
        if (clipW == 0 || clipH == 0) return;
        // The clip is read before the loop so it can be put back after each per-glyph clipRect
        // narrows it.
        g.setClip(clipX, clipY, clipW, clipH);

        for (char c : buf) {
            int idx;
            int cx;

            if (c == ' ') {
                cx = x + spaceWidth;
            } else if ((idx = findGlyph(c)) < 0) {
                // A missing glyph takes back the spacing added at the end of this step, so the net
                // advance is zero.
                cx = x - spacing;
            } else {
                int sx = imageX[idx];
                int sy = imageY[idx];
                int drawY = y + offsetY[idx];
                int cw = glyphWidth[idx];
                int ch = glyphHeight[idx];

                // Placement inside the fixed-width cell
                boolean centered = alignment != 0;
                // This is the free space in the cell; for example cellWidth 8 and glyph width 5
                // give an offset of 3.
                int offset = cellWidth - cw;
                if (centered && altChars != null) {
                    centered = false;
                    for (int i = altChars.length; --i >= 0;) {
                        if (altChars[i] == c) { centered = true; break; }
                    }
                }
                if (centered) {
                    switch (alignment) {
                        case 1: offset = 0; break;           // left
                        // Centering uses half the free space: an offset of 3 becomes 1, and x
                        // moves right by 1.
                        case 2: offset >>= 1; x += offset;   // center
                            break;
                        case 3: x += offset; break;           // right
                    }
                }

                // Clip check and draw
                if (x + cw > clipX && x < clipX + clipW &&
                    drawY + ch > clipY && drawY < clipY + clipH) {
                    // clipRect intersects with the saved clip so only this glyph's cell of the
                    // sheet is drawn; the image is shifted so the glyph lands at x, drawY.
                    g.clipRect(x, drawY, cw, ch);
                    g.drawImage(sheet, x - sx, drawY - sy,
                            Graphics.TOP | Graphics.LEFT);
                    // The full clip is restored so the next glyph is not cut off by this one's
                    // rectangle.
                    g.setClip(clipX, clipY, clipW, clipH);
                }

                // Inside a cell the pen moves to the cell's right edge: x already includes the
                // offset, so x + cellWidth - offset ends at the cell's end. For left placement the
                // offset is 0, so it moves a full cellWidth.
                cx = centered ? x + (cellWidth - offset) : x + cw;
            }
            x = cx + spacing;
        }
        // This sets the y used by the drawString overload that takes no y.
        cursorY = y + lineHeight;
    }
}
