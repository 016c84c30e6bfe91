import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Minigame 17, the treasure room, played frame by frame through MinigamesTest's helpers: the
 * player walks, carries gold from the pile to the deposit, and wins if outside (above row 190)
 * when the gate closes, else loses.
 */
public class TreasureRoomTest {

    private static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            MinigamesTest.frame();
        }
    }

    // Starts minigame 17 at level 1 as free play does and runs it to play.
    private static void startRoom() throws Exception {
        MinigamesTest.begin(17, 1);
        // Mode 3 is play, and the 400-frame cap makes a stuck start fail the assert instead of
        // hanging.
        for (int i = 0; i < 400 && GameScreen.currentMode != 3; i++) {
            MinigamesTest.frame();
        }
        assertEquals(3, GameScreen.currentMode);
    }

    // Ends the clock; the gate closes and the round's result is given
    private static boolean finish() throws Exception {
        MinigamesTest.field("timeLeft").setLong(null, 300);
        return MinigamesTest.play(null);
    }

    @Test
    public void goldIsBankedAndOutsideWinsInsideLoses() throws Exception {
        startRoom();
        int p = GameScreen.playerIndex;
        int y = GameScreen.posY[p];
        GameCanvas.keyState = 1 << 2;   // down, through the door
        frames(20);
        GameCanvas.keyState = 0;
        // Positions are in 1/256 pixel, so 20 << 8 is 20 pixels.
        assertTrue(GameScreen.posY[p] > y + (20 << 8));
        GameScreen.posX[p] = 120 << 8;   // beside the pile, walking into it
        GameScreen.posY[p] = 395 << 8;
        GameCanvas.keyState = 1 << 2;
        frames(30);
        GameCanvas.keyState = 0;
        assertTrue((GameScreen.flags[p] & 0x20) != 0);   // carrying
        GameScreen.posX[p] = 70 << 8;   // in the deposit area, outside
        GameScreen.posY[p] = 125 << 8;
        frames(50);
        // Fifty frames in the deposit area must bank at least 20 gold.
        assertTrue(GameScreen.collected >= 20);
        assertTrue(finish());

        startRoom();
        GameScreen.posY[GameScreen.playerIndex] = 300 << 8;   // inside
        assertTrue(!finish());
    }

    // Puts worker 2 (path slot 2) at (x, y), free to take a cell, and runs a frame
    private static void walkTo(int x, int y) throws Exception {
        GameScreen.posX[2] = x << 8;
        GameScreen.posY[2] = y << 8;
        // Clearing bits 0xC0 drops any blocked state, so the worker may take a cell.
        GameScreen.flags[2] &= ~0xC0;
        frames(1);
    }

    @Test
    public void aWorkerHoldsOnlyTheCellItIsInAndStepsAsideForTheOtherSide() throws Exception {
        startRoom();
        int[] held = GameScreen.cellHolders;
        walkTo(120, 320);   // in cell 1
        assertEquals(2, held[1]);
        walkTo(208, 192);   // in cell 0: cell 1 is let go
        assertEquals(2, held[0]);
        assertEquals(-1, held[1]);

        // cell 1, then cell 0, held by a carrier: the worker is blocked and notes the cell
        GameScreen.flags[3] |= 0x20;
        held[0] = -1;
        held[1] = 3;
        walkTo(120, 320);
        assertEquals(0xC0, GameScreen.flags[2] & 0xC0);
        // The top byte of waypoints holds the cell the worker is blocked on.
        assertEquals(1, GameScreen.waypoints[2] >>> 24);
        held[0] = 3;
        held[1] = -1;
        walkTo(208, 192);
        assertEquals(0, GameScreen.waypoints[2] >>> 24);
    }
}
