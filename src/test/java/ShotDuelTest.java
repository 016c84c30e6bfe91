import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Minigame 15, the shot duel, played through the real classes: strong throws aimed at the
 * centre with the fire key win, weak taps of the on-screen button lose. The CPU's dice
 * (GameCanvas.random) are fixed, so the outcome does not rest on luck.
 */
public class ShotDuelTest {

    private static int field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        Object v = f.get(null);
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    /** Where a throw released now lands: the slider moves 5 more times by 5 (charge over 70). */
    private static boolean landsInCentre() throws Exception {
        int p = field("pendulumX");
        boolean right = field("movingRight") == 1;
        for (int i = 0; i < 5; i++) {
            if (right ? p >= -5 : p <= -45) {
                right = !right;
            } else {
                p += right ? 5 : -5;
            }
        }
        return p + 120 > 88 && p + 120 < 102;
    }

    @BeforeClass
    public static void boot() throws Exception {
        new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--rms", "memory",
                    "--resizableDevice", "240", "320", "GameMIDlet"});
            }
        }.start();
        while (GameCanvas.gameState < 8) {
            GameCanvas.keyPressed = true;
            Thread.sleep(20);
        }
    }

    /**
     * Free play's difficulty states 76..78 start the minigame selectedItem; once the duel is on,
     * cpu rolls the CPU's dice. Returns won.
     */
    private static boolean play(int difficulty, boolean touch, Random cpu) throws Exception {
        Field item = GameScreen.class.getDeclaredField("selectedItem");
        item.setAccessible(true);
        item.setInt(null, 15);
        GameCanvas.gameState = 76 + difficulty;
        GameScreen screen = (GameScreen) GameCanvas.canvasBounds;
        long end = System.currentTimeMillis() + 180000;
        Thread.sleep(500);
        // mode 5: the minigame has closed; the state machine then leaves state 43 for the menu
        while (field("currentMode") != 5 && System.currentTimeMillis() < end) {
            GameCanvas.keyPressed = true;   // ends the loading screen
            if (field("stateCode") == 2) {
                GameCanvas.random = cpu;
            }
            if (touch) {
                // tap the button (211, 103, 20, 20) for about 12 frames: a charge just over 10
                screen.pointerPressed(221, 113);
                Thread.sleep(650);
                screen.pointerReleased(221, 113);
                Thread.sleep(100);
            } else {
                // fire held past a charge of 75 (the strongest throw), let go for a centre hit
                boolean release = field("accuracyBucket") > 75 && landsInCentre();
                GameCanvas.keyState = release ? 0 : 1 << 5;
                Thread.sleep(release ? 200 : 5);
            }
        }
        GameCanvas.keyState = 0;
        GameCanvas.random = new Random();
        Thread.sleep(300);
        assertTrue(GameCanvas.gameState != 43);   // back in the menu
        return field("won") == 1;
    }

    @Test
    public void aimedStrongThrowsBeatAWeakCpu() throws Exception {
        assertTrue(play(2, false, new Random() {
            public int nextInt(int n) {
                return 0;   // the CPU rolls its weakest power (and aims its best)
            }
        }));
    }

    @Test
    public void weakTapsLoseToAStrongCpu() throws Exception {
        assertFalse(play(1, true, new Random() {
            public int nextInt(int n) {
                return n - 1;   // the strongest power, the widest aim error
            }
        }));
    }
}
