import javax.microedition.lcdui.Graphics;

/**
 * The answer line of the riddle (minigame 1). Letters are typed by multi-tap on the digit keys
 * (slots 6..15 are '0'..'9'): a key pressed again within a second steps the last letter on,
 * another key starts a new one. '*' deletes, fire, '#' or the right soft key submits. The same
 * twelve keys are drawn as a touch keypad under the answer line, two rows of six. Nothing calls
 * an update, so draw() takes the input too.
 */
final class TextInput {
    /** The riddle's sheet; its frame 6 is a key (40x27, top-left anchor). */
    static SpriteSheet keySheet;

    /**
     * Indexed by key slot minus 6, so slot 6 ('0') gives " 0". A first press types the first
     * character, and each quick repeat steps one further along the string.
     */
    private static final String[] LETTERS = {" 0", ".,?!1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
    // Keypad order, left to right and top to bottom, as key slots: '1'..'6', '7' '8' '9' '*' '0' '#'.
    private static final int[] PAD = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 6, 17};
    /**
     * Drawn in the same order as PAD, so LABELS[k] names the key slot PAD[k].
     */
    private static final String[] LABELS = {"1.,?", "2ABC", "3DEF", "4GHI", "5JKL", "6MNO", "7PQRS", "8TUV", "9WXYZ", "DEL", "0 _", "OK"};
    private static final int PAD_Y = 250;
    private static final int KEY_W = 40;
    private static final int KEY_H = 27;

    private static StringBuffer text = new StringBuffer();
    private static String answer = "";
    private static boolean submitted;
    private static boolean stopped;
    private static int tapSlot = -1;
    private static int tapCount;
    private static long tapTime;
    private static int lastTick;

    /** Sets the expected answer and clears the entry for a new try. */
    static void setAnswer(String s) {
        // tapSlot is reset so that a quick press right after a new try starts a new letter instead
        // of changing the old answer's last one.
        answer = s;
        text.setLength(0);
        submitted = false;
        tapSlot = -1;
    }

    static void reset() {
        setAnswer("");
        stopped = false;
        // Drops a tap still pending, so it is not taken as a key of the new entry.
        GameScreen.pointerX = -1;
    }

    /** Time is up: input ends and the answer is shown. */
    static void stop() {
        // From now on draw() skips input, so the shown answer cannot be typed over.
        stopped = true;
        text.setLength(0);
        text.append(answer);
    }

    static boolean isSubmitted() {
        return submitted;
    }

    static String getText() {
        return text.toString();
    }

    static void draw() {
        if (!stopped && !submitted) {
            input();
        }
        Graphics g = GameCanvas.graphics;
        GameCanvas.setColor(0);
        GameCanvas.drawString(text.toString() + (stopped || submitted ? "" : "_"), 120, 220, Graphics.HCENTER | Graphics.TOP);
        for (int k = 0; k < PAD.length; k++) {
            int x = k % 6 * KEY_W;
            int y = PAD_Y + k / 6 * KEY_H;
            keySheet.drawFrame(g, 6, x, y, 0);
            GameCanvas.drawString(LABELS[k], x + KEY_W / 2, y + 6, Graphics.HCENTER | Graphics.TOP);
        }
    }

    // A tap counts once: its position is taken and cleared (the riddle consumes the touch flag
    // before drawing). A tap left from before the entry showed (on the reveal's skip key, say)
    // is dropped.
    private static void input() {
        // A gap of more than one tick means the entry was not shown last frame, so any pending tap
        // dates from before it.
        if (GameCanvas.tickCount - lastTick > 1) {
            GameScreen.pointerX = -1;
        }
        lastTick = GameCanvas.tickCount;
        int slot = GameCanvas.getPressedKey();
        int x = GameScreen.pointerX;
        int y = GameScreen.pointerY;
        if (x >= 0) {
            if (y >= PAD_Y && y < PAD_Y + 2 * KEY_H) {
                // Row (0 or 1) times six plus column. For example, a tap at 85,280 is row 1,
                // column 2, so PAD[8] gives slot 15 ('9').
                slot = PAD[(y - PAD_Y) / KEY_H * 6 + x / KEY_W];
            } else if (GameScreen.isPointerOver(MenuNavigator.actionRects[1])) {
                slot = 19;
            }
            GameScreen.pointerX = -1;
        }
        // Slot 5 is fire, 17 is '#' and 19 is the right soft key.
        if (slot == 5 || slot == 17 || slot == 19) {
            submitted = true;
        } else if (slot == 16) {
            if (text.length() > 0) {
                text.setLength(text.length() - 1);
            }
            // Without this reset, a quick press of the key typed before the delete would overwrite
            // the new last letter.
            tapSlot = -1;
        } else if (slot >= 6 && slot <= 15) {
            String letters = LETTERS[slot - 6];
            long now = GameCanvas.getTime();
            // Example: three quick presses of '2' give A, then B, then C. A fifth quick press
            // wraps back to A.
            if (slot == tapSlot && now - tapTime < 1000 && text.length() > 0) {
                tapCount = (tapCount + 1) % letters.length();
                text.setCharAt(text.length() - 1, letters.charAt(tapCount));
            } else {
                tapCount = 0;
                text.append(letters.charAt(0));
            }
            tapSlot = slot;
            tapTime = now;
        }
    }
}
