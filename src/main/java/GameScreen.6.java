import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {

   static Sprite backspaceButton;
   static Sprite answerBox;
   static Sprite keyButtonE;
   static Sprite confirmButton2;
   static byte[] tileBytes;
   static boolean redrawNeeded;
   static int[] scoreTable;
   static int[] bonusTable;
   static int[] timeTable;
   static int viewX;
   static int viewY;
   static int viewWidth;
   static int viewHeight;
   static int tickCount;
   static int lastTick;
   static int frameCount;
   static byte[][] levelRows;

   public static boolean keyPressed = false;

   private static final int[] eightWeights = new int[] { 8, 8, 8, 8};
   private static final int[] sixWeights = new int[] { 6, 6, 6, 6};

   private static int menuState = 0;
   private static final int[] speedTable = new int[] { 40, 60, 80, 100, 120 };
   private static int sliderPos;
   private static SpriteSheet cachedSprite;
   private static int[] levelWidths;
   private static final int trackSpan = Layout.trackEnd - Layout.trackStart;

   private static SpriteSheet backSprite = null;
   private static SpriteSheet frontSprite = null;
   private static SpriteSheet topSprite = null;
   private static SpriteSheet middleSprite = null;
   private static SpriteSheet sideSprite = null;

   private static Sprite pointer;
   private static Sprite[] gateSprites;
   private static Sprite ballSprite, timerSprite;
   private static int stateCode = -1, subState = -1;
   private static int pendulumX;
   private static int accuracyBucket = 0;
   private static int timeMilliseconds;
   private static int hitCounter = 0;

   private static byte rounds = 0;
   private static Object[] cache = new Object[64];
   private static int pendingCount;
   private static final int[] fourTable2 = new int[] { 4, 4, 4, 4};
   private static final int[] tenTable = new int[] { 10, 10, 10, 10};
   private static final int[] stepWeights = new int[] { 1, 1, 1, 1};
   private static final int[] animFrames = new int[] { 3, 3, 3, 3};
   private static final int[] rotationStepMid = new int[] { 5, 5, 5, 5};
   private static final int[] recoilStep = new int[] { 2, 2, 2, 2};
   private static final int[] burstFrames = new int[] { 4, 4, 4, 4};
   private static final int[] frameDelays = new int[] { 6, 6, 6, 6};
   private static final int[] pulseStep = new int[] { 9, 9, 9, 9};
   private static final int[] burstStep = new int[] { 14, 14, 14, 14};

   private static final int[] carFrameDelays = new int[] { 11, 11, 11, 11}, carFrameCounts = new int[] { 7, 7, 7, 7}, sixteenWeights = new int[] { 16, 16, 16, 16},
            thirteenWeights = new int[] { 13, 13, 13, 13};

   static SpriteSheet bgSprite2;

   private static final int[] fallTable = new int[] { 4, 28, 8, 16, 20, 0, 32, 12, 24, 0, 28, 32, 36, 40, 48, 49};
   private static final int[] fallTableAlt = new int[] { 4, 28, 28, 28, 4, 0, 32, 28, 28, 0, 28, 32, 28, 28, 48, 47};

   public static final int[][] bandTable;
   public static final int[][] boardLayout;
   private static final int[] ringTable;
   private static final int[] targetIds;
   static int currentMode;
   static Sprite confirmButton;
   static byte multiplier, scoreBonus, levelIndex, lastLowerRecord, lastUpperRecord, difficultyLevel2, lastTurnCounter, lastGameMode;
   static int startAmount, finishAmount, targetAmount;
   static int alternateFrame;
   static boolean newUnlockFlag;
   private static byte secondaryRounds;
   private static int flagA, flagB, timeoutA, frameTickC, frameTickB;
   private static boolean idleFlag;
   private static int stepB;
   static Image offscreenImage;
   static Graphics offscreenGraphics;
   private static int accuracyGain, cachedScore;
   private static boolean isPlayerTurn, lastTurnFlag;
   static boolean hitFlag;
   private static boolean timerVisible;
   static boolean moveActive, hintUsed;
   private static byte targetCell, targetMode;

   private static int cycle, frameTickG;

   private static int cycleEnd;
   private static int fadeDelay;
   private static int frameTickJ, frameTickK, frameTickL;
   private static int dialog;
   private static int scrollLimit;

   private static final int MAIN_CELL_SHIFT = 12;
   private static final int MAIN_CELL_MASK = 0xfff000, MAIN_CELL_CTL_MASK = 0xfff;
   private static final int MAIN_SPRITE = 0;


   private static boolean moveCursorDown() {
      // Returns true when the cursor is already on the last entry and cannot move, and false after
      // it moves.
      if (sliderPos < dialog - 1) {
         sliderPos++;
         return false;
      } else
         return true;
   }

   private static boolean moveCursorUp() {
      if (sliderPos > 0) {
         sliderPos--;
         return false;
      } else
         return true;
   }

   private static void clearSprites() {
      // 9999 lies past any real entry, so no item shows as selected.
      sliderPos = 9999;
   }

   private static void drawText(int index, String text, int font, boolean small) {
      int anchor = small ? 3 : 6;
      // levelWidths holds x,y pairs of offsets from the screen centre, one pair per text slot
      // index.
      int x = levelWidths[2 * index + 0] + GameCanvas.getScreenWidth() / 2;
      int y = levelWidths[2 * index + 1] + GameCanvas.getScreenHeight() / 2;
      // Slot 0 is the title: it scrolls with frameTickL and is drawn 15 pixels lower.
      if (index == 0) {
         drawScrollingText(bgSprite2, text, x, y + 15, anchor, frameTickL);
         return;
      }
      drawString(font, text, x, y, anchor);
   }

   private static void resetStageState() {
      frameTickK = 0;
      frameTickJ = 0;
      cachedSprite = null;
      clearTextCache();
      frameTickK = 0;
      frameTickL = 0;
   }

   /**
    * @return true if done
    */
   private static boolean runTitleSequence() {
      Graphics offscreenGraphics = GameCanvas.graphics;
      SpriteSheet sprite = getHudSprite();
      int logoX = GameCanvas.getScreenWidth() / 2;
      int logoY = GameCanvas.getScreenHeight() / 2;
      boolean isTimeMode = lastGameMode == 0;
      boolean isSpeedMode = lastGameMode == 1;
      boolean isChallengeMode = lastGameMode == 2;
      boolean arrivedGameEnd = lastGameMode == 3;
      boolean isTimeMode2 = lastGameMode == 4;
      // count and time are snapshots taken at entry. Steps below that bump frameTickK still test
      // the old count, so at most one stage change is seen per call.
      int count = frameTickK;
      int time = frameTickJ;
      boolean keyWasPressed = keyPressed;
      // Mode 3 skips the whole sequence and reports it as done at once.
      if (arrivedGameEnd)
         return true;
      levelWidths = sprite.getFrames(17);
      renderTitle();
      // Stage 0 only loads the overlay sheet; drawing it at the end of the method needs it to be
      // non-null.
      if (count == 0) {
         if (cachedSprite == null) {
            cachedSprite = MathUtil.loadSprite("/23", 0, false); //$NON-NLS-1$
         }
         ++frameTickK;
      }

      final int titleDuration = 600;
      int titleLength = GameCanvas.getScreenWidth() * 2;
      int scroll = 0;
      if (count == 1) {
         // The panels slide in from off-screen. Example: on a 240-wide screen, scroll starts at
         // -480 and reaches 0 after 1200 ms, since the speed is 240 px per 600 ms.
         int pos = time * GameCanvas.getScreenWidth() / titleDuration;
         scroll = pos - titleLength;
         scroll = Math.min(scroll, 0);

         if (scroll == 0) {
            ++frameTickK;
         }
      }

      // Every panel drawn between these two calls is shifted by scroll; the shift is undone after
      // them so the frame and title stay put.
      GameCanvas.scrollBy(scroll, 0);
      if (count >= 1) {
         if (isTimeMode2) {
            sprite.drawFrame(offscreenGraphics, 18, logoX, logoY, 0);
            drawText(1, GameCanvas.getString(186), 0, false);
            drawText(6, new StringBuffer().append("").append(startAmount).toString(), 3, true); //$NON-NLS-1$
            drawText(2, GameCanvas.getString(187), 0, false);
            drawText(7, new StringBuffer().append("").append(targetAmount).toString(), 3, true); //$NON-NLS-1$
            drawText(3, GameCanvas.getString(188), 0, false);
            drawText(8, new StringBuffer().append("").append(finishAmount).toString(), 2, true); //$NON-NLS-1$
            sprite.drawFrame(offscreenGraphics, 32 + GameCanvas.frameIndex % 4, logoX, logoY, 0);
         } else {

            if (isChallengeMode) {
               sprite.drawFrame(offscreenGraphics, 19, logoX, logoY, 0);
            } else {
               sprite.drawFrame(offscreenGraphics, 17, logoX, logoY, 0);
            }
            drawText(1, GameCanvas.getString(183), 0, false);
            drawText(6, new StringBuffer().append("").append(MathUtil.formatValue((int) getElapsed())).toString(), 2, true); //$NON-NLS-1$

            sprite.drawFrame(offscreenGraphics, 20, logoX, logoY, 0);

            if (isChallengeMode) {
               drawText(2, GameCanvas.getString(185), 0, false);
               drawText(7, MathUtil.formatValue(scoreBonus * 1000), 2, true);
               sprite.drawFrame(offscreenGraphics, 21, logoX, logoY, 0);
               drawText(3, GameCanvas.getString(189), 0, false);
               drawText(8, new StringBuffer().append("").append(difficultyLevel2).append("/").append(2).toString(), 2, false); //$NON-NLS-1$ //$NON-NLS-2$
               drawText(4, GameCanvas.getString(191), 0, false);
               // The frame flips every 250 ms between the multiplier frame and the alternateFrame
               // frame, making it blink when the two differ.
               sprite.drawFrame(offscreenGraphics, 36 + (frameTickJ % 500 < 250 ? (int) multiplier : alternateFrame), logoX, logoY - 41, 0);
            } else {
               drawText(2, GameCanvas.getString(184), 0, false);
               short totalScore = computeScore(levelIndex, getMode());
               drawText(7, new StringBuffer().append("").append(MathUtil.formatValue(totalScore * 1000)).toString(), 2, true); //$NON-NLS-1$
               sprite.drawFrame(offscreenGraphics, 21, logoX, logoY, 0);
            }
            if (!isChallengeMode) {

               if (isTimeMode) {
                  drawText(3, GameCanvas.getString(181), 0, false);
                  sprite.drawFrame(offscreenGraphics, 28 + lastLowerRecord, logoX, logoY, 0);
               } else if (isSpeedMode) {
                  drawText(3, GameCanvas.getString(182), 0, false);
                  sprite.drawFrame(offscreenGraphics, 23 + lastUpperRecord, logoX, logoY, 0);
               }
               drawText(4, GameCanvas.getString(190), 0, false);
               drawText(9, new StringBuffer().append("").append(lastTurnCounter).append("/").append(4).toString(), 2, false); //$NON-NLS-1$ //$NON-NLS-2$
               drawText(5, GameCanvas.getString(191), 0, false);
               sprite.drawFrame(offscreenGraphics, 36 + (frameTickJ % 500 < 250 ? (int) multiplier : alternateFrame), logoX, logoY, 0);
            }
         }
      }

      GameCanvas.scrollBy(-scroll, 0);

      sprite.drawFrame(offscreenGraphics, 16, logoX, logoY, 0);

      // The title only starts scrolling once the panels have finished sliding in.
      if (scroll == 0) {
         frameTickL += GameCanvas.tickStep;
      }
      drawText(0, GameCanvas.getString(modeTitleId(getMode())), 3, true);
      cachedSprite.drawFrame(offscreenGraphics, 4, logoX, logoY, 0);

      if (count == 2) {
         if (!newUnlockFlag || drawTextPanel(GameCanvas.getString(195), true, true)) {
            ++frameTickK;
         }
      }

      if (count == 3) {

         // The result message only appears when the shown frame actually changes, that is, when
         // multiplier differs from alternateFrame. For modes other than 0 and 1 the text stays
         // "?".
         if (multiplier != alternateFrame) {


            String result = "?"; //$NON-NLS-1$

            switch (lastGameMode) {
               case 0 :
                  result = GameCanvas.getString(192);
                  break;
               case 1 :
                  result = GameCanvas.getString(193);
                  break;
               default :
                  break;
            }
            if (drawTextPanel(result, true, true)) {
               ++frameTickK;
            }
         } else
            ++frameTickK;
      }
      if (count == 4) {
         if (multiplier > 0 || drawTextPanel(GameCanvas.getString(194), true, true)) {
            ++frameTickK;
         }
      }

      if (count == 5) {
         drawFlashBar(50, 90);
         new StringBuffer().append("Game.pointer_pressed B4:").append(keyPressed); //$NON-NLS-1$
         // keyWasPressed covers a press that came before this frame; a fresh press only counts
         // inside the 240x320 area.
         if (keyWasPressed || keyPressed && isPointerInRect(1, 1, 240, 320)) {
            cachedSprite = null;
            return true;
         }
      }

      frameTickJ += GameCanvas.tickStep;


      // On a stage change the stage timer restarts at 0 and the text cache is flushed, so the next
      // stage lays out new text.
      if (count != frameTickK) {
         GameCanvas.requestRepaint();
         frameTickJ = 0;
         clearTextCache();
      }

      // The press is used up here so that it cannot also advance the next stage.
      if (keyPressed) {
         keyPressed = false;
      }
      return false;
   }


   private static void addCellFlag(int x, int y) {
      Sprite.setBounds(x, y, 24, 24);
      // width in bits 12-23, height in bits 0-11
      cycleEnd = cycleEnd | (x << MAIN_CELL_SHIFT) | y;
   }


   private static void resetPlayerState(int index) {
      Sprite.resetSprite(index);
      moveActive = false;
      hintUsed = false;
      targetCell = -1;
      targetMode = 0;
      cycle = 0;
      frameTickG = 0;
      cycleEnd = 0;
      fadeDelay = 0;
   }

   static int getStepX() {
      return Sprite.getFrameWidth(MAIN_SPRITE) / Sprite.getCellCols(MAIN_SPRITE);
   }

   static int getStepY() {
      return Sprite.getFrameHeight(MAIN_SPRITE) / Sprite.getCellRows(MAIN_SPRITE);
   }

   private static void setDirection(int dir) {
      setFlags(dir, 1);
   }

   private static void setFlags(int a, int b) {
      targetCell = (byte) a;
      targetMode = (byte) b;
   }

   static int getRandomSeed() {
      return targetCell;
   }

   private static void moveTarget(int x, int y, boolean active) {

      if (active) {
         // This is a three-call state machine: 0 records the start point, 1 steps toward the
         // target until no move is left, and 2 clears the flags so the next move starts over.
         switch (cycle) {
            case 0 :
               // x in the high 16 bits, y in the low 16 bits
               fadeDelay = (((Sprite.getSpriteX(MAIN_SPRITE)) << 16) | (Sprite.getSpriteY(MAIN_SPRITE)));
               moveActive = true;
               ++cycle;
               return;
            case 1 : {
               // The arithmetic shift brings back the x stored in the high 16 bits, and the mask
               // brings back the y in the low 16 bits.
               int deltaX = x - (fadeDelay >> 16);
               int deltaY = y - (fadeDelay & 0xffff);
               // The sprite keeps stepping while a move is still needed on an allowed axis.
               // canMoveDir only returns true for direction 1, so once x is done, a remaining y
               // difference alone does not keep the move going and the cycle advances.
               if ((deltaX != 0 && canMoveDir(1)) || (deltaY != 0 && canMoveDir(2))) {
                  int q = 0;

                  if (deltaY != 0) {
                     q = deltaY > 0 ? 1 : -1;
                  }
                  int p = 0;

                  if (deltaX != 0) {
                     p = deltaX > 0 ? 1 : -1;
                  }
                  // The step is 1 pixel once within 20 pixels of the target on that axis and 15
                  // pixels otherwise. Example: deltaX=50 moves 15, deltaX=12 moves 1, so the
                  // sprite slows down to settle exactly on the target.
                  int xSJ = p * deltaX < 20 ? 1 : 15;
                  int ySJ = q * deltaY < 20 ? 1 : 15;
                  Sprite.moveSprite(MAIN_SPRITE, (fadeDelay >> 16) + p * xSJ, (fadeDelay & 0xffff) + q * ySJ);
                  // The start point is re-read after each step, so the next call measures the
                  // delta from where the sprite actually ended up.
                  fadeDelay = (((Sprite.getSpriteX(MAIN_SPRITE)) << 16) | (Sprite.getSpriteY(MAIN_SPRITE)));
                  return;
               }
               ++cycle;
               return;
            }
            case 2 :
               cycle = 0;
               hintUsed = false;
               moveActive = false;
               break;
            default :
               break;
         }
         return;
      }
      // Without animation the sprite jumps straight to the target.
      Sprite.moveSprite(MAIN_SPRITE, x, y);

   }


   private static boolean canMoveDir(int dir) {
      boolean ok = false;
      switch (dir) {
         case 1 :
            if (getPanelWidth() > getSpriteWidth()) {
               ok = true;
            }
            break;
         default :
            break;
      }
      return ok;
   }

   private static int findSpan(byte[] grid) {
      for (int row = getSpriteHeight(); row > 0; --row) {

         // The column is always 0, so only the first column of the grid is scanned.
         if (grid[Sprite.cellIndex(MAIN_SPRITE, 0 / getStepX(), row / getStepY() - 1)] == 'D') {

            // From a row holding 'D', this scans upward for the first cell whose value is not 4
            // and returns that row minus one cell height; -1 means no 'D' was found.
            for (int i = row; i > 0; --i) {

               final int column2 = 0 / getStepX();
               final int stepY = getStepY();
               if (grid[Sprite.cellIndex(MAIN_SPRITE, column2, i / stepY - 1)] != 4) {

                  return i - stepY;
               }
            }
         }
      }

      return -1;
   }

   private static int getSpriteWidth() {
      // Reads the x value that addCellFlag stored in bits 12-23.
      return (cycleEnd & MAIN_CELL_MASK) >> MAIN_CELL_SHIFT;
   }

   private static int getSpriteHeight() {
      // Reads the y value that addCellFlag stored in bits 0-11.
      return (cycleEnd & MAIN_CELL_CTL_MASK);
   }


   private static void setHintUsed(boolean used) {
      hintUsed = used;
   }

   private static void drawCurrentSprite() {
      if (targetCell == -1)
         return;
      int offsetX = 0;
      int offsetY = 0;
      frameTickG = (((Actor.getX(targetCell)) << 16) | (Actor.getY(targetCell)));
      // Masking out the low half before the shift keeps y from leaking into x; the pair is packed
      // the same way as fadeDelay.
      int targetX = (frameTickG & ~0xffff) >> 16;
      int targetY = frameTickG & 0xffff;
      // The tests run in order, and any mode with bit 0 set returns here, so the (targetMode & 3)
      // == 3 branch below is never reached for mode 3.
      if ((targetMode & 1) == 1) {
         moveTarget(targetX - (getSpriteWidth() >> 1), targetY - (getSpriteHeight() >> 1), hintUsed);
         return;
      }
      if ((targetMode & 2) == 2) {
         // Offset from centre is -w/2 + w/4 + w/16. Example: w=64 gives -32+16+4 = -12.
         moveTarget(targetX - (getSpriteWidth() >> 1) + (getSpriteWidth() >> 2) + (getSpriteWidth() >> 4), targetY - (getSpriteHeight() >> 1), hintUsed);
         return;
      }
      if ((targetMode & 3) == 3) {
         moveTarget(targetX - (getSpriteWidth() >> 1) - (getSpriteWidth() >> 2), targetY - (getSpriteHeight() >> 1), hintUsed);
      }
   }

   static int getPanelHeight() {
      return Sprite.getFrameHeight(MAIN_SPRITE);
   }

   static int getPanelWidth() {
      return Sprite.getFrameWidth(MAIN_SPRITE);
   }

   private static void drawBackdrop(int frame) {
      Sprite.paintFrame(GameCanvas.graphics, frame);
   }

   private static void runPhase(int phase) {
      switch (phase) {
         case 0 :
            break;
         case 1 :
            if (!isReady()) {
               resetRound();
               setState(0);
               resetScore();
               return;
            }
            return;
         case 2 :
            startTimer(60000, true);
            playTone(0, 4, 0);
            return;
         case 3 :
            advanceSequence();
            return;
         case 4 :
            checkHandState();
            return;
         case 5 :
            drawFrame();
            return;
         case 6 :
            advanceSequenceB();
            return;
         case 7 :
            advanceSequenceB();
            break;
         default :
            return;
      }
      // Only phases 0 and 7 fall through to resetSequence; every other phase returns before it.
      resetSequence();
   }

   private static void checkHandState() {
      int key = -10000;
      switch (stateCode) {
         case 2 :
            switch (subState) {
               case 0 :
                  if (isPlayerTurn) {
                     if (keyPressed) {
                        // The flag is set if any board entry matches and is never cleared here;
                        // only a release clears it.
                        for (int i = 0; i < boardLayout.length; i++) {
                           if (isAnyKeyPressed(boardLayout[i])) {
                              hitFlag = true;
                           }
                        }
                     } else {
                        key = 11;
                        hitFlag = false;
                     }

                     if (hitFlag) {
                        addAccuracy(accuracyGain);
                     }
                     // A round ends on release (key 11) or when the bucket is full. A reading
                     // under 10 is thrown away and the bucket restarts, while 10 or more freezes
                     // the pointer on a frame picked from hitCounter.
                     if (accuracyBucket != 0 && (key == 11 || key == 5 || accuracyBucket == 100)) {
                        if (accuracyBucket >= 10) {
                           subState = 1;
                           pointer.setAnimation(1, 1);
                           pointer.setFrame(5 - hitCounter - 1 + 4);
                           hitCounter = 0;
                        } else {
                           accuracyBucket = 0;
                        }
                        idleFlag = false;
                     }
                  }
                  return;
               default :
                  return;
            }
         default :
            break;
      }
   }

   private static void toggleTurn() {
      isPlayerTurn = !isPlayerTurn;
      new StringBuffer().append("Changed is player turn").append(isPlayerTurn); //$NON-NLS-1$
      if (isPlayerTurn) {
         return;
      }
      flagB = 3000;
   }

   private static void setState(int state) {
      stateCode = state;
      // Entering state 1 or 3 sets a one-second timer, clears the timeline and plays tone 7 or 6
      // to match.
      if (state == 1 || state == 3) {
         timeMilliseconds = 1000;
         clearTimeline();
         playTone(0, stateCode == 1 ? 7 : 6, 1);
      }
   }

   private static void addAccuracy(int amount) {
      accuracyBucket += amount;
      // The bucket is capped at 100, which the meter and the full-bucket end test both depend on.
      if (accuracyBucket > 100) {
         accuracyBucket = 100;
      }
   }

   private static void updateStepLevel() {
      if (!isPlayerTurn) {
         stepB = 2;
      } else if (accuracyBucket >= 70) {
         stepB = 5;
      } else if (accuracyBucket >= 50) {
         stepB = 4;
      } else if (accuracyBucket >= 30) {
         stepB = 3;
      } else if (accuracyBucket >= 15) {
         stepB = 2;
      }
      // This is checked last, so a score of zero or below forces step 1 whatever the turn or
      // accuracy.
      if (cachedScore <= 0) {
         stepB = 1;
      }
   }

   private static void drawFrame() {
      drawOffscreen();

      if (subState != 2 && stateCode != 3 && stateCode != 1 && currentMode > 1) {
         drawCaption(isPlayerTurn);
      }

      switch (stateCode) {
         case 1 :
         case 3 :
            drawGates();
            break;
         case 2 :
            drawGates();
            switch (subState) {
               case 0 : {
                  // On the opponent's turn the pointer is drawn 240 pixels to the right.
                  int rawDelta = isPlayerTurn ? 0 : 240;
                  // Frame 5-hitCounter picks from 4 levels of quarter ranges. Example: 60 gives
                  // hitCounter 3 and frame 2; 10 or less uses frame 29 instead.
                  if (accuracyBucket <= 10) {
                     pointer.sheet.drawFrame(GameCanvas.graphics, 29, pendulumX + rawDelta + flagA * 30, Layout.rowY, isPlayerTurn ? 0 : 1);
                  } else {
                     if (accuracyBucket > 75) {
                        hitCounter = 4;
                     } else if (accuracyBucket <= 75 && accuracyBucket > 50) {
                        hitCounter = 3;
                     } else if (accuracyBucket <= 50 && accuracyBucket > 25) {
                        hitCounter = 2;
                     } else if (accuracyBucket <= 25) {
                        hitCounter = 1;
                     }
                     pointer.sheet.drawFrame(GameCanvas.graphics, 5 - hitCounter, pendulumX + rawDelta + flagA * 30, Layout.rowY, isPlayerTurn ? 0 : 1);
                  }
                  drawPointerMarker();
                  break;
               }
               case 1 : {
                  pointer.setTransform(isPlayerTurn ? 0 : 2);
                  int rawDelta = isPlayerTurn ? 0 : 240;
                  int delta = gateSprites[flagA].yOffset * 3;
                  pointer.setPosition(pendulumX + rawDelta + flagA * 30, Layout.rowY + delta);
                  if (currentMode > 1 && rounds < 2 && secondaryRounds < 2) {
                     pointer.paint();
                  }
                  break;
               }
               case 2 : {
                  int shift = isPlayerTurn ? -120 : 360;
                  pointer.sheet.drawFrame(GameCanvas.graphics, 29, pendulumX + flagA * 30 + shift, Layout.rowY, isPlayerTurn ? 0 : 1);
                  new StringBuffer().append("_X ").append(pendulumX + shift); //$NON-NLS-1$
                  break;
               }
               default :
                  break;
            }
            if (rounds < 2 && secondaryRounds < 2) {
               drawMeter();
            }
            break;
         default :
            break;
      }

      if (timerSprite.isFinished()) {

         timerVisible = false;
      }
      drawPanels();
      if (confirmButton.isFinished() && idleFlag && levelIndex == 0) {
         drawSideIcon();
      }
      if (stateCode != 3 && stateCode != 1 && currentMode > 1) {

         if (hitFlag) {
            pointer.sheet.drawFrame(GameCanvas.graphics, 53, 221, 115, 0);
            return;
         }
         pointer.sheet.drawFrame(GameCanvas.graphics, 52, 221, 115, 0);
      }
   }

   private static void drawSideIcon() {
      if (stateCode != 2) {
         return;
      }
      int x = Layout.originX;
      int y = Layout.originY - 47;
      sideSprite.drawFrame(GameCanvas.graphics, 17, x, y, 0);
   }

   private static void drawPointerMarker() {
      backSprite.drawFrame(GameCanvas.graphics, 33, Layout.trackStart + flagA * 30 - 30 + (trackSpan >> 1), 160, 0);

      ballSprite.setPosition(Layout.trackStart + pendulumX - 7 + (trackSpan >> 1) + flagA * 30, 160);

      ballSprite.paint();
   }

   private static void drawCaption(boolean turnFlag) {
      if (lastTurnFlag != turnFlag) {
         lastTurnFlag = turnFlag;
         timeoutA = 0;
      }

      int remaining;
      // The caption drifts up one pixel per frame from countdownStart and disappears once it
      // reaches countdownEnd. A change of turn restarts it.
      if ((remaining = Layout.countdownStart - timeoutA) > Layout.countdownEnd) {
         timeoutA++;
         drawString(0, GameCanvas.getString(turnFlag ? 71 : 72), Layout.originX, remaining, 3);
      }
   }

   private static void drawPanels() {
      topSprite.drawFrame(GameCanvas.graphics, 40, 35, Layout.footerY, 0);
      topSprite.drawFrame(GameCanvas.graphics, 41, GameCanvas.getScreenWidth() - 40, Layout.footerY, 0);
      topSprite.drawFrame(GameCanvas.graphics, 42, isPlayerTurn ? 35 : 200, Layout.footerY, 0);
      for (int i = 0; i < rounds; i++) {
         topSprite.drawFrame(GameCanvas.graphics, 43, 35 + i * 15, Layout.footerY, 0);
      }
      for (int i = 0; i < secondaryRounds; i++) {
         topSprite.drawFrame(GameCanvas.graphics, 43, Layout.secondaryX + i * 15, Layout.footerY, 0);
      }

      if (currentMode > 1 && timerVisible) {
         timerSprite.paint();
      }

   }

   private static void drawOffscreen() {
      // The static backdrop is drawn once into a 240x320 image and reused. Its contents use the
      // jitter offsets from the first frame only, and later jitter just moves the whole image.
      if (offscreenImage == null) {
         offscreenImage = Image.createImage(240, 320);
         offscreenGraphics = offscreenImage.getGraphics();
         frontSprite.drawFrame(offscreenGraphics, 0, 120 + frameTickC, 127 + frameTickB, 0);
         frontSprite.drawFrame(offscreenGraphics, 1, 120 + frameTickC, 127 + frameTickB, 0);
         middleSprite.drawFrame(offscreenGraphics, 0, 120 + frameTickC, 140 + frameTickB, 0);
         backSprite.drawFrame(offscreenGraphics, 0, 120 + frameTickC, GameCanvas.getScreenHeight() - 5 + frameTickB, 0);
      }
      GameCanvas.graphics.drawImage(offscreenImage, frameTickC, frameTickB, 0);
   }

   private static void drawGates() {
      // The frame count drops by cachedScore/10. If that is zero or less the result is not below
      // the current frame, so it is still reduced by one.
      int i1 = gateSprites[flagA].getFrame() - cachedScore / 10;
      if (i1 >= gateSprites[flagA].getFrame()) {
         i1--;
      }
      gateSprites[flagA].setFrame(i1);
      for (int i = 0; i < flagA + 1; i++) {
         if (i != flagA) {
            gateSprites[i].setFrame(9);
         }
         gateSprites[i].setPosition(Layout.originX + i * 30 + frameTickC, Layout.originY + frameTickB);
         if (stateCode != 3 && stateCode != 1 && rounds < 2 && secondaryRounds < 2) {
            gateSprites[i].paint();
         } else {
            // Outside active play every gate steps back one frame per draw, and only gates up to
            // the number of rounds played are shown.
            gateSprites[i].setFrame(gateSprites[i].getFrame() - 1);
            if (i < rounds + secondaryRounds) {
               gateSprites[i].paint();
            }
         }
      }
   }

   private static void drawMeter() {
      // The bar height is 99*bucket/100 - 2 pixels, anchored at the bottom of a 99-pixel track.
      // Example: a bucket of 50 gives 47 pixels drawn from panelY+52.
      GameCanvas.drawRect(Layout.panelX + 1, Layout.panelY + 99 - ((99 * accuracyBucket / 100) - 2), 18, (99 * accuracyBucket / 100) - 2);
      backSprite.drawFrame(GameCanvas.graphics, 28, Layout.panelX + 3, Layout.panelY + 3, 0);
      GameCanvas.drawRect(0, 0, 240, 320);
      backSprite.drawFrame(GameCanvas.graphics, 27, Layout.panelX, Layout.panelY, 0);
      if (accuracyBucket != 0) {
         backSprite.drawFrame(GameCanvas.graphics, 17, Layout.panelX - 10, Layout.panelY + 99 - ((99 * accuracyBucket / 100) - 2), 0);
      }
   }

   private static void jitterView() {
      // Each axis moves by a random amount from -2 to +2. The offsets build up from call to call
      // and are not reset here.
      int dx = MathUtil.randomInt(5) - 2;
      int dy = MathUtil.randomInt(5) - 2;
      frameTickC += dx;
      frameTickB += dy;
   }

}
