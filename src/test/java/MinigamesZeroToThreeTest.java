import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Test;

/**
 * Minigames 0 (catch), 1 (riddle), 2 (runner) and 3 (cylinders), each played through the
 * framework of GameScreen on its real packs: a player that follows the rules wins at every
 * difficulty, with keys at 0 and 1 and with taps where the code tests them at 2; one that does
 * nothing (the riddle: one that answers wrong) loses.
 */
public class MinigamesZeroToThreeTest {

    interface Player {
        /** A key slot (1..5), a key code ('0'..'9'), a tap(x, y), or 0 for none, in this frame. */
        int key(boolean touch) throws Exception;
    }

    private static GameCanvas canvas;
    private static GameScreen screen;
    private static final int[] CODES = MinigamesTest.CODES;

    private static Object call(String name) throws Exception {
        return MinigamesTest.call(name);
    }

    private static Object field(String name) throws Exception {
        return MinigamesTest.get(name);
    }

    private static int get(String name) throws Exception {
        return MinigamesTest.num(name);
    }

    /**
     * Packs a touch as 1000000 + x × 1000 + y, e.g. tap(85, 200) = 1085200. Both x and y must lie
     * in 0..999 to decode.
     */
    private static int tap(int x, int y) {
        return 1000000 + x * 1000 + y;
    }

    private static void start() throws Exception {
        MinigamesTest.start();
        canvas = MinigamesTest.canvas;
        screen = MinigamesTest.screen;
    }

    /** Plays minigame id at a difficulty with a player; true if it was won. */
    private static boolean play(int id, int level, Player player, boolean touch) throws Exception {
        start();
        GameScreen.class.getDeclaredField("levelIndex").setByte(null, (byte) level);
        Method select = GameScreen.class.getDeclaredMethod("selectMinigame", int.class);
        select.setAccessible(true);
        select.invoke(null, new Integer(id));
        int held = 0;
        // 20 × 240 = 4800 frames, which at 50 ms is 240 s.
        for (int frame = 0; frame < 20 * 240 && !((Boolean) call("isFinished")).booleanValue(); frame++) {
            GameCanvas.tickStep = 50;
            if (get("currentMode") == 0) {
                GameCanvas.keyPressed = true; // the "loaded, press a key" step
            }
            // a key or tap is pressed anew each frame it is wanted and let go the next
            if (held >= 1000000) {
                screen.pointerReleased(held / 1000 % 1000, held % 1000);
            } else if (held != 0) {
                canvas.keyReleased(held);
            }
            int key = get("currentMode") == 3 ? player.key(touch) : 0;
            // Slots 1..5 become key codes. Digit codes ('0' is 48) and taps pass through
            // unchanged, so the two never clash.
            held = key > 0 && key < 6 ? CODES[key] : key;
            if (held >= 1000000) {
                screen.pointerPressed(held / 1000 % 1000, held % 1000);
            } else if (held != 0) {
                canvas.keyPressed(held);
            }
            call("updateMinigame");
            call("drawMinigame");
            GameCanvas.endFrame();
        }
        if (held >= 1000000) {
            // The final release goes to (0, 0), not to the tapped point.
            screen.pointerReleased(0, 0);
        } else if (held != 0) {
            canvas.keyReleased(held);
        }
        assertEquals("the minigame ended", Boolean.TRUE, call("isFinished"));
        return ((Boolean) call("hasWon")).booleanValue();
    }

    private static final Player IDLE = new Player() {
        public int key(boolean touch) {
            return 0;
        }
    };

    private static void check(int id, Player player, Player loser) throws Exception {
        for (int level = 0; level < 3; level++) {
            // Touch is used only at level 2.
            assertEquals("minigame " + id + " level " + level + " won", true, play(id, level, player, level == 2));
        }
        assertEquals("minigame " + id + " lost", false, play(id, 0, loser, false));
    }

    @Test
    public void catchIsWonByStandingUnderTheItemThatLandsNext() throws Exception {
        check(0, new Player() {
            boolean wait;

            public int key(boolean touch) throws Exception {
                int[] y = (int[]) field("itemY");
                short[] type = (short[]) field("itemTypes");
                int[] speed = (int[]) field("fallSpeeds");
                int next = -1;
                int soonest = Integer.MAX_VALUE;
                for (int i = 0; i < 3; i++) {
                    // Only occupied slots count. Frames to land are the distance to 262 << 8
                    // divided by the fall speed, and the fewest wins.
                    if (type[i] != 0 && ((262 << 8) - y[i]) / speed[i] < soonest) {
                        soonest = ((262 << 8) - y[i]) / speed[i];
                        next = i;
                    }
                }
                // Lanes sit at 85 + 35 × i, so position 155 is lane 2.
                int at = (get("catcherPosition") - 85) / 35;
                // a step shows a frame later: one every other frame
                wait = !wait;
                // Moves one lane per press toward the item, by side key or by a tap on that lane
                // at y 200.
                return next < 0 || next == at || wait ? 0 : touch ? tap(85 + 35 * next, 200) : next < at ? 3 : 4;
            }
        }, IDLE);
    }

    /** Types an answer by multi-tap on the digit keys or the touch keypad, then submits it. */
    static class Typist implements Player {
        /**
         * Key d cycles through its string. A letter at index n takes n + 1 presses, so 'C' is
         * "222".
         */
        private static final String[] LETTERS = {" 0", ".,?!1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
        private final boolean right;
        private StringBuffer keys;

        Typist(boolean right) {
            this.right = right;
        }

        public int key(boolean touch) throws Exception {
            // Outside timed typing the plan is dropped, so the next round builds a new one.
            if (get("typingMode") != 1 || !((Boolean) field("timedMode")).booleanValue()) {
                keys = null;
                return 0;
            }
            if (keys == null) {
                // The wrong answer "X" is two presses of '9'.
                String answer = right ? ((String[]) field("wordList"))[get("wordIndex") + 1] : "X";
                keys = new StringBuffer();
                for (int i = 0; i < answer.length(); i++) {
                    int d = 0;
                    while (LETTERS[d].indexOf(answer.charAt(i)) < 0) {
                        d++;
                    }
                    if (keys.length() > 0 && keys.charAt(keys.length() - 1) == '0' + d) {
                        keys.append(" w"); // the same key again starts a new letter after a second
                    }
                    for (int n = 0; n <= LETTERS[d].indexOf(answer.charAt(i)); n++) {
                        keys.append((char) ('0' + d));
                    }
                }
                // 'f' submits the answer.
                keys.append('f');
            }
            if (keys.length() == 0) {
                return 0;
            }
            char c = keys.charAt(0);
            keys.deleteCharAt(0);
            if (c == 'w') {
                // This is a real second of wall-clock time, not frames.
                Thread.sleep(1000);
            }
            int pad = c == 'f' ? 11 : c == '0' ? 10 : c - '1'; // the keypad: '1'..'9', '*', '0', '#'
            // Touch pad keys are 40 px apart from x 20 in six columns, with rows 27 px apart from
            // y 263. '5' taps (180, 263) and 'f' taps (220, 290). Without touch, 'f' is slot 5 and
            // digits are their own codes.
            return c == ' ' || c == 'w' ? 0 : touch ? tap(pad % 6 * 40 + 20, 263 + pad / 6 * 27) : c == 'f' ? 5 : c;
        }
    }

    @Test
    public void riddleIsWonByTypingTheAnswer() throws Exception {
        check(1, new Typist(true), new Typist(false));
    }

    @Test
    public void runnerIsWonByJumpingTheBoxesAndDuckingTheBars() throws Exception {
        check(2, new Player() {
            public int key(boolean touch) throws Exception {
                int key = 0;
                for (int i = 2; i < Actor.actorCount; i++) {
                    // Distance ahead of actor 0. The first actor from 30 px behind to 90 px ahead
                    // decides the key.
                    int d = Actor.getX(i) - Actor.getX(0);
                    if (d > -30 && d < 90) {
                        key = Actor.getSubtype(i) != 0 ? 2 : d > 40 && !((Boolean) field("isPlayerTurn")).booleanValue() ? 1 : 0;
                        break;
                    }
                }
                // the on-screen jump and duck buttons are where the last draw put them
                return key == 0 || !touch ? key : tap(GameScreen.runnerButtonRects[key - 1][0] + 10, GameScreen.runnerButtonRects[key - 1][1] + 12);
            }
        }, IDLE);
    }

    @Test
    public void cylindersAreCrossedByLeaningAgainstTheTilt() throws Exception {
        check(3, new Player() {
            public int key(boolean touch) throws Exception {
                // Leans left when state + 8 × phase is positive, otherwise right.
                boolean left = get("state") + 8 * get("phase") > 0;
                return touch ? tap(left ? 60 : 180, 200) : left ? 3 : 4;
            }
        }, IDLE);
    }
}
