// Texts: getText reads the string table in entry 0 of the language pack (resourcePath); entry 2 holds the credits, 3 the help labels.
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The engine: a full-screen 240x320 Canvas with its own frame loop, key slots, an off-screen
 * buffer, 24.8 fixed point maths, resource packs, texts and the record store. Everything the
 * game uses is static; the one instance is the screen.
 *
 * Key slots: 1 up, 2 down, 3 left, 4 right, 5 fire, 6..15 the digits 0..9, 16 '*', 17 '#',
 * 18 left soft key, 19 right soft key.
 */
public abstract class GameCanvas extends Canvas implements Runnable {
    /** The loop aims at one frame every FRAME_MS milliseconds (20 frames a second). */
    static final int FRAME_MS = 50;

    static MIDlet midlet;
    /** The screen itself, handed to code that needs the Canvas. */
    static Canvas screenCanvas;
    /** Draws into the off-screen buffer, which persists between frames. */
    static Graphics graphics;
    /** Milliseconds since the previous frame. */
    static int tickStep;
    /** Frames since the start. */
    static int tickCount;
    /** The screen the game is on; -1 ends the MIDlet. */
    static int gameState;
    /** Set when the screen comes back after an interruption, until the end of that frame. */
    static boolean forceRedraw;
    /** Asks the running minigame to open the pause menu; set when the screen is hidden. */
    static boolean menuRequested;
    /** True when the device has a touch screen. */
    static boolean touchActive;
    /**
     * Set by a key press from the frame its slot counts in, so a reader sees the key with it (and at
     * once by GameScreen's pointerPressed); the loader waits for it.
     */
    static boolean keyPressed;
    /** Bit s is set while the key of slot s is held. */
    static int keyState;
    /** The language pack, e.g. "/EN"; getText reads its table. */
    static String resourcePath;
    static Random random = new Random();

    private static Image buffer;
    private static int pressed;   // slots pressed in this frame
    private static int pending;   // slots pressed since, handed over at the end of the frame
    private static Hashtable bindings = new Hashtable();

    private static byte[] pack;
    private static int pos;
    /**
     * Matches the ISO-8859-1 bytes the pack builder writes for texts; setEncoding changes how
     * every later string table is read.
     */
    private static String encoding = "ISO-8859-1";
    private static String[] texts;
    private static String textsPath;
    private static String[] languages;

    /** host is the MIDlet; surface (its Display) is not needed, Display.getDisplay(midlet) gives it. */
    protected GameCanvas(Object host, Object surface) {
        midlet = (MIDlet) host;
        screenCanvas = this;
        setFullScreenMode(true);
        // The buffer and graphics exist before the thread starts, so the first frame can draw.
        buffer = Image.createImage(getScreenWidth(), getScreenHeight());
        graphics = buffer.getGraphics();
        touchActive = hasPointerEvents();
        // Started last, so run() sees the midlet, buffer and graphics already set.
        new Thread(this).start();
    }

    /** One frame of the game; it ends with endFrame(). */
    abstract void update() throws Exception;

    public void run() {
        long last = getTime();
        while (gameState != -1) {
            try {
                // Sleeping first also lets the subclass constructor finish before the first update.
                Thread.sleep(Math.max(1, last + FRAME_MS - getTime()));
                // tickStep is the time really passed, so it exceeds FRAME_MS when frames run late;
                // scaleSpeed turns it into distance.
                long now = getTime();
                tickStep = (int) (now - last);
                last = now;
                tickCount++;
                update();
            } catch (Exception e) {
                // A failing frame is printed and the loop goes on to the next.
                e.printStackTrace();
            }
        }
        // Reached only once gameState is -1 at the top of an iteration.
        midlet.notifyDestroyed();
    }

    protected void paint(Graphics g) {
        // Anchor 0 counts as TOP|LEFT in MIDP, so the buffer covers the screen from the corner.
        g.drawImage(buffer, 0, 0, 0);
    }

    /** Shows the buffer and ends the frame: its presses, forceRedraw and a pause request. */
    static void endFrame() {
        screenCanvas.repaint();
        // Waits until paint has copied the buffer, so the next frame does not draw into it while
        // it is shown.
        screenCanvas.serviceRepaints();
        forceRedraw = false;
        // Both flags last one frame: a minigame must read menuRequested before it calls endFrame.
        menuRequested = false;
        nextKeys();
    }

    // Presses that came in during the frame count for the next one, so none is lost.
    private static synchronized void nextKeys() {
        // Set here and not cleared here; it stays true until cleared (clearKeys does).
        keyPressed |= pending != 0;
        pressed = pending;
        pending = 0;
    }

    protected void showNotify() {
        forceRedraw = true;
    }

    protected void hideNotify() {
        menuRequested = true;
        // Sound stops as soon as the screen is hidden; the pause itself is left to the minigame.
        stopAllSounds();
    }

    protected void keyPressed(int code) {
        int slot = slotOf(code);
        if (slot >= 0) {
            // The same lock as the static synchronized nextKeys and clearKeys, so a press is never
            // lost between pending and the handover.
            synchronized (GameCanvas.class) {
                pending |= 1 << slot;
                keyState |= 1 << slot;
            }
        }
    }

    protected void keyReleased(int code) {
        int slot = slotOf(code);
        if (slot >= 0) {
            // A release clears only the held bit; a press in this frame still counts through
            // pressed.
            keyState &= ~(1 << slot);
        }
    }

    // A bound code wins, then the soft keys, the game actions, the digits, '*' and '#'.
    private int slotOf(int code) {
        Object bound = bindings.get(new Integer(code));
        if (bound != null) {
            return ((Integer) bound).intValue();
        }
        if (code == -6 || code == -7) {
            // -6 becomes slot 18 (left soft key), -7 slot 19 (right soft key).
            return 12 - code;
        }
        // Game actions are tried before digits, so a digit the device maps to a game action gets
        // that action's slot.
        switch (getGameAction(code)) {
            case UP: return 1;
            case DOWN: return 2;
            case LEFT: return 3;
            case RIGHT: return 4;
            case FIRE: return 5;
        }
        if (code >= '0' && code <= '9') {
            return 6 + code - '0';
        }
        return code == '*' ? 16 : code == '#' ? 17 : -1;
    }

    /** Binds a raw key code to a slot (the game passes false for the flag, whose role is unknown). */
    static void bindKey(boolean flag, int code, int slot) {
        // A later binding of the same code replaces the earlier one.
        bindings.put(new Integer(code), new Integer(slot));
    }

    /** The slot pressed in this frame, or -1. */
    static int getPressedKey() {
        return lowest(pressed);
    }

    /** The slot held down, or -1. */
    static int getHeldKey() {
        return lowest(keyState);
    }

    private static int lowest(int bits) {
        // The lowest slot wins when several are set, e.g. up (1) before fire (5).
        for (int s = 0; s < 20; s++) {
            if ((bits >> s & 1) != 0) {
                return s;
            }
        }
        return -1;
    }

    /** Held, or pressed in this frame (a tap shorter than a frame still counts once). */
    static boolean isKeyDown(int slot) {
        return ((keyState | pressed) >> slot & 1) != 0;
    }

    static boolean isKeyPressed(int slot) {
        return (pressed >> slot & 1) != 0;
    }

    static void clearKey(int slot) {
        // Clears only this frame's press; presses still pending arrive at the next endFrame.
        pressed &= ~(1 << slot);
    }

    /** Takes every press, the one in keyPressed too, so the screen after it waits for its own. */
    static synchronized void clearKeys() {
        pressed = pending = keyState = 0;
        keyPressed = false;
    }

    static void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void fillArc(int x, int y, int w, int h, int start, int arc) {
        graphics.fillArc(x, y, w, h, start, arc);
    }

    static void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
        graphics.fillRoundRect(x, y, w, h, aw, ah);
    }

    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static void drawString(String s, int x, int y, int anchor) {
        graphics.drawString(s, x, y, anchor);
    }

    static void translate(int dx, int dy) {
        graphics.translate(dx, dy);
    }

    static int getScreenWidth() {
        return 240;
    }

    static int getScreenHeight() {
        return 320;
    }

    static void refresh() {
        screenCanvas.repaint();
    }

    static long getTime() {
        return System.currentTimeMillis();
    }

    // Fixed point 24.8; an angle is a 256th of a turn.

    static int toFixed(int v) {
        return v << 8;
    }

    static int fromFixed(int v) {
        return v >> 8;
    }

    /** The pixels a speed (24.8 pixels per nominal frame) covers in this frame. */
    static int scaleSpeed(int v) {
        // Example: v 512 (2 px a frame), tickStep 75 gives 512 * 75 / 50 = 768, so 3 px. v *
        // tickStep must fit in an int.
        return v * tickStep / FRAME_MS >> 8;
    }

    static int mulFixed(int a, int b) {
        // The product goes through long to keep the high bits. Example: 384 (1.5) times 512 (2.0)
        // gives 768 (3.0).
        return (int) ((long) a * b >> 8);
    }

    static int fixedDiv(int a, int b) {
        // b = 0 throws ArithmeticException. Example: 768 (3.0) / 512 (2.0) gives 384 (1.5).
        return (int) (((long) a << 8) / b);
    }

    static int sinFixed(int angle) {
        // 256 units are a full turn, so angle * PI / 128 is radians; the result is -256..256, e.g.
        // sinFixed(64) = 256.
        return (int) Math.floor(Math.sin(angle * Math.PI / 128) * 256 + 0.5);
    }

    static int cosFixed(int angle) {
        // A quarter turn is 64 units, so cos a = sin(64 - a).
        return sinFixed(64 - angle);
    }

    /** The angle of (x, y), rounded up, for x > 0 and y >= 0 (CLDC has no atan). */
    static int arcTan(int y, int x) {
        int a = 0;
        // Steps to the first angle whose tangent reaches y / x, at most 64; long keeps the
        // products from overflowing. Example: y = x gives 32, where sin and cos are both 181.
        while (a < 64 && (long) x * sinFixed(a) < (long) y * cosFixed(a)) {
            a++;
        }
        return a;
    }

    /** The nearest angle to whole degrees. */
    static int degreesToAngle(int degrees) {
        // degrees * 256 is an int product. Example: 90 gives 64, 1 gives 0.71, so 1.
        return (int) Math.floor(degrees * 256 / 360.0 + 0.5);
    }

    /** The nearest whole degrees to an angle. */
    static int angleToDegrees(int angle) {
        // Example: 64 gives 90, 1 gives 1.4, so 1.
        return (int) Math.floor(angle * 360 / 256.0 + 0.5);
    }

    /** The distance from the centre of a box to its corner, given its half width and height. */
    static int radiusOf(int halfW, int halfH) {
        // The root is truncated: 3 and 4 give 5, 1 and 1 give 1.
        return sqrtInt(halfW * halfW + halfH * halfH);
    }

    static int sqrtInt(int v) {
        return (int) Math.sqrt(v);
    }

    static int abs(int v) {
        return v < 0 ? -v : v;
    }

    /** v clamped to -max..max. */
    static int limit(int v, int max) {
        return v > max ? max : v < -max ? -max : v;
    }

    static int min(int a, int b) {
        return Math.min(a, b);
    }

    static int max(int a, int b) {
        return Math.max(a, b);
    }

    static int sum(int a, int b) {
        return a + b;
    }

    static int positiveMod(int v, int m) {
        // Example: -1 with m 4 gives 3, where -1 % 4 is -1; m must be positive.
        return (v % m + m) % m;
    }

    static short readShort(byte[] b, int at) {
        // Big-endian and signed: bytes 0xFF 0xFE read as -2.
        return (short) (b[at] << 8 | b[at + 1] & 0xFF);
    }

    private static int intAt(byte[] b, int at) {
        return b[at] << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | b[at + 3] & 0xFF;
    }

    /** lo <= result < hi. */
    static int random(int lo, int hi) {
        // hi must be greater than lo; Random.nextInt rejects a bound of 0 or less.
        return lo + random.nextInt(hi - lo);
    }

    static void setSeed(long seed) {
        random.setSeed(seed);
    }

    static long newSeed() {
        return random.nextLong();
    }

    // Packs: int N, N cumulative end offsets of the entries, then their data. The open pack is
    // read whole into memory.

    static void openPack(String name) {
        pack = load(name);
    }

    static void closePack() {
        pack = null;
    }

    private static byte[] load(String name) {
        try {
            InputStream in = GameCanvas.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            // read returns -1 at the end of the stream, which ends the copy.
            for (int n; (n = in.read(chunk)) > 0; ) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
    }

    // Where entry i starts in pack p (entry N is the end of the data).
    private static int start(byte[] p, int i) {
        // The header is 4 + 4N bytes; entry i starts where entry i-1 ends, whose offset is stored
        // at 4 * i. Example: N 3 with ends 10, 25, 40: entry 2 starts at 4 + 12 + 25 = 41, and i =
        // 3 gives 56, the end.
        return 4 + 4 * intAt(p, 0) + (i == 0 ? 0 : intAt(p, 4 * i));
    }

    static byte[] readEntry(int i) {
        int from = start(pack, i);
        byte[] data = new byte[start(pack, i + 1) - from];
        System.arraycopy(pack, from, data, 0, data.length);
        return data;
    }

    /** An entry of big-endian ints. */
    static int[] readIntEntry(int i) {
        seek(i);
        // A length not divisible by 4 drops its last bytes.
        int[] v = new int[(start(pack, i + 1) - pos) / 4];
        for (int k = 0; k < v.length; k++) {
            v[k] = readPackInt();
        }
        return v;
    }

    /** Moves the reading position of the open pack to the start of entry i. */
    static void seek(int i) {
        // readPackInt and readPackByte move on from here and do not stop at the entry's end.
        pos = start(pack, i);
    }

    static int readPackInt() {
        pos += 4;
        return intAt(pack, pos - 4);
    }

    static byte readPackByte() {
        return pack[pos++];
    }

    static void copyBytes(Object from, int at, Object to, int toAt, int n) {
        System.arraycopy(from, at, to, toAt, n);
    }

    static void releaseResources() {
        System.gc();
    }

    // A string table: int count, count cumulative end offsets, then the bytes of the strings.
    private static String[] strings(byte[] p, int at) {
        int count = intAt(p, at);
        // The strings start after the count and offsets; each stored end is relative to that
        // start.
        int data = at + 4 + 4 * count;
        String[] s = new String[count];
        for (int i = 0, from = 0; i < count; i++) {
            int end = intAt(p, at + 4 + 4 * i);
            try {
                s[i] = new String(p, data + from, end - from, encoding);
            } catch (IOException e) {
                throw new RuntimeException(encoding);
            }
            from = end;
        }
        return s;
    }

    /** Text id from the language pack's table, read when resourcePath first names it. */
    static String getText(int id) {
        // textsPath starts null, so the first call loads; each language change reads the whole
        // pack again, leaving the open pack and its position alone.
        if (!resourcePath.equals(textsPath)) {
            byte[] p = load(resourcePath);
            texts = strings(p, start(p, 0));
            textsPath = resourcePath;
        }
        return texts[id];
    }

    /** Loads the language folder names: the string table in entry i of a pack (the last argument has no known role). */
    static void loadLanguages(String name, int i, int unused) {
        byte[] p = load(name);
        languages = strings(p, start(p, i));
    }

    /** The folder name of language i ("EN"). */
    static String getLanguageName(int i) {
        return languages[i];
    }

    static void setEncoding(String charset) {
        encoding = charset;
    }

    /** The one record of the store of that name, or null if there is none. */
    static byte[] readRecord(String name) throws RecordStoreException {
        RecordStore rs;
        try {
            rs = RecordStore.openRecordStore(name, false);
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
        // Record ids start at 1, so the store's first record is record 1.
        byte[] data = rs.getNumRecords() == 0 ? null : rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    static void writeRecord(String name, byte[] data) throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        // An empty store gets its first record, id 1; afterwards record 1 is overwritten.
        if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(1, data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    static void vibrateDevice(int ms) {
        Display.getDisplay(midlet).vibrate(ms);
    }

    static void stopAllSounds() {
        Sprite.stopAll();
    }
}
