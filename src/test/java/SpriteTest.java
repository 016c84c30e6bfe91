/*
 * Checks Sprite's animation timing and frame clamping, Sprite's tile-layer lookup and camera
 * clamping, and MathUtil's random ranges and interpolation. Each test builds its own fixtures; the
 * animation and tile tests load a small SpriteSheet from a table built in code.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpriteTest {

    /**
     * Four 10x10 frames and one palette; animation 0 shows frames 1, 2, 3 for 100 ms each,
     * animation 1 holds frame 0.
     */
    private static SpriteSheet sheet() {
        int[] shorts = {4, 2, 1, 0, 0xFFFF,
            10, 10, 0, 0, 0, 10, 10, 0, 0, 0, 10, 10, 0, 0, 0, 10, 10, 0, 0, 0,
            3, 1, 100, 0, 0, 2, 100, 0, 0, 3, 100, 0, 0,
            1, 0, 0, 0, 0};
        // Each value is written as a big-endian 16-bit pair, high byte first, the layout
        // SpriteSheet.load reads from offset 0.
        byte[] b = new byte[2 * shorts.length];
        for (int i = 0; i < shorts.length; i++) {
            b[2 * i] = (byte) (shorts[i] >> 8);
            b[2 * i + 1] = (byte) shorts[i];
        }
        SpriteSheet s = new SpriteSheet();
        s.load(b, 0);
        return s;
    }

    @Test
    public void animationsStepOnTheirTimesAndEndAfterTheirLoops() {
        Sprite s = new Sprite();
        s.setSheet(sheet());
        s.setAnimation(0, 2);
        // 99 ms stays on the first step (frame 1); one more ms reaches 100 and steps to frame 2.
        s.update(99);
        assertEquals(1, s.frameIndex);
        s.update(1);
        assertEquals(2, s.frameIndex);
        // Three 100 ms steps make a 300 ms loop: 100 + 250 = 350 ms is 50 ms into loop two, step
        // 0.
        s.update(250);   // the first loop ends, 50 ms into the second
        assertEquals(0, s.frame);
        assertFalse(s.isFinished());
        // 600 ms completes both loops, so the animation ends on its last step, frame 3.
        s.update(250);
        assertTrue(s.isFinished());
        assertEquals(3, s.frameIndex);
        s.update(1000);   // a finished animation stays on its last step
        assertEquals(2, s.frame);

        // A loop count of -1 repeats without end.
        s.setAnimation(0, -1);
        s.update(100000);
        assertFalse(s.isFinished());
        s.setAnimation(1, 1);   // a held step never ends
        s.update(100000);
        assertFalse(s.isFinished());
        s.setAnimation(-1, -1);
        assertTrue(s.isFinished());
        assertEquals(-1, s.frameIndex);

        // The duel's gates count their frame below 0 and the effects set it past the end.
        s.setAnimation(0, 1);
        // A step below 0 shows the first frame; one past the end shows the last while frame keeps
        // the set value.
        s.setFrame(-3);
        assertEquals(1, s.frameIndex);
        s.setFrame(161);
        assertEquals(3, s.frameIndex);
        assertEquals(161, s.frame);
    }

    @Test
    public void tilesAreFoundByCellAndTheCameraStaysOnTheMap() {
        // A 240x320 view over 24x24 tiles; the map is 20 columns by 30 rows, so cell (5, 2) is 2 *
        // 20 + 5 = 45.
        Sprite.initView(240, 320, 24, 24);
        byte[] map = new byte[20 * 30];
        // Stored as a signed byte, it reads back as 200, so tile indices are unsigned.
        map[2 * 20 + 5] = (byte) 200;
        Sprite.loadLayer(0, new byte[] {0, 20, 0, 30}, map, null, sheet(), true, 16, 0, 0);
        assertEquals(200, Sprite.getTileIndex(0, 5, 2));
        assertEquals(45, Sprite.cellIndex(0, 5, 2));
        // Each axis clamps to 0..map size minus view: Y max is 30 * 24 - 320 = 400.
        Sprite.setCamera(0, -10, 1000);
        assertEquals(0, Sprite.getCameraX(0));
        assertEquals(30 * 24 - 320, Sprite.getCameraY(0));
        Sprite.setCamera(0, 1000, 100);
        assertEquals(20 * 24 - 240, Sprite.getCameraX(0));
        assertEquals(100, Sprite.getCameraY(0));

        Sprite.loadLayer(1, new byte[] {0, 5, 0, 5}, new byte[25], null, sheet(), false, 16, 0, 0);
        Sprite.setCamera(1, 50, 50);   // a map smaller than the view stays at its corner
        assertEquals(0, Sprite.getCameraX(1));
        assertEquals(0, Sprite.getCameraY(1));
    }

    @Test
    public void randomRangesIncludeBothEndsAndTweensHoldTheirEnds() {
        boolean low = false, high = false;
        for (int i = 0; i < 1000; i++) {
            int r = MathUtil.random(0, 1);
            low |= r == 0;
            high |= r == 1;
            int n = MathUtil.nextInt(3);
            assertTrue(n >= 0 && n < 3);
        }
        assertTrue(low && high);
        assertTrue(MathUtil.random(0, Integer.MAX_VALUE) >= 0);
        // Four distinct values from 1..4 must cover each once.
        int[] distinct = MathUtil.randomSequence(1, 4, 4);
        java.util.Arrays.sort(distinct);
        assertArrayEquals(new int[] {1, 2, 3, 4}, distinct);

        // The bridge's balance: full speed when level, none past the fall point.
        assertEquals(256, MathUtil.interpolate(5632, 5632, 0, 256, 0));
        assertEquals(0, MathUtil.interpolate(-100, 5632, 0, 256, 0));
        // 1000 of 2000 is halfway, giving 240 midway between 120 and 360; 5000 past 2000 holds at
        // 360.
        assertEquals(360, MathUtil.interpolate(5000, 2000, 120, 360, 3));
        assertEquals(240, MathUtil.interpolate(1000, 2000, 120, 360, 3));
    }
}
