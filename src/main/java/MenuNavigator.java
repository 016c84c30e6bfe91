/**
 * Drives a tree menu whose nodes are byte rows in nodeTable, keeping the path of node indices and
 * the selected position at each level in two parallel stacks indexed by depth. initialize must run
 * first: it allocates the stacks, loads the pointer sprite and prunes children whose actions are
 * unavailable. Each frame, update moves off skipped entries, advances the counters and pointer,
 * redraws, and turns keys or touch hits into an action code. That code then opens a row, goes back
 * or moves the selection. Opening a row or entering a node copies its action byte into
 * GameCanvas.gameState, which is how the menu hands control to the rest of the game.
 */
public final class MenuNavigator {
    /**
     * Current level, used to index both nodeStack and selectionStack; 0 is the level set by
     * enterNode.
     */
    static int depth = 0;
    /**
     * First visible child position; clampScroll keeps the selection within the four rows
     * scrollOffset to scrollOffset + 3, and drawMenu starts its row loop here.
     */
    static int scrollOffset;

    /**
     * Node index for each level, from the entered node at slot 0 to the current node at slot
     * depth.
     */
    static int[] nodeStack;
    /**
     * Selected child position for each level, counted from byte 7 of that level's row, not a node
     * index; back leaves the parent's entry untouched, so returning restores its earlier
     * selection.
     */
    static int[] selectionStack;

    /**
     * Loaded once in initialize and shared with drawMenu, which takes row backgrounds (frames 0
     * and 2) and the blinking marker (frame 11) from it.
     */
    static SpriteSheet spriteSheet;

    /**
     * Drawn beside the selected row and advanced each frame by updateCursor.
     */
    static Sprite pointer;

    private static int animCounter;
    private static int blinkCounter;
    private static boolean animDirection;
    private static boolean blinkDirection;
    /**
     * Height of the header band in drawMenu, set to 34 in the static block.
     */
    static final int headerHeight;


    /**
     * Touch targets for menu rows, four ints each as passed to GameScreen.isPointerOver; a node's
     * byte 0 picks its first entry and byte 1 the count, so update can map a hit to a visible row.
     */
    public static final int[][] itemRects;


    /**
     * In game states 10, 15, 70 and 21, a hit on entry 0 becomes action 1 (previous) and a hit on
     * entry 1 becomes action 2 (next).
     */
    public static final int[][] buttonRects;

    /**
     * Entry 0 becomes action 0x12 (open the selected row) and entry 1 action 0x13 (back), in any
     * game state.
     */
    public static final int[][] actionRects;
    public static final int[][] scrollRects;

    /**
     * nodeTable holds these same arrays as rows 16 and 72; removeChildRef replaces a row with a
     * new array, after which the field and the row would no longer be the same object.
     */
    static final byte[] fallbackNode;
    static final byte[] altNode;
    // Node layout: [0] first item rect, [1] item rect count, [2] action, [3] label, [4] header label,
    // [5] and [6] message arguments, [7..] child node indices.
    static byte[][] nodeTable;

    /**
     * Must run before update or enterNode, since both read the stacks allocated here; the sprite
     * sheet and pointer are created only on the first call.
     */
    static void initialize() {
        nodeStack = new int[10];
        selectionStack = new int[10];
        depth = 0;

        if (MenuNavigator.spriteSheet == null) {
            MenuNavigator.spriteSheet = MathUtil.loadSheet("/22", 8, true);
        }
        if (MenuNavigator.pointer == null) {
            MenuNavigator.pointer = new Sprite();
            MenuNavigator.pointer.setSheet(MenuNavigator.spriteSheet);
            MenuNavigator.pointer.setAnimation(1, -1);
        }

        // Pruning rewrites nodeTable rows, so removed children stay gone for the rest of the run.
        // Action 0x14 belongs to row 3 and 0x13 to row 6, both children of root row 0, so the two
        // checks below shrink the root's list.
        pruneByAction(0x2);

        if (!TouchHandler.isListAvailable()) {
            pruneByAction(0x14);
        }

        if (!TouchHandler.isDirectAvailable()) {
            pruneByAction(0x13);
        }
    }

    private static int currentNode() {
        return nodeStack[depth];
    }

    private static byte[] currentNodeData() {
        return MenuNavigator.nodeTable[currentNode()];
    }

    /**
     * Maps the selected position to a node index: at row 0 with selection 0, byte 7 is 53, so the
     * selected node is row 53.
     */
    private static int selectedChildIndex() {
        return currentNodeData()[0x7 + selectionStack[depth]];
    }

    private static byte[] selectedNodeData() {
        return MenuNavigator.nodeTable[selectedChildIndex()];
    }

    /**
     * The mask reads label bytes unsigned, so row 24's label byte -128 reads as 128.
     */
    private static int selectedLabelId() {
        return selectedNodeData()[0x3] & 0xFF;
    }

    /**
     * Unlike labels, actions are read signed, so rows 41..43 and 59 report -1.
     */
    private static int selectedAction() {
        return selectedNodeData()[0x2];
    }

    static int currentLabelId() {
        return currentNodeData()[0x3] & 0xFF;
    }

    private static boolean hasAction(final int actionId) {
        return selectedAction() == actionId;
    }

    /**
     * True only with at least two children, since it subtracts the child start 7 and one more: row
     * 14 has eight bytes and a single child, so it reports false, as do the four-byte leaf rows.
     */
    private static boolean hasChildren() {
        return currentNodeData().length - 7 - 1 > 0;
    }

    /**
     * Matches on each row's action byte and removes references to that row from the child lists;
     * the row itself stays in nodeTable.
     */
    private static void pruneByAction(final int actionId) {
        for (int i = 0; i < MenuNavigator.nodeTable.length; ++i) {
            if (MenuNavigator.nodeTable[i][2] == actionId) {
                removeChildRef(i);
            }
        }
    }

    /**
     * Scans child bytes from position 7 in each row and, on a match, installs a copy one byte
     * shorter built from the bytes before and after j. Header bytes 0..6 are not searched, so
     * equal values there are kept.
     */
    private static void removeChildRef(final int childRef) {
        for (int i = 0; i < MenuNavigator.nodeTable.length; ++i) {
            for (int j = 7; j < MenuNavigator.nodeTable[i].length; ++j) {
                if (MenuNavigator.nodeTable[i][j] == childRef) {
                    final byte[] newNode = new byte[MenuNavigator.nodeTable[i].length - 1];
                    try {
                        GameCanvas.copyBytes(MenuNavigator.nodeTable[i], 0, newNode, 0, j);
                        GameCanvas.copyBytes(MenuNavigator.nodeTable[i], j + 1, newNode, j, MenuNavigator.nodeTable[i].length - (j + 1));
                    } catch (final Exception ex) {
                        ex.printStackTrace();
                    }
                    MenuNavigator.nodeTable[i] = newNode;
                }
            }
        }
    }

    /**
     * True means the selected child must be skipped, which is why the selection loops keep moving
     * while this holds. Actions 49..66 are skipped while GameScreen.isLockedEverywhere(action - 49) holds.
     * Actions 76..78 are skipped when they match the selected item. Labels 62..67 are skipped
     * while slot label - 62 is filled. Action 2 is always skipped.
     */
    private static boolean isSelectionSkipped() {
        // With fewer than two children nothing is skipped; this also keeps the selection loops
        // from spinning on a single entry and from reading a child byte that a four-byte leaf row
        // lacks.
        if (!hasChildren()) {
            return false;
        }

        // Actions 49..66 map to lock indices 0..17.
        for (int i = 49; i <= 66; ++i) {
            if (hasAction(i) && GameScreen.isLockedEverywhere(i - 49 + 0x0)) {
                return true;
            }
        }

        // Actions 76..78 map to indices 0..2 for GameScreen.selectedItem.
        for (int i = 76; i <= 78; ++i) {
            if (hasAction(i) && GameScreen.isLocked(GameScreen.selectedItem, i - 76)) {
                return true;
            }
        }

        final int labelId;
        // Example: label 64 tests episode slot 2.
        if ((labelId = selectedLabelId()) >= 62 && labelId <= 67 && GameScreen.isEpisodeLocked(labelId - 62)) {
            return true;
        }
        if (hasAction(70) && GameScreen.allBasicLocked()) {
            return true;
        }
        if (hasAction(71) && GameScreen.allBossLocked()) {
            return true;
        }
        if (hasAction(72) && GameScreen.allFinalsLocked()) {
            return true;
        }
        // Action 48 is skipped only when the basic and boss groups are both locked.
        if (hasAction(48) && GameScreen.allBasicLocked() && GameScreen.allBossLocked()) {
            return true;
        }
        if (!hasAction(2)) {
            return false;
        }
        return true;
    }

    /**
     * Same tests as isSelectionSkipped, but for any child by position. The item action range here
     * stops at 66 as well, and the slot test uses the child's node index 0x3C..0x41 rather than its label.
     * The closing action-2 test reads the selected child, not childIndex.
     */
    private static boolean isChildSkipped(final int childIndex) {
        if (!hasChildren()) {
            return false;
        }
        // Reads the node index at byte 7 + childIndex of the current row; both callers pass a list
        // position that already includes scrollOffset.
        final byte childNode = MenuNavigator.nodeTable[MenuNavigator.nodeStack[MenuNavigator.depth]][0x7 + childIndex];
        final byte action = MenuNavigator.nodeTable[childNode][0x2];

        for (int i = 49; i <= 66; ++i) {
            if (i == action && GameScreen.isLockedEverywhere(i - 49 + 0x0)) {
                return true;
            }
        }

        for (int i = 76; i <= 78; ++i) {
            if (action == i && GameScreen.isLocked(GameScreen.selectedItem, i - 76)) {
                return true;
            }
        }

        // For rows 60..65 this gives the same slot as the label test, since their labels are
        // 62..67.
        if (childNode >= 0x3C && childNode < 0x42 && GameScreen.isEpisodeLocked(childNode - 0x3C)) {
            return true;
        }
        if (action == 70 && GameScreen.allBasicLocked()) {
            return true;
        }
        if (action == 71 && GameScreen.allBossLocked()) {
            return true;
        }
        if (action == 72 && GameScreen.allFinalsLocked()) {
            return true;
        }
        if (action == 48 && GameScreen.allBasicLocked() && GameScreen.allBossLocked()) {
            return true;
        }
        if (!hasAction(0x2)) {
            return false;
        }
        return true;
    }

    /**
     * Called once per frame; returns GameCanvas.gameState, which an open, back or enterNode during
     * this call may have changed. skipDisabled runs first so drawing and hit tests see a
     * selectable row, and touch hits are read after the key so they can replace it.
     */
    static int update() throws Exception {
        skipDisabled();
        updateAnim();
        updateBlink();

        if (GameScreen.redrawNeeded || GameCanvas.touchActive) {
            drawMenu();
        }

        updateCursor();

        // A negative value means no key; the touch checks below may replace it with a menu action.
        int action = GameCanvas.getPressedKey();

        if (GameScreen.keyPressed) {
            final byte[] node = currentNodeData();
            final byte pointerStart = node[0];
            final byte pointerArrange = node[1];
            System.out.println("pointerStart is " + pointerStart);
            System.out.println("pointerArrange is " + pointerArrange);
            // Rects node[0] to node[0] + node[1] - 1 are the visible rows, and the list position
            // is the rect offset plus scrollOffset. Example: row 0 uses rects 2..5, so with
            // scrollOffset 1 a hit on rect 4 selects position 4 - 2 + 1 = 3.
            for (int hitIndex = pointerStart; hitIndex < pointerStart + pointerArrange; ++hitIndex) {
                if (GameScreen.isPointerOver(MenuNavigator.itemRects[hitIndex]) && !isChildSkipped(hitIndex - pointerStart + MenuNavigator.scrollOffset)) {
                    MenuNavigator.selectionStack[MenuNavigator.depth] = hitIndex - pointerStart;
                    // 18 is 0x12, which the dispatch below treats as open, so one tap both selects
                    // and enters the row; skipped rows cannot be chosen this way.
                    action = 18;
                    if (MenuNavigator.scrollOffset > 0) {
                        MenuNavigator.selectionStack[MenuNavigator.depth] += MenuNavigator.scrollOffset;
                    }
                    GameScreen.keyPressed = false;
                    break;
                }
            }

            // A button hit here replaces a row hit found by the loop above.
            if (GameCanvas.gameState == 10 || GameCanvas.gameState == 15 || GameCanvas.gameState == 70 || GameCanvas.gameState == 21) {
                int hitIndex = -1;
                for (int i = 0; i < MenuNavigator.buttonRects.length; ++i) {
                    if (GameScreen.isPointerOver(MenuNavigator.buttonRects[i])) {
                        hitIndex = i;
                        break;
                    }
                }
                if (hitIndex == 0) {
                    action = 1;
                    GameScreen.keyPressed = false;
                } else if (hitIndex == 1) {
                    action = 2;
                    GameScreen.keyPressed = false;
                }
            }

            // Checked last, so an open or back hit here overrides a row or button hit from the
            // same press.
            int hitIndex = -1;

            for (int i = 0; i < MenuNavigator.actionRects.length; ++i) {
                if (GameScreen.isPointerOver(MenuNavigator.actionRects[i])) {
                    hitIndex = i;
                    break;
                }
            }
            if (hitIndex == 0) {
                action = 0x12;
                GameScreen.keyPressed = false;
            } else if (hitIndex == 1) {
                action = 0x13;
                GameScreen.keyPressed = false;
            }
            // A press is the menu's for this frame only, so a later key does not replay an old tap.
            GameScreen.keyPressed = false;
        }
        // Dispatch: 0x12, 5 and 0xB open the selected row with a tone, 0x13 goes back, 1 and 8
        // select previous, and 2 and 0xE select next. Any non-negative code, mapped or not, sets
        // redrawNeeded and refreshes.
        if (action >= 0) {
            // The stacks have ten slots, so opening stops once depth reaches 10.
            if ((action == 0x12 || action == 5 || action == 0xB) && MenuNavigator.depth < 10) {
                descend();
                GameScreen.playTone(1, 16, 1);
            } else if (action == 0x13) {
                back();
            }
            if (action == 1 || action == 8) {
                selectPrevious();
                GameScreen.playTone(1, 15, 1);
            } else if (action == 2 || action == 0xE) {
                selectNext();
                GameScreen.playTone(1, 15, 1);
            }
            GameScreen.redrawNeeded = true;
            GameCanvas.refresh();
        }
        // While touch is active, a selected row labelled 6 is passed over to the next row, once
        // per update.
        if (GameCanvas.touchActive && hasChildren() && selectedLabelId() == 0x6) {
            selectNext();
            GameScreen.redrawNeeded = true;
        }
        return GameCanvas.gameState;
    }

    /**
     * Makes nodeIndex the only level and copies its action byte into gameState, so enterNode(0)
     * sets state 10 from row 0; skipDisabled then moves off a skipped first row.
     */
    static void enterNode(final int nodeIndex) {
        GameCanvas.gameState = MenuNavigator.nodeTable[nodeIndex][0x2];
        depth = 0;
        MenuNavigator.nodeStack[depth] = nodeIndex;
        MenuNavigator.selectionStack[depth] = 0;
        scrollOffset = 0;
        skipDisabled();
    }

    /**
     * The current selection is made valid first, then the child's action becomes gameState and its
     * node is pushed with selection and scroll reset; the second skipDisabled validates the new
     * level. Example: with row 0 selection 1, byte 8 is 1, so row 1 is pushed and gameState
     * becomes 48.
     */
    private static void descend() {
        skipDisabled();
        GameCanvas.gameState = selectedAction();
        final int child = selectedChildIndex();
        ++depth;
        MenuNavigator.nodeStack[depth] = child;
        MenuNavigator.selectionStack[depth] = 0;
        scrollOffset = 0;
        skipDisabled();
    }

    /**
     * Steps back one position, wrapping below 0 to the last position, length - 8, and repeats
     * while the landing row is skipped. Row 1 has ten bytes and three children, so stepping back
     * from 0 lands on 2.
     */
    static void selectPrevious() {
        do {
            --MenuNavigator.selectionStack[MenuNavigator.depth];
            if (MenuNavigator.selectionStack[MenuNavigator.depth] < 0) {
                MenuNavigator.selectionStack[MenuNavigator.depth] = currentNodeData().length - 7 - 1;
            }
        } while (isSelectionSkipped());
        clampScroll();
    }

    /**
     * Mirror of selectPrevious; stepping past the last position wraps to 0.
     */
    private static void selectNext() {
        do {
            ++MenuNavigator.selectionStack[MenuNavigator.depth];
            if (MenuNavigator.selectionStack[MenuNavigator.depth] > currentNodeData().length - 7 - 1) {
                MenuNavigator.selectionStack[MenuNavigator.depth] = 0;
            }
        } while (isSelectionSkipped());
        clampScroll();
    }

    /**
     * Unlike selectNext, it leaves an allowed selection where it is and sets redrawNeeded only
     * when it moves; clampScroll runs either way.
     */
    private static void skipDisabled() {
        while (isSelectionSkipped()) {
            ++MenuNavigator.selectionStack[MenuNavigator.depth];
            if (MenuNavigator.selectionStack[MenuNavigator.depth] > currentNodeData().length - 7 - 1) {
                MenuNavigator.selectionStack[MenuNavigator.depth] = 0;
            }
            GameScreen.redrawNeeded = true;
        }
        clampScroll();
    }

    /**
     * Shifts the window one row at a time until the selection is among the four visible rows.
     * Example: selection 5 with offset 0 ends at offset 2, showing rows 2..5.
     */
    private static void clampScroll() {
        while (MenuNavigator.selectionStack[MenuNavigator.depth] < scrollOffset) {
            --scrollOffset;
        }
        while (MenuNavigator.selectionStack[MenuNavigator.depth] >= scrollOffset + 4) {
            ++scrollOffset;
        }
    }

    /**
     * Bounces blinkCounter: from its start at 0 it falls to -1, climbs to 6, then moves between 4
     * and 6.
     */
    private static void updateBlink() {
        if (MenuNavigator.blinkDirection) {
            ++MenuNavigator.blinkCounter;
            if (MenuNavigator.blinkCounter > 5) {
                MenuNavigator.blinkDirection = !MenuNavigator.blinkDirection;
            }
        } else {
            --MenuNavigator.blinkCounter;
            if (MenuNavigator.blinkCounter < 5) {
                MenuNavigator.blinkDirection = !MenuNavigator.blinkDirection;
            }
        }
    }

    /**
     * Same bounce for animCounter with turn points 60 and 20; after the first climb it moves
     * between 19 and 61.
     */
    private static void updateAnim() {
        if (MenuNavigator.animDirection) {
            ++MenuNavigator.animCounter;
            if (MenuNavigator.animCounter > 60) {
                MenuNavigator.animDirection = !MenuNavigator.animDirection;
            }
        } else {
            --MenuNavigator.animCounter;
            if (MenuNavigator.animCounter < 20) {
                MenuNavigator.animDirection = !MenuNavigator.animDirection;
            }
        }
    }

    /**
     * Three cases in order: pop a level unless the current row's byte 6 is -1, as in row 8, and
     * restore the parent's action as gameState; else, during an end request in state 29 or 87,
     * switch to state 43 and clear both flags; else, at depth 0 in state 15, re-enter row 0.
     * scrollOffset is reset in every case, and the next update's skipDisabled brings the kept
     * parent selection back into view.
     */
    public static void back() {
        if (depth > 0 && currentNodeData()[0x6] != -1) {
            --depth;
            GameCanvas.gameState = currentNodeData()[0x2];
        } else if (GameScreen.endRequested && (GameCanvas.gameState == 29 || GameCanvas.gameState == 87)) {
            // State 87 gets soft keys (-1, -1) and state 29 gets (-2, -1).
            if (GameCanvas.gameState != 29) {
                GameScreen.setSoftKeys(-1, -1);
            } else {
                GameScreen.setSoftKeys(-2, -1);
            }
            GameCanvas.gameState = 43;
            GameScreen.endRequested = GameScreen.pauseMenuOpen = false;
            GameScreen.replayTone();
        } else if (depth == 0 && GameCanvas.gameState == 15) {
            enterNode(0x0);
        }
        scrollOffset = 0;
        GameScreen.redrawNeeded = true;
    }

    /**
     * Up to four rows are centred on y 0xC0 during an end request or state 8, else on 0xE0, with a
     * box one row taller above and below. Example: if rowHeight were 18 with three children,
     * rowSpan is 54, menuTop is 224 - 27 = 197, and the box spans 179 to 269.
     */
    private static void drawMenu() throws Exception {
        final SpriteSheet hud = GameScreen.getHudSprite();

        final int centerX = GameCanvas.getScreenWidth() >> 1;
        final int nodeIndex = MenuNavigator.nodeStack[MenuNavigator.depth];
        final int visibleRows = Math.min(MenuNavigator.nodeTable[nodeIndex].length - 7, 0x4);
        final int rowHeight = GameScreen.defaultSheet.fontHeight + GameScreen.defaultSheet.lineSpacing;
        final int rowSpan = visibleRows * rowHeight;
        final int menuBase = (GameScreen.endRequested || GameCanvas.gameState == 8) ? 0xC0 : 0xE0;
        final int menuTop = menuBase - rowSpan / 2;

        final int menuBoxY = menuTop - rowHeight;
        final int menuBoxHeight = rowSpan + rowHeight * 2;

        hud.setPalette(2);
        GameCanvas.setColor(0x0);
        GameCanvas.fillRect(0, menuBoxY, 240, menuBoxHeight);
        hud.drawFrame(GameCanvas.graphics, 0x28, centerX, menuBoxY, 0);
        hud.drawFrame(GameCanvas.graphics, 0x28, centerX, menuBoxY + menuBoxHeight, 2);

        GameCanvas.setColor(0x0);
        // The header band sits at y 70 during an end request and otherwise at the top, with frame
        // 0x28 caps drawn one frame height outside it.
        final int headerTop = GameScreen.endRequested ? 70 : 0;
        final int headerHeight = MenuNavigator.headerHeight;

        final int headerY = hud.getFrameHeight(0x28);
        GameCanvas.fillRect(0, headerTop, GameCanvas.getScreenWidth(), headerHeight);
        hud.drawFrame(GameCanvas.graphics, 0x28, GameCanvas.getScreenWidth() >> 1, headerTop - headerY, 0);
        hud.drawFrame(GameCanvas.graphics, 0x28, GameCanvas.getScreenWidth() >> 1, headerTop + headerHeight + headerY, 2);

        final String header = GameCanvas.getText(MenuNavigator.nodeTable[MenuNavigator.nodeStack[MenuNavigator.depth]][0x4] & 0xFF);
        final int centerY = headerTop + headerHeight / 2;

        // Header label 0x38 is wrapped across the full width; every other header is drawn on one
        // line.
        if (MenuNavigator.nodeTable[MenuNavigator.nodeStack[MenuNavigator.depth]][0x4] == 0x38) {
            GameScreen.drawWrappedText(header, GameScreen.defaultSheet, 0x3, null, 0, -1, centerX, centerY, 240, 320, 0x3);
        } else {
            GameScreen.drawText(0x3, header, centerX, centerY, 0x3);
        }

        int itemY = menuTop;
        final int totalRows = MenuNavigator.nodeTable[MenuNavigator.nodeStack[MenuNavigator.depth]].length - 7;

        // Header labels 0x2C and 0x38 move the rows up by 31 pixels.
        if (MenuNavigator.nodeTable[MenuNavigator.nodeStack[MenuNavigator.depth]][0x4] == 0x2C || MenuNavigator.nodeTable[MenuNavigator.nodeStack[MenuNavigator.depth]][0x4] == 0x38) {
            System.out.println("MODE EMISSION");
            itemY -= 0x1F;
        }

        // During an end request scrolling is ignored, and the loop below draws every row, not just
        // four.
        if (GameScreen.endRequested) {
            MenuNavigator.scrollOffset = 0;
        }

        for (int row = MenuNavigator.scrollOffset; row < totalRows && (GameScreen.endRequested || row - MenuNavigator.scrollOffset < 0x4); ++row) {
            final byte[] node = MenuNavigator.nodeTable[MenuNavigator.nodeTable[MenuNavigator.nodeStack[MenuNavigator.depth]][0x7 + row]];
            final boolean selected = MenuNavigator.selectionStack[MenuNavigator.depth] == row;

            GameCanvas.setColor(0x90F8);

            // The selected row always gets frame 0 and the pointer; other rows' backgrounds, and
            // all text, are drawn only above 90% of the screen height.
            if (selected) {
                MenuNavigator.spriteSheet.drawFrame(GameCanvas.graphics, 0x0, GameCanvas.getScreenWidth() >> 1, itemY + 9, 0);
                MenuNavigator.pointer.setPosition((GameCanvas.getScreenWidth() >> 1) - 0x5, itemY);
                MenuNavigator.pointer.draw();
            } else if (itemY < GameCanvas.getScreenHeight() * 90 / 100) {
                MenuNavigator.spriteSheet.drawFrame(GameCanvas.graphics, 0x2, GameCanvas.getScreenWidth() >> 1, itemY + 9, 0);
            }

            final int skipped = isChildSkipped(row) ? 1 : 0;

            if (itemY < GameCanvas.getScreenHeight() * 90 / 100) {
                // Actions 0x13 and 0x14 use font 2; other rows use font 1 when skipped and 0
                // otherwise.
                final int fontIndex = node[0x2] != 0x13 && node[0x2] != 0x14 ? skipped : 0x2;
                GameScreen.drawText(fontIndex, GameCanvas.getText(node[0x3] & 0xFF), centerX, itemY + 4, 0x11);
                GameScreen.drawText(0x0, "", centerX, itemY + 4, 0x11);

            }
            // Until visited, rows for actions 0x13 and 0x14 show frame 11 for 6 of every 10 ticks.
            if (node[0x2] == 0x13 && !TouchHandler.isDirectVisited() && GameCanvas.tickCount % 10 < 6) {
                MenuNavigator.spriteSheet.drawFrame(GameCanvas.graphics, 11, centerX + 80, itemY + (rowHeight >> 1), 0x0);
            }
            if (node[0x2] == 0x14 && !TouchHandler.isListVisited() && GameCanvas.tickCount % 10 < 6) {
                MenuNavigator.spriteSheet.drawFrame(GameCanvas.graphics, 11, centerX + 80, itemY + (rowHeight >> 1), 0x0);
            }

            itemY += rowHeight;
        }

        boolean showArrows;
        // Arrows show only outside an end request and when the current row has more than four
        // children.
        if (!GameScreen.endRequested && (showArrows = (MenuNavigator.nodeTable[MenuNavigator.nodeStack[MenuNavigator.depth]].length - 7 > 0x4))) {
            GameScreen.drawUpArrow(centerX, menuTop - rowHeight / 3);
            GameScreen.drawDownArrow(centerX, menuTop + rowSpan + rowHeight / 3);
        }
        if (GameCanvas.touchActive && GameScreen.endRequested) {
            GameScreen.updateSoundNotice();
        }
        // Bytes 5 and 6 of the current row give the soft key arguments.
        GameScreen.setSoftKeys(MenuNavigator.nodeTable[MenuNavigator.nodeStack[MenuNavigator.depth]][0x5], MenuNavigator.nodeTable[MenuNavigator.nodeStack[MenuNavigator.depth]][0x6]);
        GameScreen.drawSoftKeys();

        // Cleared here, but updateCursor sets it again later in the same update, so the next frame
        // redraws as well.
        GameScreen.redrawNeeded = false;
    }

    /**
     * Advances the pointer animation by tickStep and requests a redraw on every call.
     */
    private static void updateCursor() {
        GameScreen.redrawNeeded = true;
        pointer.update(GameCanvas.tickStep);
    }

    static {
        headerHeight = 34;
        // Entries are grouped per node through bytes 0 and 1; for example, rows 21..38 all use
        // entries 13..15.
        itemRects = new int[][]{
                {0, 175, 240, 17},
                {0, 194, 240, 17},
                {0, 187, 240, 17},
                {0, 205, 240, 17},
                {0, 223, 240, 17},
                {0, 241, 240, 17},
                {0, 196, 240, 17},
                {0, 215, 240, 17},
                {0, 234, 240, 17},
                {0, 187, 240, 17},
                {0, 205, 240, 17},
                {0, 223, 240, 17},
                {0, 241, 240, 17},
                {0, 196, 240, 17},
                {0, 215, 240, 17},
                {0, 234, 240, 17},
                {0, 187, 240, 17},
                {0, 205, 240, 17},
                {0, 223, 240, 17},
                {0, 241, 240, 17},
                {0, 205, 240, 17},
                {0, 224, 240, 17},
                {0, 157, 240, 16},
                {0, 176, 240, 16},
                {0, 195, 240, 16},
                {0, 214, 240, 16},
                {0, 232, 240, 16},
                {0, 250, 240, 16},
                {0, 268, 240, 16},
                {0, 176, 240, 16},
                {0, 195, 240, 16},
                {0, 187, 240, 17},
                {0, 205, 240, 17},
                {0, 223, 240, 17},
                {0, 241, 240, 17},
                {0, 205, 240, 17},
                {0, 224, 240, 17},
                {0, 187, 240, 17},
                {0, 205, 240, 17},
                {0, 223, 240, 17},
                {0, 241, 240, 17},
                {0, 205, 240, 17},
                {0, 224, 240, 17},
                {0, 157, 240, 16},
                {0, 176, 240, 16},
                {0, 195, 240, 16},
                {0, 214, 240, 16},
                {0, 233, 240, 16},
        };
        final int[][] sideRects = {
                {113, 154, 15, 8},
                {113, 281, 15, 8}
        };
        buttonRects = new int[][]{{113, 176, 14, 9}, {113, 261, 14, 9}};
        actionRects = new int[][]{{0, 305, 40, 15}, {194, 305, 40, 15}};
        scrollRects = new int[][]{{110, 126, 12, 8}, {110, 302, 12, 8}};
        final int[][] edgeRects = {
                {0, 175, 240, 17},
                {0, 194, 240, 17}
        };
        fallbackNode = new byte[]{0x29, 0x2, 0x20, 0x11, 0x11, 0x0, 0x2, 0xB, 0xC};
        final byte[] altData = {0x29, 0x2, 0x20, 0x11, 0x11, 0x0, 0x2, 0x11, 0x12, 0x13, 0x14};
        altNode = new byte[]{0x1D, 0x2, 0x20, 0x11, 0x11, 0x0, 0x2, 0xB, 0xC};
        // Rows of four bytes are leaves with no header bytes or children; rows 0 and 8 hold -1 in
        // byte 6, which keeps back from popping; rows 60..65 carry labels 62..67 for the slot
        // tests.
        nodeTable = new byte[][]{
                {2, 4, 10, 43, 43, 0, -1, 53, 1, 6, 3, 2, 4, 5, 7},
                {6, 3, 48, 45, 45, 0, 2, 44, 45, 46},
                {6, 3, 17, 48, 48, 0, 2, 16, 71, 10},
                {0, 2, 20, 47},
                {37, 4, 21, 49, 49, 0, 2, 66, 67, 68, 69, 70},
                {0, 2, 22, 51, 51, 0, 2},
                {0, 2, 19, 46},
                {35, 2, 23, 52, 31, 0, 2, 11, 12},
                {0, 2, 8, 17, 16, 0, -1, 11, 12},
                {0, 2, 2, 13},
                {41, 2, 25, 75, 31, 0, 2, 11, 12},
                {0, 2, 27, 7},
                {0, 2, 28, 6},
                {22, 7, 29, 76, 76, 0, 2, 58, 72, 73, 74, 15, 39, 75},
                {0, 2, 30, 48, 48, 0, 2, 16},
                {29, 2, 31, 43, 31, 0, 2, 11, 12},
                fallbackNode,
                {41, 2, 33, 23},
                {0, 2, 34, 19},
                {0, 2, 35, 20},
                {0, 2, 36, 21},
                {13, 3, 49, 125, 45, 0, 2, 50, 51, 52},
                {13, 3, 50, 126, 45, 0, 2, 50, 51, 52},
                {13, 3, 51, 127, 45, 0, 2, 50, 51, 52},
                {13, 3, 52, -128, 45, 0, 2, 50, 51, 52},
                {13, 3, 53, -127, 45, 0, 2, 50, 51, 52},
                {13, 3, 54, -126, 45, 0, 2, 50, 51, 52},
                {13, 3, 55, -125, 45, 0, 2, 50, 51, 52},
                {13, 3, 56, -124, 45, 0, 2, 50, 51, 52},
                {13, 3, 57, -123, 45, 0, 2, 50, 51, 52},
                {13, 3, 58, -121, 45, 0, 2, 50, 51, 52},
                {13, 3, 58, -122, 45, 0, 2, 50, 51, 52},
                {13, 3, 60, -121, 45, 0, 2, 50, 51, 52},
                {13, 3, 61, -121, 45, 0, 2, 50, 51, 52},
                {13, 3, 62, -120, 45, 0, 2, 50, 51, 52},
                {13, 3, 63, -119, 45, 0, 2, 50, 51, 52},
                {13, 3, 64, -118, 45, 0, 2, 50, 51, 52},
                {13, 3, 65, -117, 45, 0, 2, 50, 51, 52},
                {13, 3, 66, -116, 45, 0, 2, 50, 51, 52},
                {29, 2, 67, 83, 31, 0, 2, 11, 12},
                {31, 4, 68, 44, 53, 0, 2, 60, 61, 62, 63, 64, 65},
                {0, 2, -1, -1},
                {0, 2, -1, -1},
                {0, 2, -1, -1},
                {9, 4, 70, 68, 68, 0, 2, 21, 22, 23, 24, 25, 26, 27, 28, 29, 31},
                {16, 4, 71, 69, 69, 0, 2, 33, 34, 35, 36},
                {20, 2, 72, 70, 70, 0, 2, 37, 38},
                {0, 2, 73, 58},
                {0, 2, 74, 59},
                {0, 2, 75, 60},
                {0, 2, 76, 58},
                {0, 2, 77, 59},
                {0, 2, 78, 60},
                {0, 2, 68, 44, 44, 0, 2, 54, 55},
                {0, 2, 14, 55},
                {0, 2, 11, 54, 56, 0, 2, 56, 57},
                {0, 2, 12, 6},
                {0, 2, 13, 7},
                {0, 2, 87, 79},
                {0, 2, -1, -1},
                {0, 2, 69, 62},
                {0, 2, 69, 63},
                {0, 2, 69, 64},
                {0, 2, 69, 65},
                {0, 2, 69, 66},
                {0, 2, 69, 67},
                {0, 2, 24, -42, -42, 0, 2},
                {0, 2, 24, -41, -41, 0, 2},
                {0, 2, 24, -40, -40, 0, 2},
                {0, 2, 24, -39, -39, 0, 2},
                {0, 2, 24, -38, -38, 0, 2},
                {41, 2, 37, 24, 24, 0, 2, 11, 12},
                altNode,
                {29, 2, 37, 24, 24, 0, 2, 11, 12},
                {43, 5, 21, 49, 49, 0, 2, 66, 67, 68, 69, 70},
                {29, 2, 23, 52, 31, 0, 2, 11, 12}
        };
    }
}
