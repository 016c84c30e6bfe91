import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/** Sheet loading, random numbers, tweening, the saved clip and small text helpers (Util, Utils). */
public final class MathUtil {

    private static int clipX, clipY, clipW, clipH;

    /**
     * The sheet in entry i of pack. It reads the jar itself, so a pack the game holds open stays
     * open. cache asks to keep the sheet's images, which placeholder sheets do not have.
     */
    static SpriteSheet loadSheet(String pack, int i, boolean cache) {
        return sheet(readEntry(pack, i));
    }

    /** The sheet in entry i of the pack GameCanvas has open. */
    static SpriteSheet loadOpenSheet(int i, boolean cache) {
        return sheet(GameCanvas.readEntry(i));
    }

    private static SpriteSheet sheet(byte[] data) {
        SpriteSheet s = new SpriteSheet();
        s.load(data, 0);
        return s;
    }

    /** Entry i of a pack: int N, N cumulative end offsets of the entries, then their data. */
    static byte[] readEntry(String pack, int i) {
        try {
            // Each call opens the resource anew and reads the whole offset table, even past entry
            // i.
            DataInputStream in = new DataInputStream(MathUtil.class.getResourceAsStream(pack));
            int n = in.readInt(), start = 0, end = 0;
            for (int k = 0; k < n; k++) {
                int e = in.readInt();
                // Entry i starts where entry i - 1 ends, and entry 0 keeps start 0. Example: with
                // ends {10, 30}, entry 1 is 20 bytes, starting 10 past the table.
                if (k == i - 1) {
                    start = e;
                } else if (k == i) {
                    end = e;
                }
            }
            byte[] data = new byte[end - start];
            // The stream now sits right after the table, so start counts from there.
            in.skipBytes(start);
            in.readFully(data);
            in.close();
            return data;
        } catch (IOException e) {
            // The IOException is wrapped unchecked so callers need not declare it, and the message
            // names the pack.
            throw new RuntimeException(pack + ": " + e);
        }
    }

    /** 0 <= result < n. */
    static int nextInt(int n) {
        return GameCanvas.random(0, n);
    }

    /** lo <= result <= hi: both ends are drawn (random(0, 1) picks a side). */
    static int random(int lo, int hi) {
        // hi + 1 would overflow for Integer.MAX_VALUE, which callers pass to get any number
        return GameCanvas.random(lo, hi == Integer.MAX_VALUE ? hi : hi + 1);
    }

    /** n different numbers in lo..hi. */
    static int[] randomSequence(int lo, int hi, int n) {
        // A value already drawn is drawn again for the same i. So n must not exceed hi - lo + 1,
        // or the loop never ends.
        int[] r = new int[n];
        for (int i = 0; i < n; i++) {
            r[i] = random(lo, hi);
            for (int j = 0; j < i; j++) {
                if (r[j] == r[i]) {
                    i--;
                    break;
                }
            }
        }
        return r;
    }

    /** 0, 1 .. n-1. */
    static int[] createSequence(int n) {
        int[] r = new int[n];
        for (int i = 0; i < n; i++) {
            r[i] = i;
        }
        return r;
    }

    /** Shuffles a[from .. from+len-1] in place. */
    static void shuffle(int[] a, int from, int len) {
        // Fisher-Yates: slot from + i swaps with one of from..from + i. A len of 0 or 1 leaves a
        // unchanged.
        for (int i = len - 1; i > 0; i--) {
            int j = from + nextInt(i + 1), t = a[j];
            a[j] = a[from + i];
            a[from + i] = t;
        }
    }

    /** from at t = 0 to to at t = total, t held in 0..total; mode 0 is linear, any other eases in and out. */
    static int interpolate(int t, int total, int from, int to, int mode) {
        // total must be above 0. p runs 0..256; for example, t 5 of 10 gives 128.
        int p = Math.max(0, Math.min(t, total)) * 256 / total;
        if (mode != 0) {
            // At p 128: 128 * 128 * 512 >> 16 = 128, so the midpoint is kept, and 0 and 256 map to
            // themselves.
            p = p * p * (768 - 2 * p) >> 16;   // smoothstep 3p^2 - 2p^3 in 8 bits
        }
        // The long is needed because (to - from) * 256 may overflow an int.
        return from + (int) ((long) (to - from) * p >> 8);
    }

    /** x, y lies in rect {x1, y1, x2, y2} (right and bottom edges outside). */
    static boolean isInArea(int x, int y, int[] rect) {
        return x >= rect[0] && x < rect[2] && y >= rect[1] && y < rect[3];
    }

    /**
     * Only one clip is saved: a second save before restoreClip overwrites the first.
     */
    static void saveClip() {
        Graphics g = GameCanvas.graphics;
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
    }

    static void restoreClip() {
        GameCanvas.graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /** Fills the screen with colour. */
    static void clear(Graphics g, int colour) {
        g.setColor(colour);
        g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
    }

    /** A time as m:ss. */
    static String formatValue(int ms) {
        int s = ms / 1000;
        // 125000 ms gives "2:05".
        return s / 60 + (s % 60 < 10 ? ":0" : ":") + s % 60;
    }

    /** s with every token replaced by value. */
    static String replaceToken(String s, String token, String value) {
        StringBuffer b = new StringBuffer();
        int from = 0;
        // token must be non-empty, or the search never moves on. The search resumes after each
        // replaced token in s, so a value containing token is not replaced again.
        for (int i; (i = s.indexOf(token, from)) >= 0; from = i + token.length()) {
            b.append(s.substring(from, i)).append(value);
        }
        return b.append(s.substring(from)).toString();
    }

    /** Text prepared for a font: the device font takes it as it is. */
    static String formatText(String s, int font, int mode) {
        return s;
    }
}
