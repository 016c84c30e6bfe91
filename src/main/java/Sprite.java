import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * An animated sprite drawn from a SpriteSheet (Game.java calls it Actor). The statics hold the
 * tile layers with their cameras, and the sounds.
 */
public class Sprite {

    int x, y;
    SpriteSheet sheet;
    /** The animation playing, -1 = hidden. */
    int animation = -1;
    /** The step within the animation. setFrame may put it outside the animation (gates count it
     * below 0), so it is clamped where a step is looked up. */
    int frame;
    /** The sheet frame shown, -1 = none. */
    int frameIndex = -1;
    /** Flips passed to SpriteSheet.drawFrame. */
    int flags;
    /** ms every step lasts when above 0, in place of the sheet's step times. */
    int duration;

    private int time, loops, clipWidth;

    void setSheet(SpriteSheet s) {
        sheet = s;
    }

    /**
     * Plays anim (-1 hides the sprite) loops times, -1 = for ever. Set again while it still plays,
     * it goes on (callers set it every frame until it is done); setFrame(0) restarts it.
     */
    void setAnimation(int anim, int loops) {
        // A finished animation (loops 0) that is set again restarts; one still playing is left
        // alone.
        if (anim == animation && anim >= 0 && this.loops != 0) {
            return;
        }
        animation = anim;
        // A hidden sprite gets loops 0, so isFinished is true and update does nothing.
        this.loops = anim < 0 ? 0 : loops;
        setFrame(0);
    }

    void setFrame(int step) {
        frame = step;
        time = 0;
        frameIndex = animation < 0 ? -1 : sheet.frameOffsets[step()];
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Draws only the left w pixels of the frame from now on. */
    void setClipWidth(int w) {
        clipWidth = w;
    }

    /** The animation ended its last loop (always true while hidden). */
    boolean isFinished() {
        return loops == 0;
    }

    void update(int ms) {
        if (loops == 0) {
            return;
        }
        time += ms;
        int steps = sheet.animStarts[animation + 1] - sheet.animStarts[animation], t;
        // One call may pass several steps: at 100 ms a step, 250 ms moves two steps on with 50 ms
        // left. A step time of 0 ends the loop, holding that step.
        while ((t = duration > 0 ? duration : sheet.stepTimes[step()]) > 0 && time >= t) {
            time -= t;
            if (++frame < steps) {
                continue;
            }
            // A loops of -1 is never counted down, so it wraps for ever. The last loop ends on the
            // final step, not on step 0.
            if (loops > 0 && --loops == 0) {
                frame = steps - 1;
                break;
            }
            frame = 0;
        }
        // Set even when no step passed.
        frameIndex = sheet.frameOffsets[step()];
    }

    void draw() {
        if (animation < 0) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        int s = step(), px = x + sheet.getOffsetX(s), py = y + sheet.getOffsetY(s);
        if (clipWidth <= 0) {
            sheet.drawFrame(g, frameIndex, px, py, flags);
            return;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        int[] r = new int[4];
        sheet.getFrameRect(frameIndex, flags, r, 0);
        // Only the horizontal extent is narrowed, from the frame's left edge. clipRect intersects
        // the current clip, which is put back afterwards.
        g.clipRect(px + r[0], cy, clipWidth, ch);
        sheet.drawFrame(g, frameIndex, px, py, flags);
        g.setClip(cx, cy, cw, ch);
    }

    // The step shown, numbered across the sheet's animations.
    private int step() {
        int first = sheet.animStarts[animation];
        // Clamped, so a frame outside the animation shows its first or last step.
        return first + Math.max(0, Math.min(frame, sheet.animStarts[animation + 1] - first - 1));
    }

    // Tile layers: a map of cols x rows cells, each a byte naming a frame of the layer's sheet
    // (0 = empty), seen through a view of the screen's size whose corner is the camera.

    private static final int LAYERS = 3;
    private static int viewW, viewH, tileW, tileH;
    private static final byte[][] maps = new byte[LAYERS][];
    private static final SpriteSheet[] tiles = new SpriteSheet[LAYERS];
    private static final boolean[] opaque = new boolean[LAYERS];
    private static final int[] cols = new int[LAYERS], rows = new int[LAYERS];
    private static final int[] cameraX = new int[LAYERS], cameraY = new int[LAYERS];

    static void initView(int width, int height, int tileWidth, int tileHeight) {
        viewW = width;
        viewH = height;
        tileW = tileWidth;
        tileH = tileHeight;
    }

    /**
     * Layer i shows map (header: short cols, short rows) with the frames of sheet; an opaque
     * layer hides what is behind it. The attributes and the last three numbers (16, 0, 0 at every
     * call) have no use without the tile art.
     */
    static void loadLayer(int i, byte[] header, byte[] map, byte[] attributes, SpriteSheet sheet,
            boolean isOpaque, int a, int b, int c) {
        cols[i] = GameCanvas.readShort(header, 0);
        rows[i] = GameCanvas.readShort(header, 2);
        maps[i] = map;
        tiles[i] = sheet;
        opaque[i] = isOpaque;
        cameraX[i] = 0;
        cameraY[i] = 0;
    }

    static void releaseLayer(int i) {
        maps[i] = null;
        tiles[i] = null;
    }

    /** Moves the camera of layer i, kept inside the map. */
    static void setCamera(int i, int x, int y) {
        // A map smaller than the view gives a negative upper bound, and max then pins the camera
        // at 0. Example: 20 tiles of 16 px on a 240 px view allow x 0..80.
        cameraX[i] = Math.max(0, Math.min(x, cols[i] * tileW - viewW));
        cameraY[i] = Math.max(0, Math.min(y, rows[i] * tileH - viewH));
    }

    static int getCameraX(int i) {
        return cameraX[i];
    }

    static int getCameraY(int i) {
        return cameraY[i];
    }

    /** The map's width and height in pixels. */
    static int getFrameWidth(int i) {
        return cols[i] * tileW;
    }

    static int getFrameHeight(int i) {
        return rows[i] * tileH;
    }

    static int getCellCols(int i) {
        return cols[i];
    }

    static int getCellRows(int i) {
        return rows[i];
    }

    static int cellIndex(int i, int col, int row) {
        return row * cols[i] + col;
    }

    /** The tile in a cell of layer i. */
    static int getTileIndex(int i, int col, int row) {
        // The & 0xFF reads the byte as 0..255, so tiles above 127 do not come out negative.
        return maps[i][cellIndex(i, col, row)] & 0xFF;
    }

    static void drawLayer(Graphics g, int i) {
        // An opaque layer first fills the whole view black; the caller's colour is restored
        // afterwards.
        if (opaque[i]) {
            int c = g.getColor();
            g.setColor(0);
            g.fillRect(0, 0, viewW, viewH);
            g.setColor(c);
        }
        // Only cells overlapping the view are drawn. Edge tiles lie partly off screen and are cut
        // by the clip.
        for (int row = cameraY[i] / tileH; row < rows[i] && row * tileH < cameraY[i] + viewH; row++) {
            for (int col = cameraX[i] / tileW; col < cols[i] && col * tileW < cameraX[i] + viewW; col++) {
                int tile = getTileIndex(i, col, row);
                if (tile != 0) {
                    tiles[i].drawFrame(g, tile, col * tileW - cameraX[i], row * tileH - cameraY[i], 0);
                }
            }
        }
    }

    // Sounds: WAV entries played on two channels, 0 music and 1 effects. The callers catch what a
    // missing audio device throws, except in stopAll.

    /** The master volume in percent (33, 66 or 100). */
    static int volumeLevel = 100;
    private static final byte[][] sounds = new byte[20][];
    private static final Player[] players = new Player[2];

    static void loadSound(String pack, int i) {
        sounds[i] = MathUtil.readEntry(pack, i);
    }

    static void prepareSound(int channel, int sound, int tuned) throws Exception {
        // Each channel holds one player: the old one is closed before its replacement is made.
        if (players[channel] != null) {
            players[channel].close();
        }
        players[channel] = Manager.createPlayer(new ByteArrayInputStream(sounds[sound]), "audio/x-wav");
        players[channel].prefetch();
    }

    /** Plays what prepareSound readied, loops times (0 = for ever), at volume % of the master. */
    static void playSound(int channel, int sound, int loops, int volume, int tuned) throws Exception {
        // The channel must have been prepared since the last updateAll. A prefetched player that
        // has not started counts as stopped there, so it is closed and the slot left null.
        Player p = players[channel];
        // Player takes -1 for endless looping and rejects 0.
        p.setLoopCount(loops == 0 ? -1 : loops);
        VolumeControl v = (VolumeControl) p.getControl("VolumeControl");
        if (v != null) {
            // Example: volume 50 at master 66 sets level 33.
            v.setLevel(volume * volumeLevel / 100);
        }
        p.start();
    }

    static boolean isPlaying(int channel) {
        return players[channel] != null && players[channel].getState() == Player.STARTED;
    }

    static void stopAll() {
        close(true);
    }

    static void setSoundVolume(int level) {
        volumeLevel = level;
    }

    /** Once a frame: frees the players that have stopped. */
    static void updateAll() {
        close(false);
    }

    private static void close(boolean all) {
        for (int i = 0; i < players.length; i++) {
            // With all, started players are closed too; otherwise only those not STARTED are
            // closed.
            if (players[i] != null && (all || players[i].getState() != Player.STARTED)) {
                players[i].close();
                players[i] = null;
            }
        }
    }
}
