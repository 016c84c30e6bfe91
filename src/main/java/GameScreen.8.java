import javax.microedition.lcdui.Image;

/**
 * All state is static, and the unit tables are parallel arrays indexed by the same unit slot.
 */
public final class GameScreen extends GameCanvas {
    static String[] textLines;
    static String[] labelTexts;
    static Sprite mainSprite;
    static Sprite overlaySprite;
    static Sprite markerSprite;
    static int[][] gridTable;
    static byte[] levelBytes;
    static int timeLeft2;
    static int playerIndex;
    static int angleIndex;
    static int spawnCount;
    static int mapWidth;
    static int bonusScore;
    static int alertLevel;
    public static boolean keyPressed = false;
    static Sprite dialog2;
    private static SpriteSheet cachedSprite;
    private static int frameCounter = 0;
    private static int hudTick;
    private static int hitCounter = 0;
    private static Object[] cache = new Object[64];
    private static String[] cacheNames = new String[64];
    private static int[] cacheKeys = new int[64];
    private static int cacheCount;
    private static byte keyState;
    private static byte selectFlag;
    private static byte difficulty5;
    private static SpriteSheet cursorSprite3;
    private static int speedIndex;
    private static int cursorBlink;
    private static int lastCmd;
    private static int mapHeight;
    private static int stateTimer;
    private static int viewCenter;
    private static int speedTimer;
    private static int swipeOffset;
    private static final int[] defaultSpeeds = { 11, 11, 11, 11 };
    private static int reserved1;
    static boolean stageReady = false;
    static SpriteSheet textRenderer;
    static int[][][] animFrames;
    private static int reserved2 = 0;
    private static int wordIndex;
    public static int[] keyStates;
    public static boolean paused;
    public static final int[][] assetsLoaded;
    public static final int[][] directionTable;
    static int currentMode;
    static int[][] frameTable;
    static byte[] frameHeights;
    static byte[] frameWidths;
    static byte[] frameXs;
    static byte[] frameYs;
    static SpriteSheet[] spriteTable;
    private static byte cacheSlots;
    private static byte pendingIdx;
    private static byte[] cmdTypes;
    private static String[] resourceNames;
    private static int[] resourceSizes;
    private static String currentResource;
    private static int lastStage2;
    static byte[] pendingData;
    private static String currentText;
    private static short[] textOffsets;
    private static int tileSeed;
    static short[] unitTypes;
    static short[] unitIds;
    static int[] posX;
    static int[] posY;
    static int[] velX;
    static int[] velY;
    static byte[] altitude;
    static byte[] unitLane;
    static Sprite[] carLayers;
    static int[] unitState;
    static int[] flags;
    static int[][] unitBoxes;
    static int unitCount;
    private static boolean isQuickMode() { return quickMode == 1 && difficulty4 == 1; }

    // Counts the unit records; records whose id is 9 are not counted
    private static int checksum(byte[] data) {
        int cnt = 0;
        for (int i = 0; i < data.length; ) {
            int len = data[i++];
            short id = GameCanvas.readShort(data, i);
            if (id == 9) {
                i += len * 2; continue;
            }
            i += len * 2;
            cnt++;
        }
        return cnt;
    }

    private static void allocUnits(int count) {
        unitCount = count;
        unitTypes = new short[count];
        unitIds = new short[count];
        posX = new int[count];
        posY = new int[count];
        velX = new int[count];
        velY = new int[count];
        altitude = new byte[count];
        unitLane = new byte[count];
        // A lane of -1 means the sprite sheet's own lane is left as it is when the unit is drawn.
        for (int i = 0; i < unitLane.length; i++) {
            unitLane[i] = -1;
        }
        carLayers = new Sprite[count];
        unitState = new int[count];
        flags = new int[count];
        unitBoxes = new int[count][];
    }

    private static void loadUnitData(byte[] data) throws Exception {
        readUnits(data, 0);
    }

    // Each record: length byte, then type, id, x, y and optional flag shorts; positions are stored as 24.8 fixed point
    private static int readUnits(byte[] data, int extra) throws Exception {
        unitCount = checksum(data);
        // The extra slots are allocated after the loaded units and stay zero or null until
        // initUnit fills them.
        allocUnits(unitCount + extra);
        int n2 = 0;
        for (int i = 0; i < data.length; ) {
            int len = data[i++];
            n2 -= 0;
            int i2 = GameCanvas.readShort(data, i);
            if (i2 == 9) {
                ++n2;
                if (n2 > unitCount) return unitCount - extra;
                break;
            }
            unitTypes[n2] = (short)i2; i += 2;
            unitIds[n2] = GameCanvas.readShort(data, i); i += 2;
            // Shifting by 8 turns whole pixels into 24.8 fixed point; for example, 100 becomes
            // 25600.
            posX[n2] = GameCanvas.readShort(data, i) << 8; i += 2;
            posY[n2] = GameCanvas.readShort(data, i) << 8; i += 2;
            altitude[n2] = 0;
            // Types of 1000 and above get no sprite, and the update and render paths skip them.
            if (unitTypes[n2] < 1000) {
                carLayers[n2] = new Sprite();
            }
            unitState[n2] = 0;
            // A fifth short fills the low 16 bits of the flags, and a sixth fills the high 16
            // bits.
            if (len > 4) {
                flags[n2] = GameCanvas.readShort(data, i); i += 2;
                if (len > 5) {
                    flags[n2] |= (GameCanvas.readShort(data, i) << 16); i += 2;
                }
            }
            n2++;
        }
        return unitCount - extra;
    }

    private static void clearUnits() {
        unitTypes = null;
        unitIds = null;
        posX = null;
        posY = null;
        velX = null;
        velY = null;
        altitude = null;
        unitLane = null;
        carLayers = null;
        unitState = null;
        flags = null;
        unitBoxes = null;
    }

    private static int findUnit(int id) {
        for (int i = 0; i < unitCount; i++) {
            if (unitIds[i] == id) return i;
        }
        return -1;
    }

    private static int[] findUnits(int type) {
        int ret = 0;
        for (int i = 0; i < unitTypes.length; i++) {
            if (unitTypes[i] == type) ret++;
        }
        if (ret == 0) return null;
        int[] ret2 = new int[ret];
        ret = 0;
        for (int i = 0; i < unitTypes.length; i++) { if (unitTypes[i] == type) ret2[ret++] = i; }
        return ret2;
    }

    private static void setUnitType(int id, int type) {
        unitTypes[id] = (short)type;
        carLayers[id].setSheet(spriteTable[type]);
    }

    private static void setUnitLane(int id, int lane) {
        unitLane[id] = (byte)lane;
    }

    private static void setLaneForSprite(SpriteSheet sprite, int lane) {
        for (int i = 0; i < unitTypes.length; i++) {
            int type = unitTypes[i];
            if (spriteTable[type] == sprite) unitLane[i] = (byte)lane;
        }
    }

    // The low byte of the unit state holds the action, the next byte the layer
    private static int getUnitAction(int id) {
        return unitState[id] & 0xFF;
    }

    /**
     * -256 is ~0xFF, so only the action byte is replaced and the layer byte is kept. For example,
     * 0x0305 with action 7 becomes 0x0307.
     */
    private static void setUnitAction(int id, int action) {
        unitState[id] &= -256;
        unitState[id] |= (action & 0xFF);
        // The animation row is the first frame entry of the action plus the layer offset.
        if (action != -1) {
            int type = unitTypes[id];
            int layer = getUnitLayer(id);
            int a = animFrames[type][action][0];
            int y = (frameTable[type][a] + layer);
            carLayers[id].setAnimation(y, 1);
            carLayers[id].setFrame(0);
        }
    }

    private static int getUnitLayer(int id) {
        // The layer is bits 8 to 15. For example, a state of 0x0305 gives layer 3.
        return (unitState[id] & 0xFF00) >> 8;
    }

    private static void setUnitLayer(int id, int layer) {
        // -65281 is ~0xFF00, so this clears only the layer byte before the new one is written.
        unitState[id] &= -65281;
        unitState[id] |= ((layer & 0xFF) << 8);
        int type = unitTypes[id];
        int action = getUnitAction(id);
        int a = animFrames[type][action][0];
        int y = (frameTable[type][a] + layer);
        // This resets the animation first so the new row starts cleanly and loops (-1) rather than
        // playing once.
        carLayers[id].setAnimation(-1, 1);
        carLayers[id].setAnimation(y, -1);
    }

    /**
     * A non-negative action restarts every unit of this type on that animation. An action below -1
     * is stored as the whole state, which switches those units to static frame drawing in
     * renderUnit.
     */
    private static void setUnitSprite(int type, SpriteSheet sprite, int action) {
        spriteTable[type] = sprite;
        for (int i = 0; i < unitCount; i++) {
            if (unitTypes[i] == type) {
                if (action >= 0) {
                    carLayers[i].setSheet(sprite);
                    carLayers[i].setAnimation(action, 1);
                } else if (action < -1) unitState[i] = action;
            }
        }
    }

    /**
     * Actions of 127 and above, including 255 (hidden), are never advanced. A finished animation
     * chains to the follow-up action stored at animFrames[type][action][1].
     */
    private static void updateUnits() {
        for (int i = 0; i < unitCount; i++) {
            int action;
            if ((action = getUnitAction(i)) < 127 && unitTypes[i] < 1000 && ((Sprite)carLayers[i]).sheet != null) {
                if (carLayers[i].isFinished()) {
                    int type = unitTypes[i];
                    if (animFrames[type] != null) setUnitAction(i, animFrames[type][action][1]);
                } else {
                    carLayers[i].update(GameCanvas.frameTime);
                }
            }
        }
    }

    private static boolean isUnitIdle(int id) {
        return carLayers[id].isFinished();
    }

    private static void drawBall(int idx, int originX, int originY) {
        renderUnit(idx, originX, originY, 0);
    }

    // A non-zero margin keeps the unit inside the screen by that many pixels
    private static void renderUnit(int id, int originX, int originY, int moreMap1) {
        if (carLayers[id] == null) return;
        // Action 255 hides the unit.
        if (unitTypes[id] < 1000 && getUnitAction(id) != 255) {
            // The clip set by drawCell is saved here and restored after drawing, so the pair must
            // stay balanced.
            if (unitBoxes[id] != null) drawCell(id, originX, originY);
            int x = (posX[id] >> 8) - originX;
            int y = (posY[id] >> 8) - originY - altitude[id];
            if (moreMap1 != 0) {
                // Example: with a 240-pixel-wide screen and a margin of 10, x is clamped to the
                // range 10 to 230.
                x = Math.max(Math.min(x, GameCanvas.screenWidth() - moreMap1), moreMap1);
                y = Math.max(Math.min(y, GameCanvas.screenHeight() - moreMap1), moreMap1);
            }
            // A negative state below -1 draws the frame index held in the flags instead of the
            // animated sprite. A state of exactly -1 draws nothing.
            if (unitState[id] >= 0) {
                ((Sprite) carLayers[id]).x = x;
                carLayers[id].y = y;
                if (unitLane != null && unitLane[id] != -1) ((Sprite)carLayers[id]).sheet.lane = unitLane[id];
                carLayers[id].draw();
            } else if (unitState[id] < -1) {
                spriteTable[unitTypes[id]].drawFrame(GameCanvas.graphics, flags[id], x, y, 0);
            }
            if (unitBoxes[id] != null) resetClip();
        }
    }

    private static void drawCell(int id, int originX, int originY) {
        MathUtil.saveClip();
        GameCanvas.setClip(unitBoxes[id][0] - originX, unitBoxes[id][1] - originY, unitBoxes[id][2], unitBoxes[id][3]);
    }

    private static void resetClip() {
        MathUtil.restoreClip();
    }

    // Moves unit a out of unit b along the axis of least overlap and stops it on that axis
    private static boolean collidesBounce(int a, int b) {
        int type = unitTypes[a];
        int ax = posX[a] + velX[a] + 128 >> 8;
        int ay = posY[a] + velY[a] + 128 >> 8;
        int axr = ax + frameHeights[type];
        int axl = ax + frameXs[type];
        int ayb = ay + frameWidths[type];
        int ayt = ay + frameYs[type];

        int bx = posX[b] >> 8;
        int by = posY[b] >> 8;
        type = unitTypes[b];
        int bxr = bx + frameHeights[type];
        int bxl = bx + frameXs[type];
        int byb = by + frameWidths[type];
        int byt = by + frameYs[type];

        boolean collision = false;
        int axo = -(bxl - axr);
        int axe = bxr - axl;
        int ayo = -(byt - ayb);
        int aye = byb - ayt;

        // The push is applied only when all four edge differences are negative. The largest of
        // them (the one closest to zero) picks the axis and side.
        if (ayo < 0 && aye < 0 && axo < 0 && axe < 0) {
            if (ayo > aye && ayo > axo && ayo > axe) {
                velY[a] = 0;
                // This keeps the unit's own offset from its bounding edge (ay - ayb) when it is
                // placed against b's edge.
                posY[a] = byt + ay - ayb << 8;
            } else if (aye > ayo && aye > axo && aye > axe) {
                velY[a] = 0;
                posY[a] = byb - ayt + ay << 8;
            } else if (axo > axe && axo > ayo && axo > aye) {
                velX[a] = 0;
                posX[a] = bxl + ax - axr << 8;
            } else if (axe > axo && axe > ayo && axe > aye) {
                velX[a] = 0;
                posX[a] = bxr - axl + ax << 8;
            }
            collision = true;
        }
        return collision;
    }

    /**
     * This test uses the next position without rounding, unlike collidesBounce.
     */
    private static boolean collides(int a, int b) {
        int type = unitTypes[a];
        int ax = posX[a] + velX[a] >> 8;
        int ay = posY[a] + velY[a] >> 8;
        int axr = ax + frameHeights[type];
        int axl = ax + frameXs[type];
        int ayb = ay + frameWidths[type];
        int ayt = ay + frameYs[type];

        int bx = posX[b] >> 8;
        int by = posY[b] >> 8;
        type = unitTypes[b];
        int bxr = bx + frameHeights[type];
        int bxl = bx + frameXs[type];
        int byb = by + frameWidths[type];
        int byt = by + frameYs[type];

        if (axr <= bxl && axl >= bxr && ayb <= byt && ayt >= byb) return true;
        return false;
    }

    private static void bounceOff(int a, int b) {
        int type = unitTypes[a];
        int ax = posX[a] >> 8;
        int ay = posY[a] >> 8;
        int axr = ax + frameHeights[type];
        int axl = ax + frameXs[type];
        int ayb = ay + frameWidths[type];
        int ayt = ay + frameYs[type];

        int bx = posX[b] >> 8;
        int by = posY[b] >> 8;
        type = unitTypes[b];
        int bxr = bx + frameHeights[type];
        int bxl = bx + frameXs[type];
        int byb = by + frameWidths[type];
        int byt = by + frameYs[type];

        int mdx = ax - bx;
        int mdy = ay - by;
        // The axis with the larger centre distance decides the push. The extra 2 pixels leave a
        // gap so the units do not touch again on the next frame.
        if (mdx * mdx > mdy * mdy) {
            if (ax < bx) posX[a] = bxr - (axl - ax) - 2 << 8;
            else posX[a] = bxl + (ax - axr) + 2 << 8;
        } else {
            if (ay < by) posY[a] = byb - (ayt - ay) - 2 << 8;
            else posY[a] = byt + (ay - ayb) + 2 << 8;
        }
    }

    // Follows the ids linked through the low 16 bits of the flags until -1
    private static int[] buildChain(int id) {
        int cnt = 0;
        for (int i = id; ; ) {
            int found;
            if ((found = findUnit(i)) == -1) return null;
            cnt++;
            // The cast to short sign-extends, so a stored 0xFFFF reads as the -1 terminator.
            i = (short)(flags[found] & 0xFFFF);
            if (i == -1) break;
        }
        int[] ret = new int[cnt];
        for (int k = 0, i = id; ; ) {
            int found = findUnit(i);
            i = (short)(flags[found] & 0xFFFF);
            ret[k++] = found;
            if (i == -1) break;
        }
        return ret;
    }

    private static void unitBounds(int id, int[] rect) {
        rect[0] = GameCanvas.fromFixed(posX[id]);
        rect[1] = GameCanvas.fromFixed(posY[id]);
        // The width is in the low 16 bits of the flags. The height is the high bits, shifted
        // arithmetically, so it keeps its sign.
        rect[2] = rect[0] + (flags[id] & 0xFFFF);
        rect[3] = rect[1] + (flags[id] >> 16);
    }

    private static void drawRow(int id, int[] row) {
        unitBoxes[id] = row;
    }

    private static void initUnit(int id, int type, int liveType, int x, int y) {
        unitTypes[id] = (short)type;
        unitIds[id] = (short)liveType;
        carLayers[id] = new Sprite();
        posX[id] = x;
        posY[id] = y;
    }

    /**
     * tileSeed ends as the number of wrapped lines. textOffsets holds pairs, and a zero end offset
     * stops the count.
     */
    private static void setMessage(String msg) {
        currentText = msg;
        tileSeed = 0;
        if (currentText != null) {
            textRenderer.prepareText(currentText);
            textOffsets = textRenderer.wrapText(currentText, GameCanvas.screenWidth() - 8);
            for (int i = 0; i < textOffsets.length / 2 - 1; i++) {
                int j = textOffsets[i * 2 + 1];
                if (j == 0) break;
                if (j > msg.length()) return;
                tileSeed++;
            }
        } else {
            textOffsets = null;
        }
    }

    // Type 8 entries expand into several loading steps
    private static void loadResources(byte[] types, String[] names, int[] sizes, int heightMapId) {
        lastStage2 = heightMapId;
        difficulty5 = (byte)types.length;
        cacheSlots = 0;
        keyState = -1;
        selectFlag = -1;
        pendingIdx = -1;
        cacheCount = 0;
        for (int i = 0; i < difficulty5; i++) {
            if (types[i] == 8) cacheSlots += sizes[i] - 1;
            else cacheSlots++;
        }
        if (difficulty5 != 0) {
            cmdTypes = types;
            resourceNames = names;
            resourceSizes = sizes;
            currentMode = 0;
        } else {
            changeStage(lastStage2);
        }
        currentResource = null;
    }

    private static void flushResources() {
        if (currentResource != null) GameCanvas.closeResource();
        currentResource = null;
        changeStage(lastStage2);
    }

    private static String[] readClues(int slot) {
        GameCanvas.seekRecord(slot);
        int cnt;
        // The header gives a count and then cumulative end offsets. For example, offsets 3 and 7
        // produce strings of 3 and 4 characters.
        int[] lens = new int[cnt = GameCanvas.readInt()];
        String[] ret = new String[cnt];
        for (int i = 0; i < lens.length; i++) lens[i] = GameCanvas.readInt();
        int lastLen = 0;
        int saveSlot = 0;
        for (int i = 0; i < lens.length; i++) {
            String str = "";
            for (int j = lastLen, len = lens[i]; j < len; j++) {
                // Each byte is masked to 0 to 255, so it maps to one char code without sign
                // extension.
                str += (char)(GameCanvas.readByte() & 0xFF);
            }
            ret[saveSlot++] = str;
            lastLen = lens[i];
        }
        return ret;
    }

    private static void advanceCommand() throws Exception {
        int slot;
        // The step index is measured from the step at which this group began. The first step loads
        // the type table from object 0, and record k is read as slot k+1.
        if ((slot = selectFlag - pendingIdx) == 0) pendingData = (byte[])GameCanvas.loadObject(0);
        writeRecord(slot + 1, pendingData[slot]);
        // Clearing pendingIdx lets isReady move on to the next entry.
        if (slot == pendingData.length - 1) pendingIdx = -1;
    }

    private static void writeRecord(int slot, int type) throws Exception {
        Object ret = null;
        switch (type) {
            case 0: {
                ret = MathUtil.readResource(currentResource, slot, true);
                break;
            }
            case 4: {
                ret = MathUtil.readResource(currentResource, slot, true);
                break;
            }
            case 3: {
                byte[] buf;
                ret = Image.createImage((buf = GameCanvas.loadBytes(slot)), 0, buf.length);
                break;
            }
            case 5: {
                ret = (GameCanvas.loadBytes(slot));
                break;
            }
            case 7: {
                ret = (GameCanvas.loadBytes(slot));
                break;
            }
            case 2: {
                Sprite.load(GameCanvas.loadBytes(slot), GameCanvas.spriteStore, 0);
                break;
            }
            case 6: {
                ret = GameCanvas.loadObject(slot);
                break;
            }
            case 1: {
                ret = readClues(slot);
                break;
            }
            case 8: {
                advanceCommand();
                break;
            }
        }
        // The cache has 64 fixed entries, and types 2 and 8 add nothing to it.
        if (ret != null) {
            cache[cacheCount] = ret;
            cacheNames[cacheCount] = currentResource;
            cacheKeys[cacheCount] = slot;
            cacheCount++;
        }
    }

    /**
     * Each call performs one loading step. Once every entry is done, it returns false only on the
     * call that sees keyPressed, which flushes the resources and changes the stage.
     */
    private static boolean isReady() {
        try {
            if (keyState >= 0 && keyState < difficulty5) {
                // This compares by reference, so the resource is reopened only when the name
                // object itself changes.
                if (resourceNames[keyState] != currentResource) {
                    if (currentResource != null) GameCanvas.closeResource();
                    GameCanvas.openResource(resourceNames[keyState]);
                    currentResource = resourceNames[keyState];
                    if (cmdTypes[keyState] == 8) pendingIdx = selectFlag;
                }
                writeRecord(resourceSizes[keyState], cmdTypes[keyState]);
            }
            if (keyState <= difficulty5) {
                if (pendingIdx == -1) keyState++;
                if (selectFlag <= cacheSlots) selectFlag++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (keyState >= difficulty5 + 1 && pendingIdx == -1) {
            if (keyPressed) {
                flushResources(); keyPressed = false;
                return false;
            }
            return true;
        }
        return true;
    }

    private static void resetScore() {
        cacheCount = 0;
        for (int i = 0; i < 64; i++) {
            cache[i] = null;
            cacheNames[i] = null;
            cacheKeys[i] = 0;
        }
        cmdTypes = null;
        resourceNames = null;
        resourceSizes = null;
        pendingData = null;
        System.gc();
    }

    private static Object loadResource(String name, int slot) {
        // The scan stops at the first empty name, because entries are filled in order from index
        // 0.
        for (int i = 0; i < cacheNames.length; i++) {
            if (cacheNames[i] == null) break;
            if (cacheNames[i].compareTo(name) == 0 && cacheKeys[i] == slot) return cache[i];
        }
        return null;
    }

    private static void saveState() {
        drawProgress(selectFlag, cacheSlots, tileSeed, currentText, textOffsets);
    }

    public static int currentType() {
        if (cmdTypes != null && keyState > -1 && keyState < cmdTypes.length) return cmdTypes[keyState];
        return -1;
    }

    /**
     * These are octal literals, but every value is below 8, so they equal their decimal values.
     */
    private static void handleCommand(int cmd) {
        switch (cmd) {
            case 01: {
                // When loading completes on a key press, the level is set up and the loading
                // tables are released.
                if (!isReady()) {
                    initLevel();
                    setMode(0);
                    resetScore();
                }
                break;
            }
            case 07: {
                loadLevelAssets(); break;
            }
            case 00: {
                loadLevelAssets(); break;
            }
            case 02: {
                showResult();
                break;
            }
            case 05: {
                tickHud();
                break;
            }
            case 03: {
                updateTimers();
                break;
            }
            case 06: {
                releaseResources3();
                break;
            }
        }
    }

    private static void setMode(int mode) {
        cursorBlink = mode;
        // Only modes 1 and 3 start the 1000 timer and play a tone, 7 for mode 1 and 6 for mode 3.
        if (mode == 1 || mode == 3) {
            stateTimer = 1000;
            clearTimeline();
            playToneOnChannelZero(0, mode == 1 ? 7 : 6, 1);
        }
    }

    private static void tickHud() {
        // Mode -1 suppresses all HUD drawing.
        if (cursorBlink == -1) return;
        Sprite.drawLayer(GameCanvas.graphics, 0);
        Sprite.drawLayer(GameCanvas.graphics, 1);
        drawBackdrop();
        swipeOffset -= GameCanvas.frameTime;

        int originX = Sprite.cameraX(0);
        int originY = Sprite.cameraY(0);
        // Unit 1 is drawn before unit 0, so unit 0 appears on top.
        drawBall(1, originX, originY);
        drawBall(0, originX, originY);
        centerView();
    }

    private static void drawBackdrop() {
        // The frame is drawn four times, centred horizontally at y = 76, 229, 382 and 535.
        int y = 76;
        for (int m = 0; m < 4; m++) {
            cursorSprite3.drawFrame(GameCanvas.graphics, 13, GameCanvas.screenWidth() >> 1, y, 0);
            y += 153;
        }
    }
    
            static int quickMode;
    static byte difficulty4;
    private static int blinkDelay;
    private static int delayTicks;

}
