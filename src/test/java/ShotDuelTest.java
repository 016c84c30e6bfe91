import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import org.junit.Test;

/**
 * Minigame 15, the shot duel, played frame by frame through MinigamesTest's loop: strong throws
 * aimed at the centre with the fire key win, weak taps of the on-screen button lose. The CPU's
 * dice (GameCanvas.random) are fixed, so the outcome does not rest on luck.
 */
public class ShotDuelTest {

    /**
     * Where a throw released now lands: the slider steps 4 more times (turns or moves by 5), as a
     * charge over 75 gives the cursor 40 ms frames, past its frame 5 in four 50 ms ticks.
     */
    private static boolean landsInCentre() throws Exception {
        // The slider is simulated from its current position and direction, as in the game.
        int p = MinigamesTest.num("pendulumX");
        boolean right = MinigamesTest.num("movingRight") == 1;
        for (int i = 0; i < 4; i++) {
            // A step at an end only turns the slider, so p stays between -45 and -5 and a turn
            // uses one of the four steps.
            if (right ? p >= -5 : p <= -45) {
                right = !right;
            } else {
                p += right ? 5 : -5;
            }
        }
        // The centre is p + 120 strictly between 88 and 102, so p from -31 to -19.
        return p + 120 > 88 && p + 120 < 102;
    }

    /** Free play of the duel at a difficulty; once the duel is on, cpu rolls the CPU's dice. */
    private static boolean play(int difficulty, final boolean touch, final Random cpu) throws Exception {
        boolean won = MinigamesTest.play(15, difficulty, new MinigamesTest.Player() {
            public void step() throws Exception {
                // The fixed dice go in only once the duel is on, in state 2, so earlier rolls use
                // the normal generator.
                if (MinigamesTest.num("stateCode") == 2) {
                    GameCanvas.random = cpu;
                }
                if (touch) {
                    // tap the button (211, 103, 20, 20) for 13 frames: a charge just over 10
                    MinigamesTest.touch(221, 113, 13);
                } else {
                    // fire held past a charge of 75 (the strongest throw), let go for a centre hit
                    boolean release = MinigamesTest.num("accuracyBucket") > 75 && landsInCentre();
                    // Bit 5 holds fire, and a key state of 0 releases it.
                    GameCanvas.keyState = release ? 0 : 1 << 5;
                }
            }
        });
        // GameCanvas.random is static, so the normal generator is restored for later tests.
        GameCanvas.random = new Random();
        return won;
    }

    @Test
    public void aimedStrongThrowsBeatAWeakCpu() throws Exception {
        for (int level = 0; level < 3; level++) {
            assertTrue("level " + level, play(level, false, new Random() {
                public int nextInt(int n) {
                    return 0;   // the CPU rolls its weakest power (and aims its best)
                }
            }));
        }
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
