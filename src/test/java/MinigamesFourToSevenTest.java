import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Test;

/**
 * Minigames 4 (rope bridge), 5 (climb), 6 (meter shot) and 7 (balance walk), each played through
 * the framework of GameScreen (selectMinigame, updateMinigame, drawMinigame) on its real packs:
 * a player that follows the rules wins at every difficulty, one that does nothing loses.
 */
public class MinigamesFourToSevenTest {

    interface Player {
        /** The key slot wanted in this frame (1..5, as GameCanvas's slots), or 0 for none. */
        int key() throws Exception;
    }

    private static GameCanvas canvas;
    /**
     * Indexed by key slot: CODES[3] is left, CODES[4] is right, CODES[5] is fire.
     */
    private static final int[] CODES = MinigamesTest.CODES;

    private static Object call(String name) throws Exception {
        return MinigamesTest.call(name);
    }

    private static Field field(String name) throws Exception {
        return MinigamesTest.field(name);
    }

    private static int get(String name) throws Exception {
        return MinigamesTest.num(name);
    }

    private static void start() throws Exception {
        MinigamesTest.start();
        canvas = MinigamesTest.canvas;
    }

    /** Plays minigame id at a difficulty with a player; true if it was won. */
    private static boolean play(int id, int level, Player player) throws Exception {
        start();
        field("levelIndex").setByte(null, (byte) level);
        Method select = GameScreen.class.getDeclaredMethod("selectMinigame", int.class);
        select.setAccessible(true);
        select.invoke(null, new Integer(id));
        int held = 0;
        // 20 × 240 = 4800 frames of 50 ms each, 240 s of game time at most.
        for (int frame = 0; frame < 20 * 240 && !((Boolean) call("isFinished")).booleanValue(); frame++) {
            // Set every frame, so each frame counts as exactly 50 ms of game time whatever the
            // wall clock does.
            GameCanvas.tickStep = 50;
            if (get("currentMode") == 0) {
                GameCanvas.keyPressed = true; // the "loaded, press a key" step
            }
            // a key is pressed anew each frame it is wanted: a tap for getPressedKey, held for getHeldKey
            int key = get("currentMode") == 3 ? player.key() : 0;
            // Releasing before pressing makes a key wanted in two frames in a row a fresh press
            // each time, which is what getPressedKey needs.
            if (held != 0) {
                canvas.keyReleased(CODES[held]);
            }
            if (key != 0) {
                canvas.keyPressed(CODES[key]);
            }
            held = key;
            call("updateMinigame");
            call("drawMinigame");
            GameCanvas.endFrame();
        }
        // Releases the last key, so no key stays down into the next play.
        if (held != 0) {
            canvas.keyReleased(CODES[held]);
        }
        assertEquals("the minigame ended", Boolean.TRUE, call("isFinished"));
        return ((Boolean) call("hasWon")).booleanValue();
    }

    private static final Player IDLE = new Player() {
        public int key() {
            return 0;
        }
    };

    /** Won at each difficulty by a player that follows the rules, lost by one that waits. */
    private static void check(int id, Player player) throws Exception {
        for (int level = 0; level < 3; level++) {
            assertEquals("minigame " + id + " level " + level + " won", true, play(id, level, player));
        }
        // Waiting is checked at level 0 only.
        assertEquals("minigame " + id + " lost by waiting", false, play(id, 0, IDLE));
    }

    @Test
    public void ropeBridgeIsCrossedByLeaningAgainstTheSway() throws Exception {
        // the tilt offsetX grows by the sway cursor each frame; a steer press moves the cursor
        check(4, new Player() {
            public int key() throws Exception {
                // cursor × 8 + offsetX is the tilt eight frames on. When that is positive it
                // presses slot 3 (left), otherwise slot 4 (right).
                return get("level") != 2 ? 0 : get("cursor") * 8 + get("offsetX") > 0 ? 3 : 4;
            }
        });
    }

    @Test
    public void climbIsWonByTakingTheHoldTheCursorIsAt() throws Exception {
        check(5, new Player() {
            public int key() throws Exception {
                int k = get("cooldownThrust") * get("scrollCounter") / (get("aiDecr") >> 2);
                int edge = get("scrollCounter") - get("hintCount") / 2;
                // No left press in lane 0 and no right press in lane 2.
                return k <= -edge && get("lastLane") != 0 ? 3 : k >= edge && get("lastLane") != 2 ? 4 : 0;
            }
        });
    }

    @Test
    public void meterShotIsWonByPumpingThenStoppingTheBarNearTwoThirds() throws Exception {
        // the bar runs on by its speed v, then v-1 ... 1 after the press (seen a frame later)
        check(6, new Player() {
            public int key() throws Exception {
                int action = Actor.getAnimation(0);
                int v = get("playerIndex");
                // The bar stops at cursor + v + v(v+1)/2. For example, cursor 50 and v 2 stop at
                // 55.
                int stop = get("cursor") + v + v * (v + 1) / 2;
                return action >= 1 && action <= 3 || action == 7 && field("attackReady").getBoolean(null)
                        && stop >= 66 && stop < 66 + v ? 5 : 0;
            }
        });
    }

    @Test
    public void balanceWalkIsWonByPushingThePoleUpright() throws Exception {
        check(7, new Player() {
            public int key() throws Exception {
                // balanceAngle + 8 × balanceSpeed is the angle eight frames on; the press pushes
                // against it.
                return get("balanceAngle") + 8 * get("balanceSpeed") > 0 ? 3 : 4;
            }
        });
    }
}
