import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * A sheet of frames and animations. The art is missing, so a frame
 * draws as an outline of its size and text is drawn with the device font.
 *
 * A sheet entry is a list of big-endian 16-bit shorts (pack sources write it as @shorts):
 *
 *   F A P                 frame count, animation count, palette count (at least 1)
 *   P palettes            colour high 16 bits, colour low 16 bits: 0x00RRGGBB, the colour of the
 *                         outlines and the text while that palette is selected
 *   F frames              width height anchorX anchorY M, then M marker pairs x y
 *   A animations          N (at least 1), then N steps: frame time offsetX offsetY
 *   marks (optional)      to the entry's end: frame N, then N character codes. N 0 marks the
 *                         frame opaque: drawn filled, in its palette's colour at a quarter of the
 *                         brightness, in place of its outline. N > 0 labels it: the characters
 *                         are written in the device font inside its outline, a 10 ('\n') starts
 *                         a new row; the rows share the frame's height evenly, and a row's
 *                         characters its width, each centred in its share.
 *
 * A frame covers (x - anchorX, y - anchorY, width, height) when drawn at x, y; markers are points
 * relative to the anchor. A step shows its frame for time ms (0 holds it), drawn offset by
 * offsetX, offsetY from the sprite. Tiles of a tile layer are frames 1..255 anchored at their top
 * left corner. A palette entry (setPalette) is 3 bytes R G B; a font data entry (setFontData) is
 * one short, the gap between lines of text.
 *
 * Text keeps two marks of the missing font sheet: '<' is its thousands separator, drawn as ',',
 * and a leading '^' marks a heading (the caller picks its palette), drawn as nothing.
 */
public class SpriteSheet {

    static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Width of the text last measured with measureText. */
    static int textWidth;

    /** The selected palette; -1 (a team member with no colours of its own) draws in the first. */
    int paletteIndex;
    /** Text lines are fontHeight + lineSpacing apart (both set by setFontData). */
    int fontHeight, lineSpacing;
    /** The first step of each animation, then the step count. */
    short[] animStarts;
    /** The frame each step shows. */
    short[] frameOffsets;

    /** ms each step lasts, 0 = held. */
    short[] stepTimes;

    private short[] data;
    private int[] frameAt;   // where each frame starts in data
    private int[] colors;
    private short[] stepX, stepY;
    private String[] marks;  // each frame's mark: null none, "" opaque, else its label
    private final int[] rect = new int[4];

    /** Reads the sheet from bytes, starting at byte at. */
    void load(byte[] bytes, int at) {
        // An odd trailing byte is dropped.
        short[] d = data = new short[(bytes.length - at) / 2];
        for (int i = 0; i < d.length; i++) {
            // Big-endian: the high byte keeps its sign and the low byte is masked.
            d[i] = (short) (bytes[at + 2 * i] << 8 | bytes[at + 2 * i + 1] & 0xFF);
        }
        int p = 3;
        colors = new int[d[2]];
        for (int i = 0; i < colors.length; i++, p += 2) {
            // Masking the low short stops its sign filling the high bits: 0x00FF, 0x8000 gives
            // 0x00FF8000.
            colors[i] = d[p] << 16 | d[p + 1] & 0xFFFF;
        }
        frameAt = new int[d[0]];
        // Each frame takes 5 shorts plus 2 per marker.
        for (int i = 0; i < frameAt.length; i++, p += 5 + 2 * d[p + 4]) {
            frameAt[i] = p;
        }
        // This is an upper bound: the step arrays may be longer than the real step count, since
        // counts and marks also take room.
        int steps = (d.length - p) / 4;
        animStarts = new short[d[1] + 1];
        frameOffsets = new short[steps];
        stepTimes = new short[steps];
        stepX = new short[steps];
        stepY = new short[steps];
        // animStarts[0] stays 0, and animStarts[a + 1] is where animation a ends, so animStarts[A]
        // is the step total.
        for (int a = 0, s = 0; a < d[1]; animStarts[++a] = (short) s) {
            for (int k = d[p++]; k > 0; k--, s++, p += 4) {
                frameOffsets[s] = d[p];
                stepTimes[s] = d[p + 1];
                stepX[s] = d[p + 2];
                stepY[s] = d[p + 3];
            }
        }
        marks = new String[d[0]];
        // Marks run to the entry's end; a later mark for the same frame replaces the earlier one.
        for (; p < d.length; p += 2 + d[p + 1]) {
            StringBuffer label = new StringBuffer();
            for (int i = 0; i < d[p + 1]; i++) {
                label.append((char) d[p + 2 + i]);
            }
            marks[d[p]] = label.toString();
        }
    }

    /** Palette i becomes the colour of data (R, G, B). */
    /** Selects palette i for drawing (the text type, for a font sheet). */
    void setPalette(int i) {
        paletteIndex = i;
    }

    void setPalette(int i, byte[] rgb) {
        // Masked so bytes 128..255 do not set the high bits.
        colors[i] = (rgb[0] & 0xFF) << 16 | (rgb[1] & 0xFF) << 8 | rgb[2] & 0xFF;
    }

    void setFontData(byte[] font) {
        fontHeight = FONT.getHeight();
        // Read as a signed short, like the rest of the sheet.
        lineSpacing = font[0] << 8 | font[1] & 0xFF;
    }

    /** Draws frame at x, y; flags 1 mirrors it left to right, 2 top to bottom. */
    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        getFrameRect(frame, flags, rect, 0);
        int c = g.getColor();
        // Math.max makes palette -1 draw in palette 0.
        g.setColor(colors[Math.max(paletteIndex, 0)]);
        String label = marks[frame];
        if ("".equals(label)) {
            // Each channel is quartered, and the mask drops bits shifted in from the channel
            // above: 0xFF8040 gives 0x3F2010.
            g.setColor(g.getColor() >> 2 & 0x3F3F3F);
            g.fillRect(x + rect[0], y + rect[1], rect[2], rect[3]);
        } else {
            // drawRect covers width + 1 pixels, hence the -1.
            g.drawRect(x + rect[0], y + rect[1], rect[2] - 1, rect[3] - 1);
        }
        if (label != null) {
            g.setFont(FONT);
            int rows = 1, row = 0;
            for (int i = 0; i < label.length(); i++) {
                rows += label.charAt(i) == '\n' ? 1 : 0;
            }
            // start <= length also visits the empty row after a trailing '\n', matching the row
            // count. An empty row draws nothing and divides by nothing.
            for (int start = 0, end; start <= label.length(); start = end + 1, row++) {
                end = label.indexOf('\n', start);
                end = end < 0 ? label.length() : end;
                for (int i = start; i < end; i++) {
                    // Character k of n sits at width * (2k + 1) / (2n): in 40 px, two characters
                    // land at 10 and 30.
                    g.drawChar(label.charAt(i), x + rect[0] + rect[2] * (2 * (i - start) + 1) / (2 * (end - start)),
                            y + rect[1] + (rect[3] * (2 * row + 1) / rows - FONT.getHeight()) / 2,
                            Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        g.setColor(c);
    }

    /** Puts x, y, width, height of frame, relative to its anchor, into r from off. */
    void getFrameRect(int frame, int flags, int[] r, int off) {
        int p = frameAt[frame];
        // Flipping mirrors the rect about the anchor: width 20 with anchorX 5 covers -5..15, or
        // -15..5 when flipped.
        r[off] = (flags & 1) != 0 ? data[p + 2] - data[p] : -data[p + 2];
        r[off + 1] = (flags & 2) != 0 ? data[p + 3] - data[p + 1] : -data[p + 3];
        r[off + 2] = data[p];
        r[off + 3] = data[p + 1];
    }

    int getFrameWidth(int frame) {
        return data[frameAt[frame]];
    }

    int getFrameHeight(int frame) {
        return data[frameAt[frame] + 1];
    }

    int getFrameCount() {
        return frameAt.length;
    }

    /** The marker points of frame as x, y pairs, or null if it has none. */
    int[] getFrameMarkers(int frame) {
        // Marker points are returned as stored, whatever the flips.
        int p = frameAt[frame] + 4;
        if (data[p] == 0) {
            return null;
        }
        int[] m = new int[2 * data[p]];
        for (int i = 0; i < m.length; i++) {
            m[i] = data[p + 1 + i];
        }
        return m;
    }

    /** The frame shown by step of animation anim. */
    int getFrameIndex(int anim, int step) {
        // step must lie inside the animation, since it is not clamped here.
        return frameOffsets[animStarts[anim] + step];
    }

    /** The draw offset of a step, numbered across all animations (animStarts[anim] + step). */
    int getOffsetX(int step) {
        return stepX[step];
    }

    int getOffsetY(int step) {
        return stepY[step];
    }

    // Placeholder art holds no images, so releasing a sheet or the image cache frees nothing more
    // than dropping the references does.
    void release() {
    }

    static void clearCache() {
    }

    // Text: the device font needs no glyph preparation.
    void prepareText(String s) {
    }

    void measureText(String s) {
        textWidth = FONT.stringWidth(shown(s));
    }

    /**
     * Breaks s into lines at most width wide, at spaces or '\n': [0] = line count, [2i + 1] =
     * end of line i in s (the next line starts there), 0 after the last line.
     */
    short[] wrapText(String s, int width) {
        int len = s.length(), n = 0, start = 0, cut = -1;
        // There are at most len + 1 lines, and line n ends at index 2n + 1, which fits. The even
        // slots stay 0.
        short[] lines = new short[2 * len + 4];
        for (int i = 0; i <= len; i++) {
            // The end of s is treated as a '\n', closing the last line.
            char c = i < len ? s.charAt(i) : '\n';
            if (c != '\n' && FONT.stringWidth(shown(s.substring(start, i + 1))) <= width) {
                if (c == ' ') {
                    cut = i;
                }
                continue;
            }
            // past the width, the line ends after its last space, or before i in a long word
            start = c == '\n' ? i + 1 : cut > start ? cut + 1 : i;
            // A '\n' at the end makes start len + 1, so it is capped to len.
            lines[2 * n++ + 1] = (short) Math.min(start, len);
            cut = -1;
        }
        lines[0] = (short) n;
        return lines;
    }

    /** Draws the lines first..last-1 (last -1: all) of s, wrapped by wrapText, from y on. */
    void drawText(Graphics g, String s, short[] lines, int x, int y, int first, int last, int anchor) {
        int n = last < 0 ? lines[0] : last, h = fontHeight + lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            // VCENTER centres the block of lines about y, and BOTTOM ends the block there.
            y -= (n - first) * h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= (n - first) * h;
        }
        for (int i = first; i < n; i++, y += h) {
            // Line i starts where line i - 1 ended; trim drops the space left at the break.
            String line = s.substring(i == 0 ? 0 : lines[2 * i - 1], lines[2 * i + 1]).trim();
            drawString(g, line, x, y, anchor & (Graphics.HCENTER | Graphics.RIGHT));
        }
    }

    /** Draws s in the selected palette's colour, placed by a Graphics anchor (VCENTER allowed). */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        s = shown(s);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= FONT.stringWidth(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= FONT.stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            // fontHeight is 0 until setFontData runs, so VCENTER and BOTTOM do not move text
            // before then.
            y -= fontHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= fontHeight;
        }
        int c = g.getColor();
        g.setColor(colors[Math.max(paletteIndex, 0)]);
        g.setFont(FONT);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(c);
    }

    // The text as drawn: the separator '<' as ',', without a heading's leading '^'.
    private static String shown(String s) {
        // Also applied before measuring, so widths match what is drawn.
        s = s.replace('<', ',');
        return s.startsWith("^") ? s.substring(1) : s;
    }
}
