import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Test;

/**
 * Minigame 17, the treasure room, in the real game loop: the player walks, carries gold from the
 * pile to the deposit, and wins if outside (above row 190) when the gate closes, else loses.
 */
public class TreasureRoomTest {

    private static boolean started;

    private static Field field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void sleep(int ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    // Boots the game once, then starts minigame 17 at level 1 as free play does and waits for play.
    private static void startRoom() throws Exception {
        if (!started) {
            started = true;
            new Thread() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--rms",
                        "memory", "--resizableDevice", "240", "320", "GameMIDlet"});
                }
            }.start();
        }
        while (GameCanvas.gameState < 5) {   // booted: past the loading steps
            sleep(100);
        }
        Method m = GameScreen.class.getDeclaredMethod("startRound", new Class[] {int.class, int.class});
        m.setAccessible(true);
        m.invoke(null, new Object[] {new Integer(1), new Integer(17)});
        GameCanvas.gameState = 43;
        for (int i = 0; i < 400 && GameScreen.currentMode != 3; i++) {
            GameCanvas.keyPressed = GameScreen.currentMode == 0;   // the loader waits for a key
            sleep(50);
        }
        GameCanvas.keyPressed = false;
        assertEquals(3, GameScreen.currentMode);
    }

    // Ends the clock; the gate closes and the round's result is given
    private static boolean finish() throws Exception {
        field("timeLeft").setLong(null, 300);
        for (int i = 0; i < 400 && GameCanvas.gameState == 43; i++) {
            sleep(50);
        }
        return field("won").getBoolean(null);
    }

    @Test
    public void goldIsBankedAndOutsideWinsInsideLoses() throws Exception {
        startRoom();
        int p = GameScreen.playerIndex;
        int y = GameScreen.posY[p];
        GameCanvas.keyState = 1 << 2;   // down, through the door
        sleep(1000);
        GameCanvas.keyState = 0;
        assertTrue(GameScreen.posY[p] > y + (20 << 8));
        GameScreen.posX[p] = 120 << 8;   // beside the pile, walking into it
        GameScreen.posY[p] = 395 << 8;
        GameCanvas.keyState = 1 << 2;
        sleep(1500);
        GameCanvas.keyState = 0;
        assertTrue((GameScreen.flags[p] & 0x20) != 0);   // carrying
        GameScreen.posX[p] = 70 << 8;   // in the deposit area, outside
        GameScreen.posY[p] = 125 << 8;
        sleep(2500);
        assertTrue(GameScreen.collected >= 20);
        assertTrue(finish());

        startRoom();
        GameScreen.posY[GameScreen.playerIndex] = 300 << 8;   // inside
        assertTrue(!finish());
    }
}
