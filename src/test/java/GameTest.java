import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game as the MIDlet starts it, in the headless emulator, driven through its menus by key presses and,
 * where the touch menu wants a tap (the "Yes" leaves), by taps. The tests share one run: the boot comes first
 * and the exit last (name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    /**
     * Shared by every test in name order; only the first test starts the game.
     */
    static GameCanvas screen;

    static synchronized void start() throws InterruptedException {
        if (screen == null) {
            new Thread() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--rms",
                            "memory", "--resizableDevice", "240", "320", "GameMIDlet"});
                }
            }.start();
            for (int i = 0; i < 100 && GameCanvas.screenCanvas == null; i++) {
                Thread.sleep(100);
            }
            screen = (GameCanvas) GameCanvas.screenCanvas;
        }
    }

    /** Waits up to ms for the game state, and says which state it is in. */
    static int waitFor(int state, int ms) throws InterruptedException {
        // Polls every 50 ms. It returns the state actually reached, so a failing assert shows
        // where the game stopped.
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
        // The pause after the release gives the loop frames without the key, so the next press
        // counts anew.
        Thread.sleep(150);
    }

    static int fire() {
        return screen.getKeyCode(Canvas.FIRE);
    }

    private static byte[] node() {
        // The current node is the one on top of the node stack.
        return MenuNavigator.nodeTable[MenuNavigator.nodeStack[MenuNavigator.depth]];
    }

    private static int selectedLabel() {
        // A node's bytes from index 7 on are its entries' node indices, and byte 3 of a node is
        // its label, read unsigned.
        return MenuNavigator.nodeTable[node()[7 + MenuNavigator.selectionStack[MenuNavigator.depth]]][3] & 0xFF;
    }

    /** A tap held over a few frames in the middle of a rect {x, y, w, h}. */
    private static void tap(int[] r) throws InterruptedException {
        ((GameScreen) screen).pointerPressed(r[0] + r[2] / 2, r[1] + r[3] / 2);
        Thread.sleep(150);
        ((GameScreen) screen).pointerReleased(r[0] + r[2] / 2, r[1] + r[3] / 2);
        Thread.sleep(150);
    }

    /** Picks the entry with this label: down to it and fire, or a tap on its row where keys skip it. */
    private static void choose(int label) throws Exception {
        // At most one press per entry, so an entry the keys skip cannot loop forever.
        for (int i = 7; i < node().length && selectedLabel() != label; i++) {
            press(screen.getKeyCode(Canvas.DOWN));
        }
        if (node().length > 7 && selectedLabel() == label) {
            press(fire());
            return;
        }
        byte[] node = node();
        for (int i = 7; i < node.length; i++) {
            if ((MenuNavigator.nodeTable[node[i]][3] & 0xFF) == label) {
                // Rects go by row on screen: node[0] plus the entry's position, minus the scroll.
                tap(MenuNavigator.itemRects[node[0] + i - 7 - MenuNavigator.scrollOffset]);
                return;
            }
        }
        throw new AssertionError("no menu entry " + label);
    }

    private static Field field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object call(String name) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name);
        m.setAccessible(true);
        // Only static methods can be called this way, since the target is null.
        return m.invoke(null);
    }

    @Test
    public void bootsThroughTheSoundPromptAndTitleToTheMainMenu() throws Exception {
        start();
        // The first boot loads the packs, hence the long wait.
        assertEquals("the sound prompt", 8, waitFor(8, 30000));
        press(fire());
        assertEquals("the title", 9, waitFor(9, 5000));
        press(fire());
        assertEquals("the main menu", 10, waitFor(10, 5000));
    }

    @Test
    public void episodeRunsItsTurnsToTheEpisodeResultAndUnlocksFreePlayAndTheNextEpisode() throws Exception {
        choose(44);
        assertEquals("a new save goes straight to the episodes", 15, waitFor(15, 2000));
        choose(62);
        boolean[] seen = playEpisode(116); // the treasure room's gold beats episode 1's record, 100
        assertTrue("the round board and the episode result were shown", seen[0] && seen[1]);
        assertEquals("free play opened", Boolean.FALSE, call("allBasicLocked"));
        // Bit 1 stands for episode 2; a clear bit means it is open.
        assertEquals("the record beaten, episode 2 opened", 0, field("lockedEpisodes").getInt(null) & 2);
    }

    /**
     * Plays the chosen episode to the main menu, each turn won as it starts and the treasure room's gold
     * set to gold; says whether the round board, the episode result and the closing picture were shown.
     */
    private static boolean[] playEpisode(int gold) throws Exception {
        Method close = GameScreen.class.getDeclaredMethod("closeMinigame", boolean.class);
        close.setAccessible(true);
        boolean[] seen = new boolean[3];
        // 1500 rounds of at least 50 ms bound a run that never returns to the menu.
        for (int i = 0; i < 1500 && GameCanvas.gameState != 10; i++) {
            seen[0] |= GameCanvas.gameState == 79;
            seen[1] |= GameCanvas.gameState == 86;
            seen[2] |= field("endingPicture").get(null) != null;
            if (GameCanvas.gameState == 79 && field("frameTickK").getInt(null) == 5) {
                // one press closes the board; the host text or the loader after it waits for its own
                press(fire());
                Thread.sleep(1000);
                assertTrue("the board closed, the next screen waiting", GameCanvas.gameState != 79
                        && (GameCanvas.gameState != 43 || GameScreen.currentMode == 0));
            } else if (GameCanvas.gameState == 43 && GameScreen.currentMode == 3) {
                // each turn won as it starts; the mode ends at once, as a quit from the pause menu
                // ends it, since a released minigame's next frame would fail
                if (field("minigameId").getInt(null) == 17) {
                    // Set before the close, so the episode result counts this gold.
                    GameScreen.droppedTotal = gold;
                }
                close.invoke(null, Boolean.TRUE);
                GameScreen.currentMode = 5;
            } else if (i % 4 == 0) {
                // Lets a loader that waits for a key go on.
                GameCanvas.keyPressed = true;
                press(fire());
            }
            Thread.sleep(50);
        }
        assertEquals("back in the main menu (minigame " + field("minigameId").get(null) + ", mode "
                + GameScreen.currentMode + ")", 10, GameCanvas.gameState);
        return seen;
    }

    @Test
    public void episodeSixWonWithItsRecordBeatenShowsTheClosingPictureThatAKeyLeaves() throws Exception {
        // A value of 0 opens every episode, so episode six can be chosen.
        field("lockedEpisodes").setInt(null, 0);
        choose(44);
        assertEquals("the last episode ended, so no continue: the episodes", 15, waitFor(15, 2000));
        choose(67);
        boolean[] seen = playEpisode(300); // beats episode 6's record, 250
        assertTrue("the episode result and the closing picture were shown", seen[1] && seen[2]);
    }

    /** Past the loader, which waits for a key, into play. */
    private static void loaded() throws Exception {
        for (int i = 0; i < 100 && GameScreen.currentMode != 3; i++) {
            // The loader waits for a key, so the flag is set again every 50 ms until play starts.
            GameCanvas.keyPressed = true;
            Thread.sleep(50);
        }
        assertEquals("in play", 3, GameScreen.currentMode);
    }

    @Test
    public void freePlayMinigameIsPausedResumedRestartedAndLeft() throws Exception {
        // Clearing the bits opens the minigames in word 0; 0xFFFFFF is the value the reset below
        // restores.
        GameScreen.lockedMinigames[0] = 0;
        choose(45);
        choose(68);
        choose(125);
        choose(58);
        assertEquals("playing", 43, waitFor(43, 2000));
        loaded();
        tap(MenuNavigator.actionRects[0]);
        assertEquals("the pause menu, by a tap on the left soft key's label", 29, waitFor(29, 2000));
        assertEquals("opened once, as the soft key opens it", Boolean.TRUE, field("endRequested").get(null));
        choose(79);
        assertEquals("resumed", 43, waitFor(43, 2000));
        assertEquals(3, GameScreen.currentMode);
        // -6 is the left soft key, which opens the pause menu.
        press(-6);
        choose(83);
        choose(6);
        assertEquals("restarted", 43, waitFor(43, 2000));
        // A restart reloads, so play mode is left before loaded() waits for it again.
        assertTrue("reloading", GameScreen.currentMode != 3);
        loaded();
        press(-6);
        choose(43);
        choose(6);
        assertEquals("left to the main menu", 10, waitFor(10, 3000));
    }

    @Test
    public void helpTopicsAndCreditsOpenAndGoBack() throws Exception {
        choose(49);
        choose(218);
        assertEquals("a help page", 24, waitFor(24, 2000));
        Thread.sleep(1500);
        // a mark where the page's text stands is gone after a page turn: each page is drawn alone
        Field buffer = GameCanvas.class.getDeclaredField("buffer");
        buffer.setAccessible(true);
        Image page = (Image) buffer.get(null);
        Graphics mark = page.getGraphics();
        mark.setColor(0xFF00FF);
        mark.fillRect(210, 250, 1, 1);
        press(screen.getKeyCode(Canvas.DOWN));
        int[] pixel = new int[1];
        page.getRGB(pixel, 0, 1, 210, 250, 1, 1);
        assertTrue("the page drawn over its backdrop", (pixel[0] & 0xFFFFFF) != 0xFF00FF);
        press(-7);
        assertEquals("the help topics", 21, waitFor(21, 3000));
        press(-7);
        assertEquals(10, waitFor(10, 2000));
        choose(51);
        assertEquals("the credits", 22, waitFor(22, 2000));
        press(-7);
        assertEquals(10, waitFor(10, 3000));
    }

    @Test
    public void optionsSwitchSoundAndVibrationResetProgressAndTheSaveKeepsThem() throws Exception {
        choose(48);
        choose(17);
        choose(6);
        choose(24);
        choose(6);
        assertEquals("back in the options", 17, waitFor(17, 2000));
        // The flags are cleared only in memory, so readSave must bring them back from the record.
        field("audioEnabled").setBoolean(null, false);
        field("vibrationEnabled").setBoolean(null, false);
        call("readSave");
        assertEquals("sound on, as saved", Boolean.TRUE, field("audioEnabled").get(null));
        assertEquals("vibration on, as saved", Boolean.TRUE, field("vibrationEnabled").get(null));

        GameScreen.lockedMinigames[0] = 0;
        choose(75);
        choose(6);
        call("readSave");
        assertEquals("every minigame locked again", 0xFFFFFF, GameScreen.lockedMinigames[0]);
        press(-7);
        assertEquals(10, waitFor(10, 2000));
    }

    @Test
    public void quittingAsksFirstThenEndsTheGame() throws Exception {
        choose(52);
        choose(7);
        assertEquals("no: back in the main menu", 10, waitFor(10, 2000));
        choose(52);
        choose(6);
        assertEquals("yes: the game ends", -1, waitFor(-1, 3000));
    }
}
