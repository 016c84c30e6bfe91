import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas
{
	static String[] codeWords;
	static String[] clues;
	static Sprite board;
	static Sprite backspaceButton;
	static Sprite handSprite;
	static Sprite carSprite2;
	static Sprite keyButtonE;
	static Sprite cpuSprite;
	static Sprite answerBox;
	static Sprite wordHighlight;
	// One bit per row for each keyboard column that already holds a placed letter
	static byte[] columnMasks;
	static byte[] auxBytes;
	static boolean shakeScreen;
	static boolean coopMode;
	static boolean stateFlag;
	static short[] cachedShorts;
	static short[] cellY;
	static short[] cellTimer;
	static short[] cellAge;
	static short[] floatText;
	static int[] cardStates;
	static int[] extraValues;
	static int[] choiceValues;
	static String answer;
	static String guessedWord;
	static char currentChar;
	static int isCPUWinner;
	static int easter;
	static int cursor;
	static int stageValue;
	static int animPosition;
	static int filledCount;
	static int hintTimer;
	static int aiDecr;
	static int animOffset;
	static int hintIndex;
	static int bubbleTicks;
	static int baseX2;
	static int frameTicks;
	static int scrollX;
	static int scrollY;
	static int panelX;
	static int panelY;
	static int panelWidth;
	static int panelHeight;
	static int menuIndex;
	static int menuCount;
	static int blinkTimer;
	static int delayTicks;
	static int targetX;
	static int targetY;
	static int stepCount;
	static int roundCount;
	static int bonusScore;
	static int comboCount;
	static int waitTicks;
	static int flashTimer;
	static int idleTicks;
	static SpriteSheet backLayer;
	static SpriteSheet backSprite;
	static SpriteSheet answerSheet;
	static SpriteSheet uiSheet;
	static SpriteSheet bgLayer;
	// One bit per answer position that has been solved (bit 7 is position 0)
	static byte animFrame;
	public static int lastStage = -1;
	public static boolean collecting = false;
	static Image backgroundImage;
	private static final int[] layerCounts = { 2, 1 };
	private static SpriteSheet tileFont = null;
	private static Sprite hintSprite;
	private static int pendingIndex = -1;
	private static Object[] resourceCache = new Object[64];
	private static byte modeValue;
	private static SpriteSheet extraSheet;
	private static int loadStep;
	private static final int[] defaultCounts = { 3, 3, 3, 3 };
	private static final int[] maxCounts = { 6, 6, 6, 6 };
	public static final int[][] keyRects;
	public static final int[][] CursorMoveRect;
	public static final int[] GameButton;
	public static final int[] keyDeleteRect;
	public static final int[][] touchAreas;
	public static int[][] animTable;
	static byte startLevel;
	static byte wordIndex;
	static int gameMode;
	private static int sceneState;
	static boolean hintUsed;
	private static int sceneTimer;
	private static int sceneCounter;
	private static int timerDelay;
	private static int timelineStep;
	static boolean helpShownA;
	static boolean helpShownB;
	static Sprite leftButton;
	static Sprite menuItemB;
	static Sprite centerButton;
	static Sprite finishSprite;

	private static void updateGame3()
	{
      boolean flag = false;
      recountFilled();
      int i, k;
      switch (animPosition) {
      case -1: 
        return;
      case 0: 
        i = readAction();
        
        if (collecting == true) {
          for (k = 0; k < TouchLayout.m_ArrowsRECT.length; k++) {
            if (isAnyKeyPressed(TouchLayout.m_ArrowsRECT[k]) && (k == 1)) {
              flag = true;
              break;
            }
          }
        }
        
        if (shakeScreen == false)
        {
          if (collecting == true) {
            collecting = false;
            for (k = 0; k < CursorMoveRect.length; k++)
              if (isAnyKeyPressed(CursorMoveRect[k])) {
                // The touch rectangles form a 6-wide grid, so index k maps to column k % 6 and row
                // k / 6. For example, k = 14 gives column 2, row 2.
                isCPUWinner = k % 6;
                easter = k / 6;
                i = 5;
                System.out.println("i is " + k);
                System.out.println("m_CursorX is " + isCPUWinner);
                System.out.println("m_CursorY is " + easter);
                break;
              }
            if (isAnyKeyPressed(GameButton)) {
              // Row 8 is one past the last letter row (0..7). Confirming with row 8 selected
              // submits the guess instead of placing a letter.
              easter = 8;
              i = 5;
            }
            if (isAnyKeyPressed(keyDeleteRect)) {
              i = 6;
            }
          }
          // The left/right moves are blocked on row 8, so the column never changes while the
          // submit row is selected. The column stays within 0..5 and the row within 0..8.
          if (((i == 3) || (i == 10)) && (isCPUWinner > 0) && (easter < 8)) {
              isCPUWinner--;
            } else if (((i == 4) || (i == 12)) && (isCPUWinner < 5) && (easter < 8)) {
              isCPUWinner++;
            } else if (((i == 1) || (i == 8)) && (easter > 0)) {
              easter--;
            } else if (((i == 2) || (i == 14)) && (easter < 8)) {
              easter++;
            } else if ((i == 6) && (guessedWord.length() > 0)) {
              guessedWord = guessedWord.substring(0, guessedWord.length() - 1);
              filledCount--;
              cachedShorts[filledCount] = -1;
              cellY[filledCount] = -1;
              playTone(1, 19, 1);
              if (cursor > guessedWord.length()) {
                cursor = guessedWord.length();
              }
            } else if ((i == 5) || (i == 11)) {
              for (k = 0; k < cachedShorts.length; k++) {
                // A keyboard cell can be used only once. Its pixel position maps back to column (x
                // - 10) / 26 and row (y - 19) / 26, so a cell that is already placed is ignored.
                if (((cachedShorts[k] - 10) / 26 == isCPUWinner) && ((cellY[k] - 19) / 26 == easter) && 
                  (cachedShorts[k] != -1))
                  return;
              }
              if (easter < 8) {
                // Letters are laid out row-major in the 48-character key string, six per row. For
                // example, row 3, column 2 reads index 20.
                int j = easter * 6 + isCPUWinner;
                char c = "CBGFJUQTELMIIAHOYZFVSNDBXYRUELENKABTRSMLNPPCWSRO".charAt(j);
                // When the cursor is inside the word, the letter overwrites that position. Only at
                // the end is a new letter appended.
                if (cursor < guessedWord.length()) {
                  guessedWord = guessedWord.substring(0, cursor) + c + guessedWord.substring(cursor + 1);
                  cachedShorts[cursor] = ((short)(10 + isCPUWinner * 26));
                  cellY[cursor] = ((short)(19 + easter * 26));
                  // The drop height equals the cell's y plus 26. It shrinks each tick by a growing
                  // age, so the letter accelerates down onto the keyboard cell.
                  cellTimer[cursor] = ((short)(cellY[cursor] + 26));
                  cellAge[cursor] = 0;
                  cursor = nextEmptyCell();
                  playTone(1, 12, 1);
                } else if (guessedWord.length() < answer.length()) {
                  guessedWord += c;
                  cachedShorts[filledCount] = ((short)(10 + isCPUWinner * 26));
                  cellY[filledCount] = ((short)(19 + easter * 26));
                  cellTimer[filledCount] = ((short)(cellY[filledCount] + 26));
                  cellAge[filledCount] = 0;
                  cursor = nextEmptyCell();
                  playTone(1, 12, 1);
                }
              } else {
                clearTimeline();
                // The guess is compared with the answer only on submit. Any difference, including
                // an unfinished word, counts as a loss (state 2).
                if (guessedWord.compareTo(answer) == 0) {
                  animPosition = 1;
                } else {
                  animPosition = 2;
                }
              }
            }
          board.advance(GameCanvas.tickStep);
          backspaceButton.advance(GameCanvas.tickStep);
          handSprite.advance(GameCanvas.tickStep);
          carSprite2.advance(GameCanvas.tickStep);
          keyButtonE.advance(GameCanvas.tickStep);
          cpuSprite.advance(GameCanvas.tickStep);
          answerBox.advance(GameCanvas.tickStep); 
        }
        answerBox.advance(GameCanvas.tickStep);
        
        leftButton.advance(GameCanvas.tickStep);
        menuItemB.advance(GameCanvas.tickStep);
        centerButton.advance(GameCanvas.tickStep);
        
        // Action 19, or the second arrow rectangle when touched, toggles between the keyboard view
        // and the answer view. While the answer view is shown (shakeScreen true), keyboard input
        // and the keyboard sprite animations are skipped.
        if ((i == 19) || (flag == true)) {
          shakeScreen = !shakeScreen;
          
          collecting = false;
          if (shakeScreen)
          {
            answerBox.setSequence(2, 1);
          }
          else
          {
            answerBox.setSequence(4, 1);
          }
        }

        if (clockMillis() <= 0L) {
          animPosition = 2;
          playTone(0, 6, 1);
        }
        
        // This walks only the leading filled cells; the first -1 ends the scan. It relies on
        // filled cells staying packed at the front of the 12-slot arrays.
        for (k = 0; (k < 12) && (cachedShorts[k] != -1); k++) {
          if (cellTimer[k] != 0)
          {
            cellAge[k] += 1;
            // The subtracted amount grows by 1 each tick, giving 1, 2, 3 and so on. A drop of 45
            // reaches zero after 9 ticks.
            cellTimer[k] = ((short)(cellTimer[k] - cellAge[k]));
            // On landing, the highlight is shown at the letter's cell. Setting coopMode also makes
            // paintGame jitter the view by up to 2 pixels.
            if (cellTimer[k] <= 0) {
              cellTimer[k] = 0;
              wordHighlight.posX = cachedShorts[k];
              wordHighlight.posY = cellY[k];
              wordHighlight.setSequence(7, 1);
              coopMode = true;
            }
          }
        }
        
        // Hint stages fire at the elapsed times held in cardStates, 60 s and 90 s. Each one
        // reveals letters and shows the hint bubble for 2400 ms.
        if ((aiDecr < cardStates.length) && (getElapsed() >= cardStates[aiDecr])) {
          aiDecr += 1;
          markCorrectLetters();
          advanceStage();
          hintTimer = 2400;
        }
        
        if (coopMode == true) {
          wordHighlight.advance(GameCanvas.tickStep);
          if (wordHighlight.isDone())
            coopMode = false;
        }
        break;

      case 1: 
      case 2: 
        setInputEnabled(false);
        setAcceptInput(false);
        resetSceneState();
        // States 1 (correct) and 2 (wrong or out of time) pass through once to lock input. They
        // then become 4 and 5, which run the result screen.
        animPosition = (animPosition == 1 ? 4 : 5);
        return;
      case 4:case 5:
        boolean flag1 = animPosition == 4;
        if ((runChoiceScreen(flag1 == true)) && (canAdvance(flag1 == true)))
          closeMinigame(flag1);
        if (collecting == true)
          collecting = false;
        break;
      case 3: 
        Sprite.setCamera(0, 100, 20);
        Sprite.paint(graphics, 0);
        
        // After the intro loop finishes, five enemies are placed at fixed or slightly randomised
        // spots, and play starts in state 0.
        if (runGameplayLoop()) {
          k = 0;
          placeEnemy(k++, 195, 220, true);
          placeEnemy(k++, 223 + MathUtil.nextInt(10), 200, true);
          placeEnemy(k++, 209 + MathUtil.nextInt(10), 180, true);
          placeEnemy(k++, 223, 160, true);
          placeEnemy(k++, 209 + MathUtil.nextInt(10), 140, true);
          
          animPosition = 0;
          setInputEnabled(true);
          setAcceptInput(true);
          startStage();
          if (!isTimedMode())
          {
            enableTimer();
            return;
          }
        }
        break;
      }
	}

	private static void drawHintBubble(int cpuStatus) {
      String text;
      if (cpuStatus != -1) {
        text = MathUtil.joinText(GameCanvas.getText(213), "RRR", GameCanvas.getText(205 + cpuStatus));
      } else return;

      bubbleTicks += GameCanvas.tickStep;
      Sprite sprite = getFirstSprite();
      SpriteSheet sheet = sprite.sheet;
      int frame = sheet.frameIndexOf(sprite.sequence, sprite.frame);
      // The bubble sits up-left of the first sprite: 100 px left of its horizontal centre, and 80
      // px plus 80% of the frame height above it.
      int x = sprite.posX - 100 - sheet.frameWidth(frame) / 2;
      int y = sprite.posY - 80 - sheet.frameHeight(frame) * 80 / 100;
      drawPanel(x, y, 100, 80);
      text += " " + currentChar;
      floatText = drawWrappedText(text, floatText, bubbleTicks, -1, x, y, 100, 80, 20);
	}

	private static int nextEmptyCell() {
      int first = cursor;
      // With one or no unsolved cells left, the cursor stays where it is. Otherwise it moves to
      // the next unsolved position after the cursor. If none exists, it also stays put.
      if (countUnsolved() > 1) {
        for (int i = first; i < answer.length(); i++) {
          if ((!isCellSolved(i)) && (i != cursor))
            return i;
        }
        return first;
      }
      return first;
	}

	private static void markCorrectLetters() {
      for (int i = 0; i < guessedWord.length(); i++) {
        if (guessedWord.charAt(i) == answer.charAt(i))
          markSolved(i);
      }
	}

	private static void markSolved(int index) {
      // Bit 7 stands for position 0, so only positions 0..7 fit in the byte. The shift precedence
      // is 1 << (7 - index).
      animFrame |= 1 << 7 - index;
	}

	private static boolean isCellSolved(int index) {
      if ((animFrame & 1 << 7 - index) != 0)
        return true;
      return false;
	}

	private static void applyHints() {
      // The number of letters revealed depends on the stage: 2 in the first hint stage and 1 in
      // the second, each revealed one at a time.
      for (int i = 0; i < layerCounts[animOffset]; i++) {
        revealLetters(1);
      }
      markCorrectLetters();
	}

	// Reveals up to count unsolved letters of the answer in the guessed word
	private static void revealLetters(int count) {
      // Nothing is revealed if that would leave no unsolved letters, so the player always has to
      // place at least one.
      if (countUnsolved() > count) {
        int revealed = 0;
        String text = "";
        // With an empty guess, the answer's first count letters are used directly and the cursor
        // moves past them. The answer must be longer than count for charAt(count) to be valid.
        if (guessedWord.length() == 0) {
          guessedWord = answer.substring(0, count);
          cursor = count;
          currentChar = answer.charAt(count);
          return;
        }
        // The guess is rebuilt position by position. Solved positions keep the guessed letter,
        // newly revealed positions take the answer letter, and every other position becomes a
        // space.
        for (int i = 0; i < answer.length(); i++) {
          if (!isCellSolved(i)) {
            if (revealed < count) {
              text = text + answer.charAt(i);
              currentChar = text.charAt(i);
              hintIndex = i;
              revealed++;
            } else {
              text = text + " ";
            }
          } else if (i < guessedWord.length()) {
            text = text + guessedWord.charAt(i);
            currentChar = text.charAt(i);
            hintIndex = i;
          } else {
            text = text + " ";
          }
        }
        guessedWord = text;
      }
	}

	private static int countUnsolved() {
      int i = 0;
      // With no solved bits, every position is unsolved, so the loop is skipped.
      if (animFrame != 0) {
        for (int j = 0; j < answer.length(); j++) {
          if (!isCellSolved(j))
            i++;
        }
        return i;
      }
      return answer.length();
	}
	private static int firstUnsolved() {
      int i = 0;
      // Returns 0 when every position is solved.
      for (int j = 0; j < answer.length(); j++) {
        if (!isCellSolved(j)) {
          i = j;
          break;
        }
      }
      return i;
	}
	private static void advanceStage() {
      // Each entry in cardStates allows one hint stage. animOffset also indexes layerCounts, so
      // the two arrays must be the same length.
      if (animOffset >= cardStates.length)
        return;
      applyHints();
      cursor = firstUnsolved();
      animOffset += 1;
      markCorrectLetters();
      rebuildCells();
	}
	private static void rebuildCells() {
      int j = 0;
      // Cells are rebuilt from scratch so that only solved letters stay placed, packed at the
      // front.
      for (int i = 0; i < cachedShorts.length; i++) {
        cachedShorts[i] = -1;
        cellY[i] = -1;
      }
      for (int i = 0; i < guessedWord.length(); i++) {
        if (isCellSolved(i)) {
          // Each solved letter is placed at the first keyboard cell holding that character, and
          // the cell's bit is recorded in that column's mask so it is drawn as filled.
          int[] k = findLetterCell(guessedWord.charAt(i));
          cachedShorts[j] = ((short)(10 + k[1] * 26));
          cellY[j] = ((short)(19 + k[0] * 26));
          columnMasks[k[1]] |= 1 << k[0];
          if (k[1] < 8) {
            cachedShorts[j] = ((short)(10 + k[1] * 26));
            cellY[j] = ((short)(19 + k[0] * 26));
            cellTimer[j] = ((short)(cellY[j] + 26));
            cellAge[j] = 0;
            j++;
            playTone(1, 12, 1);
          }
        }
      }
      recountFilled();
	}
	private static void recountFilled() {
      filledCount = 0;
      // This counts slots whose x position is set. Because the arrays are packed, the count is
      // also the index of the next free slot.
      for (int i = 0; i < cellTimer.length; i++) {
        if (cachedShorts[i] != -1)
          filledCount += 1;
      }
	}

	// Returns the {row, column} of the letter on the keyboard grid, or null
	private static int[] findLetterCell(char letter) {
      int[] cell = new int[2];
      // The grid is 8 rows by 6 columns, scanned row-major, so duplicate letters resolve to the
      // first match.
      for (int row = 0; row < 8; row++) {
        for (int col = 0; col < 6; col++) {
          char c;
          if ((c = "CBGFJUQTELMIIAHOYZFVSNDBXYRUELENKABTRSMLNPPCWSRO".charAt(row * 6 + col)) == letter) {
            cell[0] = row;
            cell[1] = col;
            return cell;
          }
        }
      }
      return null;
	}

	private static void drawLetters() {
      for (int i = 0; i < 12; i++) {
        // The first empty slot ends drawing, because filled slots are packed at the front.
        if (cachedShorts[i] == -1)
          return;
        int x = cachedShorts[i];
        // The letter is drawn raised by its remaining drop height, so it falls into place.
        int y = cellY[i] - cellTimer[i];
        backSprite.drawFrame(GameCanvas.graphics, 59, x, y, 0);
      }
	}

	private static void drawFilledLetters() {
      for (int i = 0; i < 12; i++) {
        if (cachedShorts[i] == -1)
          return;
        int x = cachedShorts[i];
        int y = cellY[i] - cellTimer[i];
        int col = (cachedShorts[i] - 10) / 26;
        int row = (cellY[i] - 19) / 26;
        // Only cells recorded in columnMasks, meaning letters placed by hint reveals, get the
        // filled overlay.
        if ((columnMasks[col] & 1 << row) != 0)
          backSprite.drawFrame(GameCanvas.graphics, 66, x, y, 0);
      }
	}

	private static void paintGame() {
      drawTimer(-2, (shakeScreen == true ? -1 : 12), (shakeScreen == true ? 10 : 9));
      if (animPosition == -1)
        return;
      
      int tempX = 0;
      int tempY = 0;
      // This shakes by -2..2 pixels while a landing highlight plays, except on screen 29.
      if ((coopMode) && (GameCanvas.screenId != 29)) {
        tempX = MathUtil.nextInt(5) - 2;
        tempY = MathUtil.nextInt(5) - 2;
      }
      
      graphics.translate(tempX, tempY);
      
      try
      {
        if (animPosition == 0) {
          Sprite.setCamera(0, 95, 370);
        }
        Sprite.paint(graphics, 0);
      } catch (Exception e) {
        e.getMessage();
      }
      // The drawing below is offset by the camera's distance from its resting point (95, 370), so
      // the board scrolls with the camera.
      int camX = Sprite.getCameraX(0) - 95;
      int camY = Sprite.getCameraY(0) - 370;
      
      graphics.translate(-camX, -camY);
      drawBoard();
      
      drawLetters();
      drawFilledLetters();
      
      drawHints();
      if (coopMode)
        wordHighlight.draw();
      if ((animPosition != 4) && (animPosition != 5))
        drawHud();
      drawSprites(false);
      
      // The translations are undone in reverse order so the HUD below is drawn in screen
      // coordinates.
      graphics.translate(camX, camY);
      graphics.translate(-tempX, -tempY);
      
      if (animPosition == 0) {
        if (((shakeScreen == true) && (answerBox.sequence == 2)) || ((shakeScreen == false) && (answerBox.sequence == 4) && (!answerBox.isDone())) || ((shakeScreen == true) && (answerBox.sequence == 3)))
          drawMeterFlash();
        // Once the opening sequence 2 finishes, it is switched to looping sequence 3.
        if ((answerBox.sequence == 2) && (answerBox.isDone()))
          answerBox.setSequence(3, -1);
        if (hintTimer > 0) {
          drawHintBubble(hintIndex);
          hintTimer -= GameCanvas.tickStep;
        }
        drawMultiplier(201, 252);
      }
	}
	private static void startStage() {
      answer = codeWords[wordIndex];
      new StringBuffer().append("Answer:").append(wordIndex).append(answer);
      isCPUWinner = 0;
      easter = 0;
      guessedWord = "";
      cursor = 0;
      shakeScreen = true;
      stageValue = 0;
      hintTimer = 0;
      aiDecr = 0;
      // Each word gets 120 s. When the clock reaches zero, the game forces state 2.
      startTimer(120000, false);
      
      for (int i = 0; i < cachedShorts.length; i++) {
        cachedShorts[i] = -1;
        cellY[i] = -1;
        cellTimer[i] = -1;
        cellAge[i] = -1;
      }
      floatText = null;
      filledCount = 0;
      animFrame = 0;
      // The masks are recreated per word, one byte per keyboard column with one bit per row.
      columnMasks = new byte[6];
      isCPUWinner = 0;
      easter = 0;
      stageValue = 0;
      animPosition = 0;
      coopMode = false;
      hintTimer = 0;
      animOffset = 0;
      hintIndex = -1;
      animFrame = 0;
      bubbleTicks = 0;
	}

	private static void onEvent(int paramInt)
	{
      switch (paramInt) {
      case 1: 
        if (!isReady()) {
          loadGame();
        }
        break;
      case 2: 
        animPosition = 3;
        resetSceneState();
        setInputEnabled(false);
        setAcceptInput(false);
        GameCanvas.flushKeys();
        playTone(0, 4, 0);
        break;
      case 3: 
        updateGame3();
        break;
      case 4: 
        break;
      case 5: 
        // Only the play and pass-through states are drawn here. Intro and result states are drawn
        // by their own loops.
        switch (animPosition) {
        case 2: 
        case -1: 
        case 0: 
        case 1: 
          paintGame();
        }
        break;

      case 6: 
        releaseResources();
        break;
      case 0: 
      case 7: 
        // State -1 freezes updateGame3 and paintGame while the options screen is shown.
        animPosition = -1;
        String[] arrayOfString2 = { "/4", "/22", "/7" };
        byte[] arrayOfByte2 = { 8, 0, 0 };
        int[] arrayOfInt2 = { 7, 9, 2 };
        
        setMessage(GameCanvas.getText(143));
        
        showOptions(arrayOfByte2, arrayOfString2, arrayOfInt2, 2);
        
        startTimer(0, false);
        if (backgroundImage != null)
          backgroundImage = null;
        shakeScreen = false;
        break;
      }
	}

	private static void releaseResources() {
      releaseSceneResources();
      Sprite.clearCamera(0);
      codeWords = null;
      clues = null;
      // Sprites are dropped before their sheets are released, and a null check guards each sheet
      // so releasing twice does nothing.
      board = (backspaceButton = handSprite = carSprite2 = null);
      if (backLayer != null)
        backLayer.release();
      backLayer = null;
      if (backSprite != null)
        backSprite.release();
      backSprite = null;
      if (answerSheet != null)
        answerSheet.release();
      answerSheet = null;
      answerBox = null;
      cachedShorts = (cellY = null);
      uiSheet = null;
      leftButton = (menuItemB = centerButton = finishSprite = null);
      releaseSceneResources();
      animFrame = 0;
      columnMasks = null;
      cardStates = null;
      answer = (guessedWord = null);
      cursor = 0;
      shakeScreen = false;
      floatText = null;
      GameCanvas.freeMemory();
	}

	private static void loadGame() {
      setInputEnabled(false);
      setAcceptInput(false);
      resetSceneState();
      prepareScene();
      // These are the hint stage times in milliseconds of elapsed play.
      cardStates = new int[2];
      cardStates[0] = 60000;
      cardStates[1] = 90000;
      backLayer = (SpriteSheet) loadResource("/22", 9);
      byte[] layerData1 = (byte[]) loadResource("/4", 4);
      byte[] layerData2 = (byte[]) loadResource("/4", 5);
      byte[] layerData3 = (byte[]) loadResource("/4", 6);
      Sprite.setViewport(240, 320, 24, 24);
      Sprite.loadLayer(0, layerData1, layerData2, layerData3, backLayer, true, 16, 0, 0);
      codeWords = (String[]) loadResource("/4", 1);
      new StringBuffer().append("Total CodeWords:").append(codeWords.length);
      clues = (String[]) loadResource("/4", 2);
      new StringBuffer().append("Total Clues:").append(clues.length);
      backSprite = (SpriteSheet) loadResource("/4", 3);
      answerSheet = (SpriteSheet) loadResource("/7", 2);
      uiSheet = MathUtil.loadSheet("/5", 8, false);
      board = new Sprite();
      backspaceButton = new Sprite();
      handSprite = new Sprite();
      carSprite2 = new Sprite();
      keyButtonE = new Sprite();
      cpuSprite = new Sprite();
      answerBox = new Sprite();
      wordHighlight = new Sprite();
      leftButton = new Sprite();
      menuItemB = new Sprite();
      centerButton = new Sprite();
      finishSprite = new Sprite();
      board.setSheet(backSprite);
      backspaceButton.setSheet(backSprite);
      handSprite.setSheet(backSprite);
      carSprite2.setSheet(backSprite);
      keyButtonE.setSheet(backSprite);
      cpuSprite.setSheet(backSprite);
      answerBox.setSheet(answerSheet);
      wordHighlight.setSheet(backSprite);
      leftButton.setSheet(uiSheet);
      menuItemB.setSheet(uiSheet);
      centerButton.setSheet(getButtonSheet());
      finishSprite.setSheet(uiSheet);
      board.setSequence(4, -1);
      backspaceButton.setSequence(2, -1);
      handSprite.setSequence(1, -1);
      carSprite2.setSequence(3, -1);
      keyButtonE.setSequence(5, -1);
      cpuSprite.setSequence(6, -1);
      answerBox.setSequence(2, 1);
      wordHighlight.setSequence(7, 1);
      leftButton.setSequence(0, 1);
      menuItemB.setSequence(2, 1);
      centerButton.setSequence(6, 1);
      finishSprite.setSequence(16, 1);
      finishSprite.posX = 180;
      finishSprite.posY = 199;
      cpuSprite.posY = 254;
      initHud();
      if (gameMode != 1) {
        applyDefaults();
        startLevel = 5;
      }
      // There are 12 letter slots, which limits how many letters can be placed per word.
      cachedShorts = new short[12];
      cellY = new short[12];
      cellTimer = new short[12];
      cellAge = new short[12];
	}

	private static void drawMenu() {
      setTimerFrame(0);
      Actor.reset();
      drawTimerBar();
      int x1 = Actor.getX((byte)0) + 20;
      int y1 = Actor.getY((byte)0) - 80;
      int y2 = Actor.getY((byte)0) + 20;
      int[] choices = { y1, y2 };
      for (int i = 0; i < animTable.length; i++) {
        animTable[i][0] = x1;
        animTable[i][1] = choices[i];
        animTable[i][2] = 20;
        animTable[i][3] = 25;
      }
      
      if ((!helpShownA) && (!GameCanvas.isKeyDown(1))) {
        if ((Actor.getState(0) >= 2) && (Actor.getState(0) <= 4))
          backLayer.drawFrame(GameCanvas.graphics, 49, x1, y1, 0);
        else
          backLayer.drawFrame(GameCanvas.graphics, 47, x1, y1, 0);
      }
      else {
        backLayer.drawFrame(GameCanvas.graphics, 49, x1, y1, 0);
      }
      if ((!helpShownB) && (!GameCanvas.isKeyDown(2))) {
        backLayer.drawFrame(GameCanvas.graphics, 48, x1, y2, 0);
      }
      else
        backLayer.drawFrame(GameCanvas.graphics, 50, x1, y2, 0);
	}

	private static void drawTimerBar() {
      int index = Actor.maxValues.length - 1;
      int score = Actor.maxValues[index] & 0xFFFF;
      if (score == 0)
        score = 1;
      bgLayer.drawFrame(GameCanvas.graphics, 22, 120, 80, 0);
      // Progress is a percentage of the last entry in maxValues. A zero maximum is treated as 1 to
      // avoid dividing by zero. The marker spans 204 px starting at x = 17.
      int width = Actor.getScore((byte)0) * 100 / score;
      SpriteSheet hud = getHudSprite();
      hud.drawFrame(GameCanvas.graphics, 11, 204 * width / 100 + 17, 80, 0);
	}
	private static void setMode3(int paramInt) {
      int lastEnt;
      // Assigning filledCount also selects the branch. Value 7 falls through into 10, so both
      // start the 1000 ms countdown.
      switch (filledCount = paramInt) {
      case 7: 
        lastEnt = 0;
        Actor.buttons[lastEnt].setSequence(14, -1);
        Actor.playAnim(1, 46);
      case 10: 
        baseX2 = 1000;
        clearTimeline();
      default: 
        return;
      }
	}

	private static void tickMode() {
      switch (filledCount) {
      case 11: 
        updateStage();
        Actor.updateActor();
        Actor.tickActor();
        stepCursor();
        if (animPosition != 0) {
          // This counts down by one per tick unless a hint was used, and never goes below 0.
          if (!hintUsed)
            animPosition -= 1;
          if (animPosition < 0)
            animPosition = 0;
        }
        if (clockMillis() <= 0L)
        {
          setMode3(10);
          playTone(0, 6, 1);
        }
        break;
      case 7: 
      case 10: 
        if (filledCount == 7)
          Actor.updateActor();
        baseX2 -= GameCanvas.tickStep;
        // When the countdown ends, the minigame closes only once canAdvance allows it. Value 7 is
        // treated as the winning outcome.
        if (baseX2 < 0) {
          boolean flag = filledCount == 7;
          if (canAdvance(flag)) {
            closeMinigame(flag);
            return;
          }
        }

        break;
      }
	}
}
