/*
 * The entity world of minigames 2, 3, 6 and 7: the actors of one map with their events, all
 * static. Positions are world pixels; the world is seen through the camera of tile layer 0.
 *
 * An actor is a figure while it plays an action (setAnimation): an animation of its base sheet,
 * picked by the action and the facing through the tables (setTables: row = action, column =
 * facing 0 up, 1 right, 2 down, 3 left; an action past the rows plays the animation of its own
 * number). Otherwise it shows its frame of its own sheet (setActorSheet). sprites[i] can also
 * play an animation of the own sheet over the figure (the runner's overlay). Two actors touch
 * when their frames overlap and their masks share a bit.
 *
 * Map data (the byte[] handed to load; pack sources write it as @shorts), all 16-bit shorts:
 *
 *   B N                   figures count (actors 0..B-1 are given base sheets and actions;
 *                         actor 0 is the player), actor count
 *   N actors              id type kind subtype x y frame limit mask, then P params
 *                         (P = load's second argument, 3 at every call)
 *   E                     event count, then E events in track order: type x y value
 *
 * id: what findActor looks for (an event's value names an actor by its id); type, kind,
 * subtype, limit, params: read back by the minigames that load the world; x, y: the
 * spawn point; frame: the frame shown while not a figure; mask: collision bits. Events: type (5
 * checkpoint, 6/20 trigger, 15 finish, 22 end of track), position, value. eventPositions packs
 * y << 16 | x; eventCount is the index of the last event, as the callers clamp to it.
 */
public class Actor {

    /**
     * eventCount is -1 for a map with no events (and after clear), so a loop up to it runs no
     * times.
     */
    static int baseCount, actorCount, eventCount;
    static int[] eventPositions;
    static short[] eventValues;
    /** Per actor: the own sheet, showing the actor's frame or playing an animation of its own. */
    static Sprite[] sprites;

    // record fields: the live ones, then the map's in map order
    private static final int X = 0, Y = 1, OFFSET = 2, FACING = 3, ACTION = 4, HIDDEN = 5,
            CONTACT = 6, ID = 7, TYPE = 8, KIND = 9, SUBTYPE = 10, SPAWN_X = 11, SPAWN_Y = 12,
            FRAME = 13, LIMIT = 14, MASK = 15, PARAMS = 16;
    /**
     * Indexed by facing: 0 up moves y by -1, 1 right, 2 down, 3 left; a direction outside 0..3
     * throws.
     */
    private static final int[] DX = {0, 1, 0, -1}, DY = {-1, 0, 1, 0};
    /**
     * With no tables every action plays the animation of its own number.
     */
    private static final int[][] NO_TABLES = {};

    private static int[][] actors;
    private static Sprite[] bodies;
    private static byte[] eventTypes;
    private static int[][] tables = NO_TABLES;
    /**
     * Set by checkCollision and shared by all actors; getContactIndex and getContactType answer
     * for the last actor checked.
     */
    private static int contactIndex = -1;
    /**
     * Scratch rectangles x, y, w, h: 0..3 for the actor testing, 4..7 for the one tested; step and
     * settle rely on other() writing only 4..7.
     */
    private static final int[] box = new int[8];

    static void load(byte[] data, int params) {
        baseCount = GameCanvas.readShort(data, 0);
        actorCount = GameCanvas.readShort(data, 2);
        // The live fields 0..6 are not in the map; each actor reads 9 + params shorts, e.g. 12
        // shorts (24 bytes) with params 3.
        actors = new int[actorCount][PARAMS + params];
        sprites = new Sprite[actorCount];
        bodies = new Sprite[actorCount];
        int p = 4;
        for (int i = 0; i < actorCount; i++) {
            int[] a = actors[i];
            // Reads id through mask, then the params, so the field constants must keep the map's
            // order.
            for (int k = ID; k < a.length; k++, p += 2) {
                a[k] = GameCanvas.readShort(data, p);
            }
            a[X] = a[SPAWN_X];
            a[Y] = a[SPAWN_Y];
            // -1 marks no action yet and no contact.
            a[ACTION] = -1;
            a[CONTACT] = -1;
            sprites[i] = new Sprite();
            bodies[i] = new Sprite();
        }
        // p is left on the event count, so each event's shorts sit 2 bytes further on: type at
        // p+2, x at p+4, y at p+6, value at p+8.
        int n = GameCanvas.readShort(data, p);
        eventCount = n - 1;
        eventTypes = new byte[n];
        eventPositions = new int[n];
        eventValues = new short[n];
        for (int k = 0; k < n; k++, p += 8) {
            eventTypes[k] = (byte) GameCanvas.readShort(data, p + 2);
            // x is masked so a negative x does not spill into the y half; y keeps its sign.
            // Example: x -1, y 2 gives 0x0002FFFF.
            eventPositions[k] = GameCanvas.readShort(data, p + 6) << 16 | GameCanvas.readShort(data, p + 4) & 0xFFFF;
            eventValues[k] = GameCanvas.readShort(data, p + 8);
        }
    }

    static void clear() {
        actors = null;
        sprites = bodies = null;
        eventTypes = null;
        eventPositions = null;
        eventValues = null;
        tables = NO_TABLES;
        baseCount = actorCount = 0;
        eventCount = -1;
    }

    static void setBaseSheet(int i, SpriteSheet sheet) {
        bodies[i].setSheet(sheet);
    }

    static void setActorSheet(int i, SpriteSheet sheet) {
        sprites[i].setSheet(sheet);
    }

    static void setTables(int[][] t) {
        tables = t;
    }

    static int getType(int i) {
        return actors[i][TYPE];
    }

    static int getKind(int i) {
        return actors[i][KIND];
    }

    static int getSubtype(int i) {
        return actors[i][SUBTYPE];
    }

    static int getParam(int p, int i) {
        return actors[i][PARAMS + p];
    }

    static int getLimit(int i) {
        return actors[i][LIMIT];
    }

    static int getAvailableMask(int i) {
        return actors[i][MASK];
    }

    static int getX(int i) {
        return actors[i][X];
    }

    static int getY(int i) {
        return actors[i][Y];
    }

    static void setPosition(int x, int y, int i) {
        actors[i][X] = x;
        actors[i][Y] = y;
    }

    /** Where actor i is drawn on the screen. */
    static int getScreenX(int i) {
        return actors[i][X] - Sprite.getCameraX(0);
    }

    static int getScreenY(int i) {
        return actors[i][Y] - actors[i][OFFSET] - Sprite.getCameraY(0);
    }

    /** The offset lifts the drawing (and the frame that touches) above the position. */
    static int getOffset(int i) {
        return actors[i][OFFSET];
    }

    static void setOffset(int i, int offset) {
        actors[i][OFFSET] = offset;
    }

    static int getFacing(int i) {
        return actors[i][FACING];
    }

    static void setFacing(int facing, int i) {
        actors[i][FACING] = facing;
    }

    static void setVisible(boolean visible, int i) {
        actors[i][HIDDEN] = visible ? 0 : 1;
    }

    /** How far actor i is right of its spawn point. */
    static int getTravel(int i) {
        return actors[i][X] - actors[i][SPAWN_X];
    }

    /** Moves actor i by px pixels towards direction (a facing). */
    static void applyVelocity(int direction, int px, int i) {
        actors[i][X] += DX[direction] * px;
        actors[i][Y] += DY[direction] * px;
    }

    /** Puts actor i back on its spawn point, playing action for ever, touching by mask. */
    static void respawn(int i, int action, int mask) {
        int[] a = actors[i];
        a[X] = a[SPAWN_X];
        a[Y] = a[SPAWN_Y];
        a[MASK] = mask;
        setAnimation(action, i, -1);
    }

    /**
     * Actor i plays action loops times (-1 for ever). The animation running already goes on
     * (the callers set it every frame); a finished one starts again.
     */
    static void setAnimation(int action, int i, int loops) {
        // An action past the table rows is the animation number itself; for a tabled action the
        // facing picks the column, so it must be 0..3.
        int anim = action < tables.length ? tables[action][actors[i][FACING]] : action;
        Sprite b = bodies[i];
        actors[i][ACTION] = action;
        // Only a change of animation or a finished one restarts it, so calling this every frame
        // keeps it running; ACTION is recorded either way.
        if (anim != b.animation || b.isFinished()) {
            b.setAnimation(anim, loops);
        }
    }

    static int getAnimation(int i) {
        return actors[i][ACTION];
    }

    static boolean isFinished(int i) {
        return bodies[i].isFinished();
    }

    /** A figure's step in its action, else the frame shown. */
    static int getFrame(int i) {
        return bodies[i].animation >= 0 ? bodies[i].frame : actors[i][FRAME];
    }

    static void setFrame(int i, int frame) {
        if (bodies[i].animation >= 0) {
            bodies[i].setFrame(frame);
        } else {
            actors[i][FRAME] = frame;
        }
    }

    static int findActor(int id) {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i][ID] == id) {
                return i;
            }
        }
        return -1;
    }

    static int getEventType(int k) {
        return eventTypes[k];
    }

    /** Advances every animation by the frame's time. */
    static void updateAll() {
        for (int i = 0; i < actorCount; i++) {
            bodies[i].update(GameCanvas.tickStep);
            sprites[i].update(GameCanvas.tickStep);
        }
    }

    /** Finds, for every figure, the first actor it touches (checkCollision reads it). */
    static void step() {
        for (int i = 0; i < actorCount; i++) {
            actors[i][CONTACT] = -1;
            // Only visible figures with a sheet look for contacts; the others keep -1. frameBox(i,
            // 0) must run before other(), which fills only box[4..7].
            if (bodies[i].animation < 0 || !frameBox(i, 0)) {
                continue;
            }
            for (int j = 0; j < actorCount; j++) {
                // Strict comparisons: frames that only share an edge do not touch. The
                // lowest-numbered actor touched wins.
                if (other(i, j) && box[0] < box[4] + box[6] && box[4] < box[0] + box[2]
                        && box[1] < box[5] + box[7] && box[5] < box[1] + box[3]) {
                    actors[i][CONTACT] = j;
                    break;
                }
            }
        }
    }

    /** Whether figure i touched an actor at the last step; that actor is getContactIndex. */
    static boolean checkCollision(int i) {
        contactIndex = actors[i][CONTACT];
        return contactIndex >= 0;
    }

    static int getContactIndex() {
        return contactIndex;
    }

    /** 2: the contact is an actor (the world knows no other kind). */
    static int getContactType() {
        return contactIndex >= 0 ? 2 : 0;
    }

    /** Drops every figure onto the top of the nearest actor below it that it can touch. */
    static void settle() {
        for (int i = 0; i < actorCount; i++) {
            if (bodies[i].animation < 0 || !frameBox(i, 0)) {
                continue;
            }
            int bottom = box[1] + box[3], ground = Integer.MAX_VALUE;
            for (int j = 0; j < actorCount; j++) {
                // Only actors overlapping horizontally whose top is at or below the figure's
                // bottom count; one it already rests on (top equal to bottom) moves it by 0.
                if (other(i, j) && box[4] < box[0] + box[2] && box[0] < box[4] + box[6] && box[5] >= bottom) {
                    ground = Math.min(ground, box[5]);
                }
            }
            if (ground != Integer.MAX_VALUE) {
                // The bottom meets the nearest top. Example: bottom 100, tops 120 and 150 give Y +
                // 20. Figures settled earlier in the loop are already moved when later ones test
                // against them.
                actors[i][Y] += ground - bottom;
            }
        }
    }

    /** Draws the visible actors, actor 0 on top. */
    static void render() {
        // From the last actor down, so lower indices cover higher ones and actor 0 is drawn last.
        for (int i = actorCount - 1; i >= 0; i--) {
            if (actors[i][HIDDEN] != 0) {
                continue;
            }
            int x = getScreenX(i), y = getScreenY(i);
            Sprite b = bodies[i], s = sprites[i];
            b.setPosition(x, y);
            b.draw();
            s.setPosition(x, y);
            // The own sheet draws over the figure: its animation if one plays, else the actor's
            // FRAME, figure or not.
            if (s.animation >= 0) {
                s.draw();
            } else if (s.sheet != null) {
                s.sheet.drawFrame(GameCanvas.graphics, actors[i][FRAME], x, y, 0);
            }
        }
    }

    // Whether j is another actor that i can touch, with its frame put in box[4..7].
    private static boolean other(int i, int j) {
        // The mask test comes first, so frameBox(j) is skipped for actors sharing no bit.
        return j != i && (actors[i][MASK] & actors[j][MASK]) != 0 && frameBox(j, 4);
    }

    // The world rectangle of the frame actor i shows, into box[off..off+3]; false if none.
    private static boolean frameBox(int i, int off) {
        int[] a = actors[i];
        boolean figure = bodies[i].animation >= 0;
        SpriteSheet sheet = figure ? bodies[i].sheet : sprites[i].sheet;
        // Hidden actors and those without a sheet have no frame, so they neither touch, are
        // touched, nor hold up a figure in settle.
        if (a[HIDDEN] != 0 || sheet == null) {
            return false;
        }
        // The sheet's rectangle is relative to the drawing point, so X and Y minus OFFSET are
        // added; a figure uses its body's frame index, others their FRAME.
        sheet.getFrameRect(figure ? bodies[i].frameIndex : a[FRAME], 0, box, off);
        box[off] += a[X];
        box[off + 1] += a[Y] - a[OFFSET];
        return true;
    }
}
