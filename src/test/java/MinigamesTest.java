import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * Minigames 8 (catapult), 9 (race), 12 (key duel) and 13 (sticks), each started as free play
 * starts it and played frame by frame on its real packs (as MinigamesFourToSevenTest plays 4-7):
 * won by playing well, lost by playing badly or not at all. ShotDuelTest and TreasureRoomTest
 * play through the helpers here.
 */
public class MinigamesTest {

    interface Player {
        /** Acts before a frame of play: holds or lets go of keys, or taps (which run frames). */
        void step() throws Exception;
    }

    static GameCanvas canvas;
    /** A GameScreen made without its constructor (which would start a second game loop), for taps. */
    static GameScreen screen;
    /** The key codes of GameCanvas's slots 1..5 (up, down, left, right, fire). */
    static final int[] CODES = new int[6];
    private static int frames;

    /**
     * Calls a static no-argument method of GameScreen by name, private ones included. The null
     * receiver works only because the method is static.
     */
    static Object call(String name) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(null);
    }

    /**
     * Opens a static field of GameScreen, private or not, for reading by get and num.
     */
    static Field field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    /**
     * Reads a static field as an int, with booleans as 1 or 0, so flags and counters can be
     * compared alike. Any other non-number type throws ClassCastException.
     */
    static int num(String name) throws Exception {
        Object v = get(name);
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    /** Boots the test host once (emulator, fonts); every frame-driven minigame test starts here. */
    static synchronized void start() throws Exception {
        // Only the first call boots the emulator. Later calls reuse the same canvas and screen,
        // and synchronized keeps two callers from booting twice.
        if (GameCanvas.screenCanvas == null) {
            // The emulator runs on its own thread. The loop below waits for it to publish its
            // canvas.
            new Thread() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--rms",
                            "memory", "--resizableDevice", "240", "320", GameCanvasTest.Host.class.getName()});
                }
            }.start();
            // Waits at most 100 × 100 ms = 10 s. If the canvas never appears, canvas stays null
            // and the first key call fails.
            for (int i = 0; i < 100 && GameCanvas.screenCanvas == null; i++) {
                Thread.sleep(100);
            }
            // allocateInstance builds the object with every field at its default and no
            // constructor run. This needs a JVM that has sun.misc.Unsafe.
            Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafe.setAccessible(true);
            Object u = unsafe.get(null);
            screen = (GameScreen) u.getClass().getMethod("allocateInstance", Class.class).invoke(u, GameScreen.class);
        }
        canvas = (GameCanvas) GameCanvas.screenCanvas;
        // Index 0 is left unused so that CODES[i] matches key slot i.
        int[] actions = {0, Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE};
        for (int i = 1; i < 6; i++) {
            CODES[i] = canvas.getKeyCode(actions[i]);
        }
        // This runs on every call, so each game starts from freshly loaded packs.
        GameCanvas.resourcePath = "/EN";
        call("loadResources");
    }

    /** Starts minigame id at a difficulty as free play does. */
    static void begin(int id, int level) throws Exception {
        start();
        // Drops keys still held from the previous game.
        GameCanvas.clearKeys();
        Method m = GameScreen.class.getDeclaredMethod("startRound", int.class, int.class);
        m.setAccessible(true);
        // startRound takes the level first and the minigame id second.
        m.invoke(null, new Integer(level), new Integer(id));
        GameCanvas.gameState = 43; // the game's state while a minigame runs
        frames = 0;
    }

    /** One frame of the running minigame. */
    static void frame() throws Exception {
        // Each frame counts as 50 ms, so 20 frames make one second in every frame cap here.
        GameCanvas.tickStep = 50;
        boolean loader = num("currentMode") == 0;
        if (loader) {
            GameCanvas.keyPressed = true; // the "loaded, press a key" step
        }
        call("updateMinigame");
        if (loader) {
            GameCanvas.keyPressed = false;
        }
        call("drawMinigame");
        GameCanvas.endFrame();
        frames++;
    }

    /** A key pressed and let go; it is seen in the next frame, so two frames are run. */
    static void tap(int code) throws Exception {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        frame();
        frame();
    }

    /** A touch at (x, y) held for n frames. */
    static void touch(int x, int y, int n) throws Exception {
        screen.pointerPressed(x, y);
        for (int i = 0; i < n; i++) {
            frame();
        }
        screen.pointerReleased(x, y);
    }

    static int key(int action) {
        return canvas.getKeyCode(action);
    }

    /** Runs the minigame until it ends (at most 20 minutes of frames); player acts in play. */
    static boolean play(Player player) throws Exception {
        // The cap is 20 × 60 × 20 = 24000 frames, which at 50 ms is 20 minutes. The player acts
        // only in mode 3, so a null player never acts.
        while (frames < 20 * 60 * 20 && !((Boolean) call("isFinished")).booleanValue()) {
            if (player != null && num("currentMode") == 3) {
                player.step();
            }
            frame();
        }
        // Without this, a key the player left held would carry into the next game.
        GameCanvas.clearKeys();
        // Checked before hasWon, so a game stopped by the frame cap fails instead of reporting a
        // result.
        assertEquals("the minigame ended", Boolean.TRUE, call("isFinished"));
        return ((Boolean) call("hasWon")).booleanValue();
    }

    static boolean play(int id, int level, Player player) throws Exception {
        begin(id, level);
        return play(player);
    }

    /**
     * Shared by every catapult game. It goes back to 0 whenever lapCounter is not 2.
     */
    private static int phase;

    /** Aims at a live target, winches down fully, lets go and holds the grab over the top. */
    static final Player CATAPULT = new Player() {
        public void step() throws Exception {
            if (num("lapCounter") != 2) {
                phase = 0;
                return;
            }
            int[] ids = (int[]) get("targetIds");
            int[] states = (int[]) get("unitState");
            int target = -1;
            // Takes the first listed target whose low action byte is 4 or 5. The bound
            // num("state") is read again on each pass.
            for (int t = 0; t < num("state") && target < 0; t++) {
                int action = states[ids[t]] & 0xFF;
                target = action == 4 || action == 5 ? ids[t] : -1;
            }
            if (target < 0) {
                return;
            }
            // posX keeps 8 fraction bits, and >> 8 gives pixels.
            int x = ((int[]) get("posX"))[target] >> 8;
            int aim = num("spawnDelay");
            // The wanted aim in whole degrees, e.g. x = 609 gives atan(180 / 180) = 45; x = 429
            // gives 0.
            int want = (int) Math.round(Math.toDegrees(Math.atan((x - 429) / 180.0)));
            // Phase 0 holds DOWN until scrollCounter is within 256 of Layout.maxDepth.
            if (phase == 0) {
                canvas.keyPressed(key(Canvas.DOWN));
                phase = num("scrollCounter") >= Layout.maxDepth - 256 ? 1 : 0;
            } else if (phase == 1) {
                // Both side keys are let go first, so at most one is held in any frame.
                canvas.keyReleased(key(Canvas.LEFT));
                canvas.keyReleased(key(Canvas.RIGHT));
                // Steps one side key at a time until aim equals want, then lets go of DOWN.
                if (aim != want) {
                    canvas.keyPressed(key(aim < want ? Canvas.LEFT : Canvas.RIGHT));
                } else {
                    canvas.keyReleased(key(Canvas.DOWN));
                    phase = 2;
                }
            } else if (phase == 2) {
                // This is GameScreen's field "frames", not this class's frame counter.
                int y = num("frames") >> 8;
                // UP is held while y is below 260. It is let go once maxTime is positive and y has
                // passed 300.
                if (y < 260) {
                    canvas.keyPressed(key(Canvas.UP));
                }
                if (num("maxTime") > 0 && y > 300) {
                    canvas.keyReleased(key(Canvas.UP));
                    phase = 3;
                }
            } else if (num("scrollCounter") > 375 << 8 && num("maxTime") <= 0) {
                phase = 0;
            }
        }
    };

    /** Taps the lane the needle is at, each lane by touch, never the same lane twice. */
    static final Player RACE = new Player() {
        public void step() throws Exception {
            if (num("raceState") != 2) {
                return;
            }
            int h = num("gaugeHeight"), w = num("perfectWindow"), last = num("lastLane");
            Object needle = get("needleSprite");
            // The needle's centre, from the sprite's y field plus half the gauge height.
            int c = needle.getClass().getDeclaredField("y").getInt(needle) + h / 2;
            // With h = 100 and w = 20: lane 0 when c < 214, lane 2 when c > 286, lane 1 when |c -
            // 250| < 12. The lane in lastLane is never chosen, and -1 taps nothing.
            int lane = c < 200 + w - 6 && last != 0 ? 0 : c > 200 + h - w + 6 && last != 2 ? 2
                    : Math.abs(c - 200 - h / 2) < w - 8 && last != 1 ? 1 : -1;
            if (lane >= 0) {
                int[] r = ((int[][]) get("laneHitboxes"))[lane];
                // The touch lands 11 px inside the hitbox's corner and is held for one frame. Four
                // more frames then pass before the next look.
                touch(r[0] + 11, r[1] + 11, 1);
                for (int i = 0; i < 4; i++) {
                    frame();
                }
            }
        }
    };

    /** Skips the memorising and places the answer row, or every key wrong. */
    static Player keys(final boolean right) {
        return new Player() {
            public void step() throws Exception {
                int step = num("minigameState"), n = num("animFrame3");
                // && binds before ||: the right soft key is tapped in step 2, or in step 4 once
                // animFrame3 reaches 12.
                if (step == 2 || step == 4 && n == 12) {
                    tap(-7);
                } else if (step == 4) {
                    // The wrong player picks (v + 1) % 3, which always differs from v: v = 2 gives
                    // 0.
                    int want = (((byte[][]) get("board2"))[1][n] + (right ? 0 : 1)) % 3;
                    // Each RIGHT press is a tap, so it costs two frames.
                    while (num("cursor") != want) {
                        tap(key(Canvas.RIGHT));
                    }
                    tap(key(Canvas.FIRE));
                }
            }
        };
    }

    /** On the player's turn takes the sticks that leave 4k + 1 (or always one) and confirms. */
    static Player sticks(final boolean right) {
        return new Player() {
            public void step() throws Exception {
                if (num("state") != 2 || num("offsetX") != 0 || num("attackReady") == 0 || num("bonusCount3") != 0) {
                    return;
                }
                // Leaves a count of 4k + 1: maxBonus = 10 takes (10 - 1) % 4 = 1 and leaves 9.
                // When the result is 0, Math.max below still takes one.
                int n = right ? (num("maxBonus") - 1) % 4 : 1;
                for (int k = 0; k < Math.max(n, 1); k++) {
                    tap(key(Canvas.FIRE));
                }
                // The right soft key confirms the take.
                tap(-7);
            }
        };
    }

    /** Won at each difficulty by player, lost at level by loser (null: one that waits). */
    private static void check(int id, Player player, int level, Player loser) throws Exception {
        for (int l = 0; l < 3; l++) {
            assertEquals("minigame " + id + " level " + l + " won", true, play(id, l, player));
        }
        assertEquals("minigame " + id + " lost", false, play(id, level, loser));
    }

    @Test
    public void catapultIsWonByHittingEveryTargetAndLostWhenTheClockEnds() throws Exception {
        // A null loser never presses anything, so only the clock can end that game.
        check(8, CATAPULT, 2, null);
    }

    @Test
    public void raceIsWonByTimedTapsAndLostWhenTheClockEnds() throws Exception {
        check(9, RACE, 2, null);
    }

    @Test
    public void keyDuelIsWonByTheRightRowAndLostByAWrongOne() throws Exception {
        check(12, keys(true), 0, keys(false));
    }

    @Test
    public void sticksAreWonByLeavingFourKPlusOneAndLostAgainstTheMaster() throws Exception {
        check(13, sticks(true), 2, sticks(false));
    }
}
