import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Minigames 8 (catapult), 9 (race), 12 (key duel) and 13 (sticks), each played through the real
 * game from its start to a result: won by playing well, lost by playing badly or not at all.
 */
public class MinigamesTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--rms", "memory",
                        "--resizableDevice", "240", "320", "GameMIDlet"});
            }
        }.start();
        while (!(GameCanvas.canvasBounds instanceof GameScreen) || GameCanvas.gameState < 8) {
            Thread.sleep(100);
        }
        screen = (GameScreen) GameCanvas.canvasBounds;
    }

    static Object get(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int num(String name) throws Exception {
        Object v = get(name);
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    static int key(int action) {
        return screen.getKeyCode(action);
    }

    static void tap(int code) {
        screen.keyPressed(code);
        sleep(60);
        screen.keyReleased(code);
        sleep(60);
    }

    interface Player {
        void step() throws Exception;
    }

    /** Free play of minigame id at a level until the game is back in the menu; true if won. */
    static boolean play(int id, int level, Player player) throws Exception {
        Method start = GameScreen.class.getDeclaredMethod("startRound", new Class[] {int.class, int.class});
        start.setAccessible(true);
        start.invoke(null, new Object[] {new Integer(level), new Integer(id)});
        GameCanvas.gameState = 43;
        for (long end = System.currentTimeMillis() + 90000; System.currentTimeMillis() < end; sleep(5)) {
            if (GameCanvas.gameState == 26) {
                return num("won") == 1;
            }
            if (num("currentMode") == 0) {
                GameCanvas.keyPressed = true;   // "press to continue" once loaded
            } else if (player != null) {
                player.step();
            }
        }
        throw new AssertionError("minigame " + id + " did not end");
    }

    static int phase;

    /** Aims at a live target, winches down fully, lets go and holds the grab over the top. */
    static final Player CATAPULT = new Player() {
        public void step() throws Exception {
            if (num("lapCounter") != 2) {
                return;
            }
            int[] ids = (int[]) get("targetIds");
            int[] states = (int[]) get("unitState");
            int target = -1;
            for (int t = 0; t < num("state") && target < 0; t++) {
                int action = states[ids[t]] & 0xFF;
                target = action == 4 || action == 5 ? ids[t] : -1;
            }
            if (target < 0) {
                return;
            }
            int x = ((int[]) get("posX"))[target] >> 8;
            int aim = num("spawnDelay");
            int want = (int) Math.round(Math.toDegrees(Math.atan((x - 429) / 180.0)));
            if (phase == 0) {
                screen.keyPressed(key(Canvas.DOWN));
                phase = num("scrollCounter") >= Layout.maxDepth - 256 ? 1 : 0;
            } else if (phase == 1) {
                screen.keyReleased(key(Canvas.LEFT));
                screen.keyReleased(key(Canvas.RIGHT));
                if (aim != want) {
                    screen.keyPressed(key(aim < want ? Canvas.LEFT : Canvas.RIGHT));
                } else {
                    screen.keyReleased(key(Canvas.DOWN));
                    phase = 2;
                }
            } else if (phase == 2) {
                int y = num("frames") >> 8;
                if (y < 260) {
                    screen.keyPressed(key(Canvas.UP));
                }
                if (num("maxTime") > 0 && y > 300) {
                    screen.keyReleased(key(Canvas.UP));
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
            int c = needle.getClass().getDeclaredField("y").getInt(needle) + h / 2;
            int lane = c < 200 + w - 6 && last != 0 ? 0 : c > 200 + h - w + 6 && last != 2 ? 2
                    : Math.abs(c - 200 - h / 2) < w - 8 && last != 1 ? 1 : -1;
            if (lane >= 0) {
                int[] r = ((int[][]) get("laneHitboxes"))[lane];
                screen.pointerPressed(r[0] + 11, r[1] + 11);
                sleep(70);
                screen.pointerReleased(r[0] + 11, r[1] + 11);
                sleep(200);
            }
        }
    };

    /** Skips the memorising and places the answer row, or every key wrong. */
    static Player keys(final boolean right) {
        return new Player() {
            public void step() throws Exception {
                int step = num("minigameState"), n = num("animFrame3");
                if (step == 2 || step == 4 && n == 12) {
                    tap(-7);
                } else if (step == 4) {
                    int want = (((byte[][]) get("board2"))[1][n] + (right ? 0 : 1)) % 3;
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
                int n = right ? (num("maxBonus") - 1) % 4 : 1;
                for (int k = 0; k < Math.max(n, 1); k++) {
                    tap(key(Canvas.FIRE));
                }
                tap(-7);
                sleep(200);
            }
        };
    }

    @Test
    public void catapultIsWonByHittingEveryTargetAndLostWhenTheClockEnds() throws Exception {
        phase = 0;
        assertEquals(true, play(8, 0, CATAPULT));
        assertEquals(false, play(8, 2, null));
    }

    @Test
    public void raceIsWonByTimedTapsAndLostWhenTheClockEnds() throws Exception {
        assertEquals(true, play(9, 2, RACE));
        assertEquals(false, play(9, 2, null));
    }

    @Test
    public void keyDuelIsWonByTheRightRowAndLostByAWrongOne() throws Exception {
        assertEquals(true, play(12, 2, keys(true)));
        assertEquals(false, play(12, 0, keys(false)));
    }

    @Test
    public void sticksAreWonByLeavingFourKPlusOneAndLostAgainstTheMaster() throws Exception {
        assertEquals(true, play(13, 2, sticks(true)));
        assertEquals(false, play(13, 2, sticks(false)));
    }
}
