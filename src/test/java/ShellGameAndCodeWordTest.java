import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * Minigames 14 (shell game, pack "/18") and 16 (code word, packs "/4", "/22", "/7"), each played
 * through the framework of GameScreen on its real packs, as MinigamesFourToSevenTest plays 4-7.
 */
public class ShellGameAndCodeWordTest {

    interface Player {
        /** The key wanted in this frame, as a Canvas game action (or -7, the right soft key); 0 for none. */
        int key() throws Exception;
    }

    private static GameCanvas canvas;

    private static Object call(String name) throws Exception {
        return MinigamesTest.call(name);
    }

    private static Object value(String name) throws Exception {
        return MinigamesTest.get(name);
    }

    private static int get(String name) throws Exception {
        return MinigamesTest.num(name);
    }

    /** Plays minigame id at a difficulty; a key is pressed every other frame (seen a frame later). */
    private static boolean play(int id, int level, Player player) throws Exception {
        MinigamesTest.begin(id, level); // free play, as the menu starts it
        canvas = MinigamesTest.canvas;
        int held = 0;
        for (int frame = 0; frame < 20 * 240 && !((Boolean) call("isFinished")).booleanValue(); frame++) {
            GameCanvas.tickStep = 50;
            if (get("currentMode") == 0) {
                GameCanvas.keyPressed = true; // the "loaded, press a key" step
            }
            int key = held == 0 && get("currentMode") == 3 ? player.key() : 0;
            if (held != 0) {
                canvas.keyReleased(held);
            }
            // Negative values, such as the soft key -7, are already key codes. Game actions go
            // through getKeyCode.
            held = key == 0 ? 0 : key < 0 ? key : canvas.getKeyCode(key);
            if (held != 0) {
                canvas.keyPressed(held);
            }
            call("updateMinigame");
            call("drawMinigame");
            GameCanvas.endFrame();
        }
        if (held != 0) {
            canvas.keyReleased(held);
        }
        assertEquals("the minigame ended", Boolean.TRUE, call("isFinished"));
        return ((Boolean) call("hasWon")).booleanValue();
    }

    private static void check(int id, Player player, Player loser) throws Exception {
        for (int level = 0; level < 3; level++) {
            assertEquals("minigame " + id + " level " + level + " won", true, play(id, level, player));
        }
        assertEquals("minigame " + id + " lost", false, play(id, 0, loser));
    }

    /** In the choice state, moves the cursor to the cup offset cups right of the ball's and takes it. */
    private static Player picker(final int offset) {
        return new Player() {
            public int key() throws Exception {
                if (get("shellState") != 3) {
                    return 0;
                }
                int ball = ((Integer) call("findBallCup")).intValue();
                // With offset 1, the pick is the cup after the ball's, wrapping from cup 2 to cup
                // 0, so it never holds the ball.
                int cup = (ball + offset) % 3;
                int at = get("selectedCup");
                // Moves one cup per key, then takes the cup.
                return at < cup ? Canvas.RIGHT : at > cup ? Canvas.LEFT : Canvas.FIRE;
            }
        };
    }

    @Test
    public void shellGameIsWonByTakingTheCupWithTheBallThreeTimes() throws Exception {
        // a wrong pick repeats the round, so the wrong player loses on time
        check(14, picker(0), picker(1));
    }

    /**
     * The board's letters by cell, six per row over 8 rows, so cell = row × 6 + column. freeCell
     * relies on this order.
     */
    private static final String BOARD = "CBGFJUQTELMIIAHOYZFVSNDBXYRUELENKABTRSMLNPPCWSRO";

    /** Fire through the intro and result screens; in play, spells the answer if spell is set. */
    private static Player speller(final boolean spell) {
        return new Player() {
            public int key() throws Exception {
                int state = get("animPosition");
                if (state != 0) {
                    // State 0 is play. States 1 and 2 wait; 3 and above are left with fire.
                    return state >= 3 ? Canvas.FIRE : 0;
                }
                if (!spell) {
                    return 0;
                }
                if (get("cluesShown") == 1) {
                    return -7; // the right soft key turns from the clues to the letter board
                }
                String word = (String) value("guessedWord");
                String answer = (String) value("answer");
                // the next letter, then row 8 (submit)
                return toward(word.length() < answer.length() ? freeCell(answer.charAt(word.length()), true) : 48);
            }
        };
    }

    /** The first board cell that no placed letter took, with the letter (same) or another one. */
    private static int freeCell(char letter, boolean same) throws Exception {
        short[] xs = (short[]) value("cachedShorts");
        short[] ys = (short[]) value("cellY");
        String used = "";
        for (int k = 0; k < xs.length && xs[k] != -1; k++) {
            // Cells are 26 px apart from (10, 19), so x = 62, y = 71 is cell 2 × 6 + 2 = 14. Each
            // used cell is kept as one char.
            used += (char) ((ys[k] - 19) / 26 * 6 + (xs[k] - 10) / 26);
        }
        int cell = 0;
        // Finds the first unused cell whose letter matches (same) or differs (not same). The loop
        // has no bound of its own.
        while (used.indexOf((char) cell) >= 0 || (BOARD.charAt(cell) == letter) != same) {
            cell++;
        }
        return cell;
    }

    /** The key that moves the board's cursor toward a cell (row 8: the submit row), or takes it. */
    private static int toward(int cell) throws Exception {
        int row = cell / 6;
        // On the submit row any column does, so only vertical moves lead there.
        int col = row == 8 ? get("boardColumn") : cell % 6;
        int atRow = get("boardRow");
        int atCol = get("boardColumn");
        // Rows are matched before columns.
        return atRow < row ? Canvas.DOWN : atRow > row ? Canvas.UP : atCol < col ? Canvas.RIGHT
                : atCol > col ? Canvas.LEFT : Canvas.FIRE;
    }

    @Test
    public void codeWordIsWonBySpellingTheAnswerOnTheBoard() throws Exception {
        // the waiting player gets the hints at 60 s and 90 s and loses on time at 120 s
        check(16, speller(true), speller(false));
    }

    @Test
    public void codeWordHintKeepsEveryPlacedLetterAndTheWordDeletesToItsStart() throws Exception {
        // Before the hint at 60 s the word is typed with only its last letter right, so the hint
        // keeps that letter behind the two it reveals, and the next letter goes inside the word.
        final Player speller = speller(false);
        // The first flag turns deleting on; the second alternates each frame.
        final boolean[] deleting = new boolean[2];
        // Stays -1 until the hint is first seen.
        final int[] letters = {-1};
        assertEquals("lost on time", false, play(16, 0, new Player() {
            public int key() throws Exception {
                String word = (String) value("guessedWord");
                // Outside play, on the clue screen, or once the word is empty after deleting, it
                // acts as the waiting speller.
                if (get("animPosition") != 0 || get("cluesShown") == 1 || deleting[0] && word.length() == 0) {
                    return get("cluesShown") == 1 ? -7 : speller.key();
                }
                String answer = (String) value("answer");
                int placed = word.replace(" ", "").length();
                if (deleting[0]) {
                    // delete ('0') every other frame, past the placed letters to the start
                    if (deleting[1] = !deleting[1]) {
                        canvas.keyPressed('0');
                        canvas.keyReleased('0');
                    }
                    return 0;
                }
                if (get("aiDecr") == 0) {
                    int at = word.length();
                    // Before the hint, every letter but the last is placed on a cell holding a
                    // different letter.
                    return at == answer.length() ? 0 : toward(freeCell(answer.charAt(at), at == answer.length() - 1));
                }
                // On the first frame after the hint, the placed count is recorded and the kept
                // last letter is checked.
                if (letters[0] < 0) {
                    letters[0] = placed;
                    assertTrue("a solved letter after the cursor", get("cursor") < answer.length() - 1
                            && word.charAt(answer.length() - 1) == answer.charAt(answer.length() - 1));
                }
                if (placed > letters[0]) {
                    short[] xs = (short[]) value("cachedShorts");
                    int cells = 0;
                    while (cells < xs.length && xs[cells] != -1) {
                        cells++;
                    }
                    assertEquals("every letter of the word keeps its board cell", placed, cells);
                    deleting[0] = true;
                    return 0;
                }
                // The next letter goes to the cursor's position inside the word.
                return toward(freeCell(answer.charAt(get("cursor")), true));
            }
        }));
        assertTrue("the word was deleted", deleting[0]);
    }

    @Test
    public void codeWordCluesReadWholeOnTheOpenScroll() throws Exception {
        final Player speller = speller(true);
        final boolean[] seen = new boolean[1];
        // The result is not asserted; only the clue checks matter here.
        play(16, 0, new Player() {
            public int key() throws Exception {
                Sprite box = (Sprite) value("clueScroll");
                if (!seen[0] && get("cluesShown") == 1) {
                    if (box.animation != 3) {
                        return 0; // the clues are still opening
                    }
                    seen[0] = true;
                    // the open scroll, as drawn last frame, holds the heading, its blank line and every clue won
                    int[] r = new int[4];
                    SpriteSheet sheet = (SpriteSheet) value("answerSheet");
                    sheet.getFrameRect(sheet.getFrameIndex(box.animation, box.frame), 0, r, 0);
                    SpriteSheet font = (SpriteSheet) value("defaultSheet");
                    assertTrue("the clues fit the scroll",
                            r[3] >= (2 + get("secondStageWins")) * (font.fontHeight + font.lineSpacing));
                    // drawn filled: its corner is the scroll's dark fill, not the letter board behind it
                    Field buffer = GameCanvas.class.getDeclaredField("buffer");
                    buffer.setAccessible(true);
                    int[] px = new int[1];
                    ((Image) buffer.get(null)).getRGB(px, 0, 1, box.x + r[0] + 2, box.y + r[1] + 2, 1, 1);
                    // The mask drops the alpha byte.
                    assertEquals("the scroll's fill", 0x281408, px[0] & 0xFFFFFF);
                }
                return speller.key();
            }
        });
        assertTrue("the clues were shown", seen[0]);
    }
}
