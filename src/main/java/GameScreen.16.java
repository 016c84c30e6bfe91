import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    static Sprite mainSprite;
    static byte[] paletteData;
    static short[] cellY;
    static int[] cellSlots;
    static int comboCount;
    static int alertTimer;
    static int offsetX;
    static int state;
    static SpriteSheet backLayer;
    static byte difficulty2;
    static byte difficulty3;
    public static boolean keyPressed = false;
    private static final int[] layerCounts = {2, 1};
    private static final int[] zeroOffsets = {0, 0, 0, 0};
    private static byte sceneState = 0;
    private static Object[] cache = new Object[64];
    private static final int[] deathFrames = {10, 10, 10, 10};
    private static final int[] colWidths = {7, 7, 7, 7};
    private static final int[] fadeGaps = {4, 4, 4, 4};
    private static final int[] frameDelays = {6, 6, 6, 6};
    static SpriteSheet textRenderer;
    static SpriteSheet titleFont;
    static int[] colors;
    public static final int[][] hintPositions;
    public static final int[][] assetsLoaded;
    public static final int[][] bonusTable;
    public static final int[][] menuFrames;
    public static final int[][] boardLayout;
    public static int[][] bonusTables;
    public static int[][] mapData;
    private static SpriteSheet borderSprite;
    static boolean isFinished;
    static boolean isPaused;
    private static byte[] saveBuffer;
    private static Sprite[] enemySprites;
    private static int[] enemyPositions;
    private static Sprite shipSprite;
    private static Sprite bottomSprite;
    private static Sprite centerSprite;
    private static int pendingSteps;
    private static long elapsedTicks;
    private static SpriteSheet bgSprite;
    private static SpriteSheet pieceLayerB;
    private static SpriteSheet pieceLayerC;
    private static SpriteSheet keySprite;
    static final int panelWidth;
    static final int panelX;
    static final int panelY;
    static final int panelHeight;
    private static SpriteSheet frameLayer;
    private static SpriteSheet hudFont;
    private static Image offscreenImage2;
    private static int sceneEndStep;
    private static int enemyCount;
    private static boolean wasHit;
    private static Sprite scoreSprite;
    private static String pendingText;
    private static int remainingAmount;
    private static int shownAmount;
    static final int[][] levelTable;
    private static String pricePrompt;
    private static String winPrompt;
    private static String losePrompt;
    static byte currentLevel;
    static byte round;
    static byte ammo;
    static int targetAmount;
    static int startAmount;
    static boolean isBonusRound;
    static int requiredAmount;
    private static int frameTickK;
    private static int frameTickL;
    private static int delayTicks;
    private static int frameTickE;
    private static int frameTickG;
    private static int frameTickC;
    private static int frameTickB;
    private static int frameTickJ;
    private static int columnOffset;
    private static int cycle;
    private static int flagA;
    private static int flagB;
    private static int fadeDelay;
    static Sprite leftButton;
    static Sprite menuItemB;
    static Sprite centerButton;
    static Sprite finishSprite;
    private static int cycleEnd;

    private static void handleAction(int action) {
        switch (action) {
            case 0:
            case 7:
                {
                    byte[] types = {8, 0, 8};
                    String[] paths = {"/5", "/22", "/4"};
                    int[] counts = {27, 9, 7};
                    setTitle(GameCanvas.getText(144));
                    loadResources(types, paths, counts, 2);
                    switchMode(0, false);
                    return;
                }
            case 1:
                initDisplay();
                if (!isInitialized()) {
                    try {
                        init();
                        return;
                    } catch (Exception e) {
                        new StringBuffer().append("Error in init() : ").append(e);
                        return;
                    }
                }
                break;
            case 2:
                openOptions();
                return;
            case 3:
                showMenu();
                return;
            case 5:
                showHelp();
                break;
            case 6:
                initDisplay();
                return;
            default:
                break;
        }
    }

    // Shows a message with a blinking hint; true once the player reacts
    private static boolean showBlinkingMessage(String message) {
        clearScreen(0);
        drawString(0, message, GameCanvas.getScreenWidth() / 2, GameCanvas.getScreenWidth() / 2, 17);
        if (GameCanvas.tickCount % 10 > 5) {
            drawString(0, GameCanvas.getText(27), GameCanvas.getScreenWidth() / 2, GameCanvas.getScreenHeight() - 10, 33);
        }
        if (keyPressed && isPointerIn(1, 1, 240, 320)) {
            System.out.println("GAME OVER..");
            return true;
        }
        if (GameCanvas.getPressedKey() != -1) {
            return true;
        }
        return false;
    }

    private static boolean showGameOver() {
        return showBlinkingMessage("GAME OVER");
    }

    private static void resetScene() {
        pendingSteps = 0;
        elapsedTicks = 0L;
        pendingText = null;
        if (centerSprite != null) {
            centerSprite.setSequence(-1, -1);
        }
    }

    private static void placeEnemy(int index, int x, int y, boolean flipped) {
        if (index < enemySprites.length) {
            Sprite enemySprite = enemySprites[index];
            enemySprite.x = x;
            enemySprite.y = y;
            enemySprite.flags = flipped ? 1 : 0;
            if (enemySprite.sheet == bgSprite) {}
            enemySprite.setSequence(5, -1);
            enemySprite.advance(Util.nextInt(10000));
        }
    }

    // Restarts the step timer when the step changed, otherwise lets it run on
    private static void updateTimer(int frameNumber) {
        if (frameNumber != pendingSteps) {
            GameCanvas.resetTimers();
            elapsedTicks = 0L;
            clearTextCache();
            return;
        }
        elapsedTicks += (long) GameCanvas.tickStep;
    }

    private static boolean playIntroA() {
        return runIntro(true);
    }

    private static boolean playIntroB() {
        return runIntro(false);
    }

    private static boolean runIntro(boolean firstText) {
        int step = pendingSteps;
        int index = 0;
        if (step == 0) {
            pendingSteps++;
        }
        if (step == 1) {
            loadPieces();
        }
        if (step == 2) {
            SpriteSheet sheet = Util.loadSheet("/13", 4, false);
            loadScene(sheet, "/23", 7, 5, 6, 24);
            Sprite.setOffset(0, 0, 0);
        }
        if (step < 3) {
            drawLoadingScreen(pendingSteps, 4, null, false);
            return false;
        }
        if (step == 3) {
            placeSprites();
        }
        Sprite.drawLayers(GameCanvas.screenGraphics, 0);
        drawSelection(true);
        if (step == 4) {
            advanceSprites();
        }
        String text;
        if (firstText) {
            text = GameCanvas.getText(163);
        } else {
            text = GameCanvas.getText(164);
        }
        int next = runPromptStep(step, 5, text);
        if (step == next++) {
            advanceEnemies();
        }
        if (step == next) {
            releaseSceneResources();
            return true;
        }
        updateTimer(step);
        return false;
    }

    private static boolean playIntroC() {
        int step = pendingSteps;
        int index = 0;
        if (step == 0) {
            pendingSteps++;
        }
        if (step == 1) {
            loadPieces();
        }
        if (step == 2) {
            SpriteSheet sheet = Util.loadSheet("/8", 5, false);
            loadScene(sheet, "/23", 10, 8, 9, 24);
            Sprite.setOffset(0, 0, 0);
        }
        if (step < 3) {
            drawLoadingScreen(pendingSteps, 4, null, false);
            return false;
        }
        if (step == 3) {
            placeSprites();
        }
        Sprite.drawLayers(GameCanvas.screenGraphics, 0);
        drawSelection(false);
        if (step == 4) {
            advanceSprites();
        }
        int next = runPromptStep(step, 5, GameCanvas.getText(165));
        if (step == next++) {
            advanceEnemies();
        }
        if (step == next) {
            releaseSceneResources();
            return true;
        }
        updateTimer(step);
        return false;
    }

    private static boolean runRoundSequence() {
        int step = pendingSteps;
        int index = 0;
        if (step == 0) {
            placeSprites();
        }
        drawFinish();
        drawSelection(false);
        if (step == 1) {
            advanceSprites();
        }
        int next = runMenuSteps(step, 2);
        if (step == next++) {
            if (centerSprite.isDone()) {
                drawScanlines();
            }
            centerSprite.update();
            centerSprite.advance(GameCanvas.tickStep);
            if (centerSprite.isDone()) {
                if (pendingText == null) {
                    pendingText = GameCanvas.getText(166);
                    pendingText = Util.replaceToken(pendingText, "X", new StringBuffer().append("").append(round).toString());
                }
                if (drawTextPanel(pendingText, true, true)) {
                    pendingSteps++;
                }
            }
        }
        if (step == next++) {
            drawScanlines();
            centerSprite.update();
            centerSprite.advance(GameCanvas.tickStep);
            wasHit = false;
            if (round < 5) {
                drawTextPanel(GameCanvas.getText(167), false, false);
                int iconY = GameCanvas.getScreenHeight() * 7 / 100;
                int firstX = GameCanvas.getScreenWidth() * 25 / 100;
                int iconWidth = pieceLayerC.getFrameWidth(20);
                pieceLayerC.drawFrame(GameCanvas.screenGraphics, 20, firstX, iconY, 0);
                drawString(0, GameCanvas.getText(171), firstX + iconWidth, iconY, 6);
                int secondX = GameCanvas.getScreenWidth() * 60 / 100;
                pieceLayerC.drawFrame(GameCanvas.screenGraphics, 21, secondX, iconY, 0);
                drawString(0, GameCanvas.getText(170), secondX + iconWidth, iconY, 6);
                int choice = -1000;
                if (keyPressed) {
                    for (int i = 0; i < levelTable.length; i++) {
                        if (isAnyKeyPressed(levelTable[i])) {
                            if (i == 0) {
                                choice = 10;
                            } else if (i == 1) {
                                choice = 12;
                            }
                        }
                    }
                }
                if (choice != -1) {
                    if (choice != 10) {
                        if (choice == 12) {
                            wasHit = true;
                            round++;
                            ammo--;
                            enemyCount++;
                            pendingSteps++;
                        }
                    } else {
                        pendingSteps++;
                    }
                }
            } else {
                pendingSteps++;
            }
        }
        if (step == next++) {
            centerSprite.update();
            if (retreatEnemies()) {
                pendingSteps++;
            }
        }
        if (step == next++) {
            centerSprite.update();
            if (wasHit) {
                int rowHeight = GameCanvas.getScreenHeight() * 7 / 100;
                int rowY = (int) Math.min(-rowHeight + elapsedTicks * rowHeight / 400L, rowHeight);
                if (elapsedTicks > 3600) {
                    rowY = (int) (rowY - (elapsedTicks - 3600) * rowHeight / 400L);
                    if (rowY < -rowHeight) {
                        pendingSteps++;
                    }
                }
                int spacing = GameCanvas.getScreenWidth() * 80 / 100 / 5;
                int iconX = (GameCanvas.getScreenWidth() - 4 * spacing) / 2;
                for (int i = 0; i < 5; i++) {
                    int frame = 41;
                    // the newly used round blinks before it stays marked
                    if (i == round - 1 && elapsedTicks > 900 && (elapsedTicks % 400L < 200L || elapsedTicks > 2700) || i < round - 1) {
                        frame = 42;
                    }
                    getHudSprite().drawFrame(GameCanvas.screenGraphics, frame, iconX, rowY, 0);
                    iconX += spacing;
                }
            } else {
                pendingSteps++;
            }
        }
        if (step == next++) {
            centerSprite.update();
            if (wasHit && round < 5) {
                pendingSteps -= 3;
            } else {
                pendingSteps++;
            }
        }
        if (step == next++) {
            drawScanlines();
            centerSprite.update();
            centerSprite.advance(GameCanvas.tickStep);
            if (drawTextPanel(GameCanvas.getText(168), true, true)) {
                pendingSteps++;
            }
            advanceFinish();
        }
        if (step == next++) {
            centerSprite.update();
            if (advanceFinish()) {
                pendingSteps++;
            }
        }
        if (step == next++) {
            drawFinish();
            centerSprite.update();
            drawContinuePrompt(GameCanvas.getScreenWidth() / 2, GameCanvas.getScreenHeight() * 52 / 100);
        }
        if (step == next) {
            return true;
        }
        updateTimer(step);
        return false;
    }

    // Moves the view a sixth of the way to the target, at most 40 pixels per axis
    private static boolean moveCursorToward(int targetX, int targetY) {
        int currentX = Sprite.getOffsetX(0);
        int currentY = Sprite.getOffsetY(0);
        int dx = (targetX - currentX) / 6;
        int dy = (targetY - currentY) / 6;
        if (dx > 40) {
            dx = 40;
        }
        if (dx < -40) {
            dx = -40;
        }
        if (dy > 40) {
            dy = 40;
        }
        if (dy < -40) {
            dy = -40;
        }
        Sprite.setOffset(0, currentX + dx, currentY + dy);
        if (dx == 0 && dy == 0) {
            return true;
        }
        return false;
    }

    private static boolean chooseSprite(boolean card) {
        int frameNumber = pendingSteps;
        Sprite target = leftButton;
        Sprite sprite1 = menuItemB;
        Sprite sprite2 = centerButton;
        if (frameNumber == 0) {
            sprite1.setSequence(9, 1);
            sprite2.setSequence(7, 1);
            target.setSequence(card ? 17 : 18, 1);
            sprite1.x = 310;
            sprite1.y = 1050;
            sprite2.x = 335;
            sprite2.y = 1050;
            target.x = 220;
            target.y = 1200;
            pendingSteps++;
        }
        if (frameNumber == 1) {
            int index = 0;
            if (centerSprite.state != 1) {
                centerSprite.setSequence(1, 1);
            }
            centerSprite.update();
            centerSprite.advance(GameCanvas.tickStep);
            if (centerSprite.isDone() && elapsedTicks > 2000L) {
                pendingSteps++;
            }
        }
        if (frameNumber == 2 && moveCursorToward(sprite1.x - GameCanvas.getScreenWidth() / 2, sprite1.y - GameCanvas.getScreenHeight() / 2 - 40)) {
            sprite1.advance(GameCanvas.tickStep);
            sprite2.advance(GameCanvas.tickStep);
            if (sprite1.isDone() && sprite2.isDone()) {
                pendingSteps++;
            }
        }
        if (frameNumber == 3 && moveCursorToward(target.x - GameCanvas.getScreenWidth() / 2, target.y - GameCanvas.getScreenHeight() / 2)) {
            pendingSteps++;
        }
        if (frameNumber == 4 && (!isAudioEnabled() || elapsedTicks > 4000L)) {
            pendingSteps++;
        }
        if (frameNumber == 5) {
            target.advance(GameCanvas.tickStep);
            if (elapsedTicks > 500L) {
                if (card) {
                    playTone(1, 8, 1);
                }
                pendingSteps++;
            }
        }
        if (frameNumber == 6 && elapsedTicks > 500L) {
            playTone(0, card ? 7 : 6, 1);
            pendingSteps++;
        }
        if (frameNumber == 7) {
            target.advance(GameCanvas.tickStep);
            if (target.isDone()) {
                pendingSteps++;
            }
        }
        paintGame();
        drawView(sprite1);
        drawView(sprite2);
        drawView(target);
        centerSprite.update();
        if (card) {
            if (frameNumber == 8 && elapsedTicks > 2500L) {
                return true;
            }
        } else {
            if (frameNumber == 8) {
                centerSprite.setSequence(2, 1);
                centerSprite.update();
                centerSprite.advance(GameCanvas.tickStep);
                if (centerSprite.isDone()) {
                    pendingSteps++;
                }
            }
            if (frameNumber == 9 && drawTextPanel(GameCanvas.getText(169), true, true)) {
                pendingSteps++;
            }
            if (frameNumber == 10) {
                return true;
            }
        }
        updateTimer(frameNumber);
        return false;
    }

    private static boolean advanceFinish() {
        finishSprite.advance(GameCanvas.tickStep);
        return finishSprite.isDone();
    }

    private static void drawFinish() {
        drawView(finishSprite);
    }

    // Draws a sprite at its position relative to the current view offset
    private static void drawView(Sprite sprite) {
        int absX = sprite.x;
        int absY = sprite.y;
        sprite.x -= Sprite.getOffsetX(0);
        sprite.y -= Sprite.getOffsetY(0);
        sprite.update();
        sprite.x = absX;
        sprite.y = absY;
    }

    private static String formatAmountMessage(String message, int amount) {
        String grouped = markSeparator(new StringBuffer().append("").append(amount).toString());
        return Util.replaceToken(message, "RRR", Util.replaceToken(GameCanvas.getText(179), "X", grouped));
    }

    private static boolean runResultSequence() {
        int step = pendingSteps;
        int index = 0;
        if (step == 0) {
            pendingSteps++;
            remainingAmount = targetAmount;
            shownAmount = startAmount;
            pricePrompt = formatAmountMessage(GameCanvas.getText(172), startAmount * 1000);
            winPrompt = formatAmountMessage(GameCanvas.getText(173), targetAmount * 1000);
            losePrompt = formatAmountMessage(GameCanvas.getText(175), startAmount * 1000);
        }
        if (step == 1) {
            loadPieces();
        }
        if (step == 2) {
            prepareLevel();
        }
        if (step == 3) {
            SpriteSheet sheet = Util.loadSheet("/22", 9, false);
            loadScene(sheet, "/23", 13, 11, 12, 24);
            Sprite.setOffset(0, 0, 0);
        }
        if (step < 4) {
            drawLoadingScreen(pendingSteps, 5, null, false);
            return false;
        }
        if (step == 4) {
            placeSprites();
        }
        if (step < sceneEndStep) {
            Sprite.drawLayers(GameCanvas.screenGraphics, 0);
            drawSelection(false);
            int centerX = GameCanvas.getScreenWidth() / 2;
            int centerY = GameCanvas.getScreenHeight() / 2;
            int offset = 0;
            int frame = remainingAmount * 10 / 300;
            frame += 19;
            int max = Math.max(Math.min(frame, 29), 19);
            frameLayer.drawFrame(GameCanvas.screenGraphics, max, centerX, centerY, 0);
            String grouped = markSeparator(new StringBuffer().append("").append(shownAmount * 1000).toString());
            String amountText = shownAmount != -1 ? Util.replaceToken(GameCanvas.getText(179), "X", new StringBuffer().append("").append(grouped).toString()) : "";
            int[] point = frameLayer.getFramePoint(17);
            point[0] += GameCanvas.getScreenWidth() / 2;
            point[1] += GameCanvas.getScreenHeight() / 2;
            drawString(3, amountText, point[0], point[1], 3);
            scoreSprite.x = point[0];
            scoreSprite.y = point[1];
            scoreSprite.update();
            scoreSprite.advance(GameCanvas.tickStep);
        }
        if (step == 5) {
            advanceSprites();
        }
        int next = runMenuSteps(step, 6);
        if (step == next++) {
            centerSprite.update();
            if (drawTextPanel(pricePrompt, true, true)) {
                pendingSteps++;
            }
        }
        if (step >= next && step < sceneEndStep) {
            centerSprite.update();
            int paid;
            if (step == next) {
                int time = (int) elapsedTicks;
                int countTime = time - 1000;
                if (countTime < 0) {
                    paid = -1;
                } else if ((paid = 80 * countTime / 1000) > targetAmount) {
                    if (paid > targetAmount + 160) {
                        pendingSteps++;
                    }
                    paid = targetAmount;
                    if (isBonusRound && countTime % 300 < 150) {}
                }
            } else {
                paid = targetAmount;
            }
            shownAmount = paid;
            remainingAmount = targetAmount - paid;
        }
        next++;
        if (step == next++) {
            if (isBonusRound) {
                if (drawTextPanel(winPrompt, true, true)) {
                    pendingSteps++;
                }
            } else if (drawTextPanel(losePrompt, true, true)) {
                pendingSteps++;
            }
        }
        if (step == next++) {
            if (isBonusRound) {
                if (elapsedTicks <= 4000L || !scoreSprite.isDone()) {
                    scoreSprite.setSequence(0, 1);
                } else {
                    scoreSprite.setSequence(-1, -1);
                    pendingSteps++;
                }
            } else {
                pendingSteps++;
            }
        }
        if (step == next++ && (!isBonusRound || elapsedTicks > 1000L)) {
            pendingSteps++;
        }
        if (step == next++ && (requiredAmount == -1 || drawTextPanel(GameCanvas.getText(174), true, true))) {
            pendingSteps++;
        }
        int last;
        sceneEndStep = last = runSelectorSteps(step, next);
        if (step == last++) {
            releaseSceneResources();
            pendingSteps++;
        }
        if (currentLevel == 5 && isBonusRound) {
            if (step == last++) {
                // builds the closing picture once into an offscreen image
                offscreenImage2 = Image.createImage(240, 320);
                Graphics graphics = offscreenImage2.getGraphics();
                drawBackground(graphics);
                SpriteSheet sheet = Util.loadSheet("/12", 2, false);
                int layoutX = 0;
                int layoutY = 0;
                int layoutW = 0;
                int layoutH = 0;
                sheet.drawFrame(graphics, 0, 56, 200, 0);
                sheet.drawFrame(graphics, 0, 155, 220, 1);
                sheet.drawFrame(graphics, 0, 235, 210, 0);
                SpriteSheet sheet1 = Util.loadSheet("/7", 2, false);
                sheet1.drawFrame(graphics, 1, 20, 215, 0);
                SpriteSheet sheet2 = Util.loadSheet("/23", 2, false);
                sheet2.drawFrame(graphics, 0, 215, 227, 0);
                SpriteSheet sheet3 = Util.loadSheet("/23", 0, false);
                sheet3.drawFrame(graphics, 4, 50, 92, 0);
                getHudSprite().drawFrame(graphics, 58, 120, 160, 0);
                pendingSteps++;
            }
            if (step >= last && offscreenImage2 != null) {
                GameCanvas.screenGraphics.drawImage(offscreenImage2, 0, 0, 0);
                String title = GameCanvas.getText(177);
                drawAnimatedText(titleFont, title, 120, 9, 3, (int) elapsedTicks);
                String message = GameCanvas.getText(178);
                drawTextLines(message, textRenderer, 0, 120, 244, 228, 60, 17, false);
                updateInput();
            }
            if (step == last++ && elapsedTicks > 3000L) {
                drawFlashBar(50, 70);
                int key = GameCanvas.getPressedKey();
                if (key == 5 || key == 11 || key == 18 || key == 19 || keyPressed) {
                    offscreenImage2 = null;
                    pendingSteps++;
                }
            }
            if (step == last) {
                return true;
            }
        } else if (step == last) {
            return true;
        }
        updateTimer(step);
        return false;
    }

    private static int runPromptStep(int step, int start, String text) {
        int next = runMenuSteps(step, start);
        if (step == next++) {
            if (centerSprite.isDone()) {
                drawScanlines();
            }
            centerSprite.update();
            centerSprite.advance(GameCanvas.tickStep);
            if (centerSprite.isDone() && drawTextPanel(text, true, true)) {
                pendingSteps++;
            }
        }
        return runSelectorSteps(step, next);
    }

    // Plays the closing sequences 3 and 4 of the center sprite, one step each
    private static int runSelectorSteps(int step, int start) {
        if (step == start++) {
            centerSprite.setSequence(3, 1);
            centerSprite.update();
            pendingSteps++;
        }
        if (step == start++) {
            if (centerSprite.isDone()) {
                centerSprite.setSequence(4, 1);
                pendingSteps++;
            }
            centerSprite.update();
            centerSprite.advance(GameCanvas.tickStep);
        }
        if (step == start++) {
            if (centerSprite.isDone()) {
                pendingSteps++;
            }
            centerSprite.update();
            centerSprite.advance(GameCanvas.tickStep);
        }
        return start;
    }

    // Plays the opening sequences 1 and 2 of the center sprite, one step each
    private static int runMenuSteps(int step, int start) {
        if (step == start++) {
            centerSprite.setSequence(1, 1);
            centerSprite.update();
            pendingSteps++;
        }
        if (step == start++) {
            centerSprite.update();
            centerSprite.advance(GameCanvas.tickStep);
            if (centerSprite.isDone()) {
                centerSprite.setSequence(2, 1);
                pendingSteps++;
            }
        }
        if (step == start++) {
            centerSprite.update();
            centerSprite.advance(GameCanvas.tickStep);
            if (centerSprite.isDone()) {
                pendingSteps++;
            }
        }
        return start;
    }

    public static boolean drawTextPanel(String text, boolean wait, boolean needFlashBar) {
        if (needFlashBar) {
            drawFlashBar(28, 90);
        }
        SpriteSheet font = textRenderer;
        // panel height rounded down to whole text lines
        int boxHeight = panelHeight - panelHeight % (font.cellWidth + font.cellHeight);
        int innerHeight = boxHeight - font.cellWidth;
        drawPanel(panelX - (panelWidth >> 1), panelY, panelWidth, innerHeight);
        drawText(text, textRenderer, 4, panelX, panelY, panelWidth, boxHeight, 17, wait, true);
        boolean done = updateInput() != 0;
        int pageCount = getFrameCount();
        int page;
        if ((page = getScrollPos()) > 0) {
            drawLeftIcon(panelX, panelY - 5);
        }
        if (page < pageCount - 1) {
            drawRightIcon(panelX, panelY + innerHeight + 5);
        }
        return done;
    }

    private static void releaseSceneResources() {
        enemySprites = null;
        enemyPositions = null;
        shipSprite = null;
        bottomSprite = null;
        bgSprite = null;
        pieceLayerB = null;
        pieceLayerC = null;
        keySprite = null;
        frameLayer = null;
        hudFont = null;
        centerSprite = null;
        pendingText = null;
        scoreSprite = null;
        Sprite.resetLayer(0);
        pricePrompt = null;
        winPrompt = null;
        losePrompt = null;
        enemyCount = 0;
    }

    // Moves the last enemyCount enemies off the left edge; true once all are gone
    private static boolean retreatEnemies() {
        int gone = 0;
        for (int i = 0; i < enemyCount; i++) {
            Sprite enemySprite = enemySprites[enemySprites.length - 1 - i];
            if (enemySprite.x > -20) {
                enemySprite.x -= 3;
                if (enemySprite.sheet == bgSprite) {}
                enemySprite.setSequence(29, -1);
                enemySprite.flags |= 1;
            } else {
                gone++;
            }
        }
        if (gone >= enemyCount) {
            return true;
        }
        if (elapsedTicks == 0L) {
            randomizeDelays();
        }
        return false;
    }

    private static void advanceEnemies() {
        int enemyMinX = Integer.MAX_VALUE;
        for (int i = 0; i < enemySprites.length - enemyCount; i++) {
            enemySprites[i].x += 3;
            Sprite enemySprite = enemySprites[i];
            if (enemySprites[i].sheet == bgSprite) {}
            enemySprite.setSequence(29, -1);
            if (enemySprites[i].x < enemyMinX) {
                enemyMinX = enemySprites[i].x;
            }
        }
        shipSprite.x += 3;
        shipSprite.setSequence(5, -1);
        shipSprite.flags |= 1;
        bottomSprite.x += 3;
        bottomSprite.setSequence(2, -1);
        bottomSprite.flags |= 1;
        if (enemyMinX > GameCanvas.getScreenWidth() + 20) {
            pendingSteps++;
        }
        if (elapsedTicks == 0L) {
            randomizeDelays();
        }
    }
}
