import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** The game as the MIDlet starts it, in the headless emulator, driven by key presses. */
public class GameTest {

    static GameCanvas screen;

    static synchronized void start() throws InterruptedException {
        if (screen == null) {
            new Thread() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--rms",
                            "memory", "--resizableDevice", "240", "320", "GameMIDlet"});
                }
            }.start();
            for (int i = 0; i < 100 && GameCanvas.canvasBounds == null; i++) {
                Thread.sleep(100);
            }
            screen = (GameCanvas) GameCanvas.canvasBounds;
        }
    }

    /** Waits up to ms for the game state, and says which state it is in. */
    static int waitFor(int state, int ms) throws InterruptedException {
        for (int t = 0; t < ms && GameCanvas.gameState != state; t += 50) {
            Thread.sleep(50);
        }
        return GameCanvas.gameState;
    }

    /** One press and release of a key, held over a few frames so the loop sees it. */
    static void press(int code) throws InterruptedException {
        screen.keyPressed(code);
        Thread.sleep(150);
        screen.keyReleased(code);
        Thread.sleep(150);
    }

    static int fire() {
        return screen.getKeyCode(Canvas.FIRE);
    }

    @Test
    public void bootsThroughTheSoundPromptAndTitleToTheMainMenu() throws Exception {
        start();
        assertEquals("the sound prompt", 8, waitFor(8, 30000));
        press(fire());
        assertEquals("the title", 9, waitFor(9, 5000));
        press(fire());
        assertEquals("the main menu", 10, waitFor(10, 5000));
    }
}
