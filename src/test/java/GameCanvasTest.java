/*
 * Tests GameCanvas on an emulated 240x320 device: key slots and their one-frame presses, 24.8
 * fixed-point and 256-step angle math, pack and string-table reading, and the record store.
 * screen() starts the headless emulator once with a Host whose update does nothing, so each test
 * moves frames itself with endFrame. Key state and screenCanvas are static, so tests share them
 * and clear keys before relying on them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;

public class GameCanvasTest {

    /** A test-only MIDlet whose screen does nothing per frame, so the test ends the frames itself. */
    public static class Host extends MIDlet {
        protected void startApp() {
            Display.getDisplay(this).setCurrent(new GameCanvas(this, null) {
                void update() {
                }
            });
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    /**
     * Synchronized so that concurrent tests start only one emulator; waits up to 100 polls of 100
     * ms for the Host to install its canvas.
     */
    private static synchronized GameCanvas screen() throws InterruptedException {
        if (GameCanvas.screenCanvas == null) {
            new Thread() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--rms",
                            "memory", "--resizableDevice", "240", "320", Host.class.getName()});
                }
            }.start();
            for (int i = 0; i < 100 && GameCanvas.screenCanvas == null; i++) {
                Thread.sleep(100);
            }
        }
        return (GameCanvas) GameCanvas.screenCanvas;
    }

    @Test
    public void keysFillTheirSlotsForOneFrameAndStayDownWhileHeld() throws Exception {
        GameCanvas c = screen();
        GameCanvas.clearKeys();
        GameCanvas.keyPressed = false;
        // Pairs key codes with slots: directions and fire 1..5, digits '0'..'9' 6..15, '*' 16, '#'
        // 17, soft keys -6 and -7 at 18 and 19.
        int[][] codeToSlot = {{c.getKeyCode(Canvas.UP), 1}, {c.getKeyCode(Canvas.DOWN), 2},
            {c.getKeyCode(Canvas.LEFT), 3}, {c.getKeyCode(Canvas.RIGHT), 4}, {c.getKeyCode(Canvas.FIRE), 5},
            {'0', 6}, {'9', 15}, {'*', 16}, {'#', 17}, {-6, 18}, {-7, 19}};
        for (int i = 0; i < codeToSlot.length; i++) {
            c.keyPressed(codeToSlot[i][0]);
            GameCanvas.endFrame();
            assertEquals(codeToSlot[i][1], GameCanvas.getPressedKey());
            // Releasing before the next press makes each loop step a fresh press.
            c.keyReleased(codeToSlot[i][0]);
        }
        assertTrue("any press sets the loader's flag", GameCanvas.keyPressed);

        // Slot 8 is the slot that '2' gets in the digit mapping ('0' is 6).
        GameCanvas.bindKey(false, '2', 8);
        GameCanvas.keyPressed = false;
        c.keyPressed('2');
        assertFalse("a press counts from the next frame", GameCanvas.isKeyPressed(8));
        assertFalse("the press flag too, with its key", GameCanvas.keyPressed);
        GameCanvas.endFrame();
        assertTrue(GameCanvas.isKeyPressed(8));
        assertTrue(GameCanvas.keyPressed);
        assertTrue(GameCanvas.isKeyDown(8));
        GameCanvas.endFrame();
        assertFalse("the press lasts one frame", GameCanvas.isKeyPressed(8));
        assertEquals(-1, GameCanvas.getPressedKey());
        assertTrue("held", GameCanvas.isKeyDown(8));
        assertEquals(8, GameCanvas.getHeldKey());
        c.keyReleased('2');
        assertFalse(GameCanvas.isKeyDown(8));

        // Pressed and released before endFrame, the key is still reported down in that frame.
        c.keyPressed(-6);
        c.keyReleased(-6);
        GameCanvas.endFrame();
        assertTrue("a tap within a frame still counts as down once", GameCanvas.isKeyDown(18));
        GameCanvas.clearKey(18);
        assertFalse(GameCanvas.isKeyPressed(18));
        c.keyPressed(-7);
        GameCanvas.endFrame();
        GameCanvas.clearKeys();
        assertEquals(-1, GameCanvas.getPressedKey());
        assertEquals(-1, GameCanvas.getHeldKey());
    }

    @Test
    public void fixedPointIs24Dot8AndAnAngleIsA256thOfATurn() {
        assertEquals(5 * 256, GameCanvas.toFixed(5));
        assertEquals(-2, GameCanvas.fromFixed(GameCanvas.toFixed(-2)));
        assertEquals(GameCanvas.toFixed(6), GameCanvas.mulFixed(GameCanvas.toFixed(3), GameCanvas.toFixed(2)));
        // The full product, 1000*256 times -50*256, is about -3.3e9, beyond int range, yet the
        // expected result is -50000*256.
        assertEquals(GameCanvas.toFixed(-50000), GameCanvas.mulFixed(GameCanvas.toFixed(1000), GameCanvas.toFixed(-50)));
        // 980 over 100 is 9.8, and 9.8 * 256 = 2508.8, cut to 2508.
        assertEquals(2508, GameCanvas.fixedDiv(GameCanvas.toFixed(980), GameCanvas.toFixed(100)));
        assertEquals(-12800, GameCanvas.fixedDiv(GameCanvas.toFixed(5000), -GameCanvas.toFixed(100)));
        // A whole turn is 256, so 64 is a right angle and fixed 1.0 is 256.
        assertEquals(256, GameCanvas.cosFixed(0));
        assertEquals(256, GameCanvas.sinFixed(64));
        assertEquals(0, GameCanvas.cosFixed(64));
        assertEquals(-256, GameCanvas.sinFixed(-64));
        assertEquals(-256, GameCanvas.cosFixed(128));
        assertEquals(64, GameCanvas.degreesToAngle(90));
        assertEquals(-64, GameCanvas.degreesToAngle(-90));
        // -1 degree is -0.71 of a step, and it gives -1, not 0.
        assertEquals(-1, GameCanvas.degreesToAngle(-1));
        assertEquals(90, GameCanvas.angleToDegrees(64));
        assertEquals(32, GameCanvas.arcTan(100, 100));
        // atan(375/240) is about 57.4 degrees; one angle step is about 1.4 degrees, so the round
        // trip lands on 58.
        assertEquals(58, GameCanvas.angleToDegrees(GameCanvas.arcTan(375, 240)));
        assertEquals(9, GameCanvas.sqrtInt(99));
        assertEquals(10, GameCanvas.sqrtInt(100));
        assertEquals(5, GameCanvas.radiusOf(3, 4));
        assertEquals(-7, GameCanvas.limit(-9, 7));
        // -509 + 512 = 3, so the result stays in 0..511.
        assertEquals(3, GameCanvas.positiveMod(-509, 512));
        for (int i = 0; i < 200; i++) {
            int r = GameCanvas.random(0, 3);
            assertTrue("upper bound excluded", r >= 0 && r < 3);
        }
    }

    @Test
    public void packEntriesAndStringTablesReadAsWritten() throws Exception {
        // A pack of three entries: a string table, two ints, three raw bytes.
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(table);
        // String table: a count of 3, then the end offsets 2, 2, 8 into the text, so string 0 is
        // "EN", string 1 is empty and string 2 is the six bytes after.
        t.writeInt(3);
        t.writeInt(2);
        t.writeInt(2);
        t.writeInt(8);
        t.write("ENZ\u00fcrich".getBytes("ISO-8859-1"));
        byte[][] entries = {table.toByteArray(), {0, 0, 0, 7, -1, -1, -1, -2}, {-128, 1, 2}};
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(pack);
        // Pack layout: the entry count, each entry's end offset counted cumulatively (24, 32, 35
        // here), then the entry bytes.
        p.writeInt(entries.length);
        for (int i = 0, end = 0; i < entries.length; i++) {
            p.writeInt(end += entries[i].length);
        }
        for (int i = 0; i < entries.length; i++) {
            p.write(entries[i]);
        }
        // The file goes beside the compiled test class so that "/TESTPACK" resolves as a resource.
        File file = new File(new File(GameCanvasTest.class.getResource("GameCanvasTest.class").toURI()).getParent(),
                "TESTPACK");
        FileOutputStream out = new FileOutputStream(file);
        out.write(pack.toByteArray());
        out.close();

        GameCanvas.openPack("/TESTPACK");
        assertArrayEquals(entries[2], GameCanvas.readEntry(2));
        // Entry 1 is read as big-endian ints: 0x00000007 and 0xFFFFFFFE.
        assertArrayEquals(new int[] {7, -2}, GameCanvas.readIntEntry(1));
        // After seek(i) reads start at entry i: entry 0 begins with the count 3, entry 2 with byte
        // -128.
        GameCanvas.seek(0);
        assertEquals(3, GameCanvas.readPackInt());
        GameCanvas.seek(2);
        assertEquals(-128, GameCanvas.readPackByte());
        GameCanvas.closePack();
        // Bytes -128, 1 form 0x8001, which as a signed short is -32767.
        assertEquals(-32767, GameCanvas.readShort(entries[2], 0));

        // getText reads its strings from the pack named by resourcePath.
        GameCanvas.resourcePath = "/TESTPACK";
        assertEquals("EN", GameCanvas.getText(0));
        assertEquals("", GameCanvas.getText(1));
        assertEquals("Z\u00fcrich", GameCanvas.getText(2));
        GameCanvas.loadLanguages("/TESTPACK", 0, 1);
        assertEquals("EN", GameCanvas.getLanguageName(0));
    }

    @Test
    public void aRecordStoreKeepsOneRecordThatIsReadBack() throws Exception {
        // The record store lives in the emulator's in-memory RMS, so the host has to be up.
        screen();
        assertNull(GameCanvas.readRecord("gctest"));
        GameCanvas.writeRecord("gctest", new byte[] {1, 2, 3});
        // A second write replaces the first record.
        GameCanvas.writeRecord("gctest", new byte[] {4, 5});
        assertArrayEquals(new byte[] {4, 5}, GameCanvas.readRecord("gctest"));
    }
}
