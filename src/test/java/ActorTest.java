/*
 * Tests the map loader and figure logic of Actor on one small hand-built map. Each test starts
 * from loadMap, which fills Actor's shared static state and gives every actor the same sprite
 * sheet. The map and sheet are packed as big-endian 16-bit values, then read through Actor's
 * accessors. The figure test chains moves, settling, contact checks and a respawn, so later checks
 * depend on earlier steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ActorTest {

    /**
     * Packs each value as two bytes, high byte first; only the low 16 bits survive, so 0xFFFF
     * becomes -1, -1 and 500 becomes 1, -12.
     */
    private static byte[] shorts(int[] v) {
        byte[] b = new byte[2 * v.length];
        for (int i = 0; i < v.length; i++) {
            b[2 * i] = (byte) (v[i] >> 8);
            b[2 * i + 1] = (byte) v[i];
        }
        return b;
    }

    /**
     * One figure (the player at 20,100) and two props: an obstacle at 60,120 it can touch and,
     * overlapping the player, scenery of another mask. Three events. All frames are 10x10,
     * anchored at their top left; animation 0 holds frame 0, animation 1 steps 0, 1 by 100 ms.
     */
    @Before
    public void loadMap() {
        Actor.load(shorts(new int[] {1, 3,
            10, 0, 0, 0, 20, 100, 0, 500, 1, 0, 5, 0,
            42, 2, 2, 3, 60, 120, 1, 0, 1, 0, 0, 0,
            7, 2, 2, 0, 25, 100, 0, 0, 2, 0, 0, 0,
            3, 5, 30, 200, 0, 6, 50, 0, 7, 15, 90, 0, 42}), 3);
        SpriteSheet sheet = new SpriteSheet();
        sheet.load(shorts(new int[] {2, 2, 1, 0, 0xFFFF, 10, 10, 0, 0, 0, 10, 10, 0, 0, 0,
            1, 0, 100, 0, 0, 2, 0, 100, 0, 0, 1, 100, 0, 0}), 0);
        Actor.setBaseSheet(0, sheet);
        Actor.setActorSheet(1, sheet);
        Actor.setActorSheet(2, sheet);
        Actor.setAnimation(0, 0, -1);
    }

    @Test
    public void theMapGivesActorsAndEvents() {
        assertEquals(3, Actor.actorCount);
        assertEquals(1, Actor.baseCount);
        assertEquals(3, Actor.getSubtype(1));
        assertEquals(5, Actor.getParam(1, 0));
        assertEquals(100, Actor.getY(0));
        // Three events are loaded, yet eventCount reads 2.
        assertEquals(2, Actor.eventCount);   // the last event's index
        // An event position keeps x in its low 16 bits and y in the high half.
        assertEquals(30, Actor.eventPositions[0] & 0xFFFF);
        assertEquals(200, Actor.eventPositions[0] >> 16);
        assertEquals(15, Actor.getEventType(2));
        assertEquals(2, Actor.findActor(Actor.eventValues[1]));
        assertEquals(1, Actor.findActor(Actor.eventValues[2]));
        assertEquals(-1, Actor.findActor(99));
    }

    @Test
    public void figuresMoveSettleTouchAndRespawn() {
        Actor.step();
        assertFalse(Actor.checkCollision(0));   // the scenery overlaps, but in another mask
        Actor.applyVelocity(1, 35, 0);
        assertEquals(35, Actor.getTravel(0));
        // The obstacle stands at y 120 and frames are 10 high with a top-left anchor, so the
        // player lands at 120 - 10 = 110.
        Actor.settle();   // onto the obstacle's top
        assertEquals(110, Actor.getY(0));
        Actor.step();
        assertFalse(Actor.checkCollision(0));
        Actor.applyVelocity(2, 1, 0);
        Actor.step();
        assertTrue(Actor.checkCollision(0));
        assertEquals(1, Actor.getContactIndex());
        assertEquals(2, Actor.getContactType());
        // Hiding the obstacle is enough to end the contact.
        Actor.setVisible(false, 1);
        Actor.step();
        assertFalse(Actor.checkCollision(0));

        Actor.respawn(0, 1, 1);
        assertEquals(20, Actor.getX(0));
        assertEquals(100, Actor.getY(0));
        assertEquals(1, Actor.getAnimation(0));
    }

    @Test
    public void actionsPlayByFacingAndRunOnUntilDone() {
        Actor.setTables(new int[][] {{1, 1, 0, 0}});
        Actor.setFacing(1, 0);
        Actor.setAnimation(0, 0, 1);   // animation 1
        // A tick equal to the 100 ms frame time moves the animation exactly one step per
        // updateAll.
        GameCanvas.tickStep = 100;
        Actor.updateAll();
        assertEquals(1, Actor.getFrame(0));
        Actor.setAnimation(0, 0, 1);   // still running: goes on
        assertEquals(1, Actor.getFrame(0));
        Actor.updateAll();
        assertTrue(Actor.isFinished(0));
        Actor.setAnimation(0, 0, 1);   // done: starts again
        assertEquals(0, Actor.getFrame(0));
        assertFalse(Actor.isFinished(0));
        Actor.setFacing(2, 0);
        Actor.setAnimation(0, 0, 1);   // animation 0, one step
        Actor.updateAll();
        assertTrue(Actor.isFinished(0));
        assertEquals(0, Actor.getFrame(0));
        Actor.clear();
    }
}
