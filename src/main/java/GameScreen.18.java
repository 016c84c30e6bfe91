import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    static Sprite leftSticks;
    static Sprite auxSprite;
    static byte[] frameBytes;
    static boolean isPlayerTurn;
    static boolean messagePending;
    static int[] valueTable;
    static String guessedWord;
    static int state;
    static int phase;
    static int cursor;
    static int animFrame3;
    static int animState;
    static int cooldownFire;
    static int cooldownThrust;  // chance in percent that the opponent picks the right answer
    static int aiDecr;          // how much that chance drops after each ball
    static int animOffset;
    static int scrollCounter;
    static int cameraY;
    static int playerIndex;
    static int angleIndex;
    static int spawnCount;
    static int minigameState;
    static int pendingState;
    static int viewBottom;
    static int baseStep;
    static SpriteSheet backLayer;
    static SpriteSheet backSprite;
    static SpriteSheet answerSheet;
    static SpriteSheet hudLayer;
    static byte[][] board2;
    public static boolean keyPressed = false;
    static int difficulty = 0;
    static boolean hasSecondPlayer;
    long timestamp;
    static Image backgroundImage;
    private static int cursorBlink;
    private static int blinkDelay;
    private static int menuIndexPrev;
    private static int[] areaRect;
    private static byte screenMode;
    private static int scoreValue;
    private static final int[] deathFrames2 = {11, 11, 11, 11};
    private static final int[] baseValues = {1, 1, 1, 1};
    private static final int[] fadeZeros = {0, 0, 0, 0};
    private static final int[] animFrames = {3, 3, 3, 3};
    private static final int[] fadeGaps = {4, 4, 4, 4};
    private static final int[] cellDelays = {10, 10, 10, 10};
    private static final int[] bonusFrames = {1, 1, 1, 1};
    private static final int[] fadeSteps = {3, 3, 3, 3};
    static SpriteSheet defaultSheet;
    private static SpriteSheet borderSprite;
    public static final int[][] hintPositions;
    public static final int[][] actionKeys;
    public static final int[] finalCue;
    private static int lapCounter;
    private static SpriteSheet iconSheet;
    private static SpriteSheet fontSheet;
    static short[] barWidths;
    private static int fadeTimer;
    private static int volume;
    private static int finishFlag;
    private static int savedTone;
    private static boolean audioEnabled;
    private static boolean vibrationEnabled;
    private static boolean resourcesLoaded;
    private static int unusedC;
    private static byte[] saveBuffer;
    private static Image frameImage;
    private static Graphics frameGraphics;
    private static final String labels[];
    private static SpriteSheet textSheet;
    static long savedTime;
    static boolean hasSave;
    static byte difficulty2;
    static byte penaltyCount2;
    static byte multiplier;
    static byte bonusTag;
    static byte[] savedChoices;
    static byte difficulty3;
    static byte extraTime;
    static byte difficulty4;
    static byte[] savedOrders;
    static byte endingCode;
    static int bestScore;
    static int[] scoreTable;
    static int bestTime;
    static short[][] layoutGrid;
    static byte[] flagBytes;
    static byte ammo;
    static boolean finished;
    static byte levelIndex;
    static byte difficultyLevel2;
    static byte puzzleNumber;
    private static int timelineValue;

    /**
     * Runs one frame of the ball minigame. minigameState picks the step, and a step asks for the
     * next one through pendingState. viewBottom counts the milliseconds spent in the current step.
     */
    private static void updateState6() {
   int command = GameCanvas.readAction();
   switch (minigameState) {
      
            case 1:
               drawTimer(-2, -1, -1);

               // Slides animOffset from 120 to 360 over the first 2000 ms of this step.
               animOffset = MathUtil.interpolate(viewBottom, 1*2000, 120, 360, 3);

              
               // Once the slide is done, a 10000 ms timer starts for the next step.
               if (viewBottom > 1*2000) {
                  startTimer(10*1000, true);
                  changeStage(3);
                  handleKey(2);
               }
               break;
            case 2: {
               drawTimer(-2, -1, 11);
               
               boolean answered = false;
               if (keyPressed) {
                  for (int keyCode = 0; keyCode < MenuNavigator.actionRects.length; ++keyCode) {
                     // Only the second action rect, index 1, counts as an answer, and it is
                     // handled the same way as command 19.
                     if (isAnyKeyPressed(MenuNavigator.actionRects[keyCode]) && keyCode == 1) {
                        answered = true;
                        keyPressed = false;
                        break;
                     }
                  }
               }

               if (answered) command = 19;

               if (clockMillis() <= 0L || command == 19) {
                  startTimer(0, false);
                  handleKey(3);
               }
               break;
            }
                  
      case 3: {
         // This slides back from 360 to 120 over 2000 ms, the reverse of step 1.
         animOffset = MathUtil.interpolate(viewBottom, 1*2000, 360, 120, 3);
        
         if (viewBottom > 1*2000) {
           
            animState = 0;
            animFrame3 = 0;
            // The player gets 20000 ms to place the 12 answers. baseStep is the random delay, 0 to
            // 1000 ms, before the opponent's first answer.
            startTimer(10*2000, true);
            
            baseStep = MathUtil.random(0, 1*1000);
            handleKey(4);
         }
         break;
      }
      case 4: {
      	
        if (keyPressed) {
            keyPressed = false;
       		// keyPressed is cleared before testing, so one touch is handled only once. A later
       		// match on finalCue overrides a hint touch and turns it into an undo.
       		for (int i = 0; i < hintPositions.length; i++) {
                if (isAnyKeyPressed(hintPositions[i]))
                {
                	cursor = i;
                	command = 5;
                	break;
                }
            }
           
        	 if (isAnyKeyPressed(finalCue)) command = 6;
        }

               
         // Once all 12 player slots are filled, drawTimer gets 11 instead of -1 as its last
         // argument.
         if (animFrame3 == 12) drawTimer(-2, 12, 11);
         else drawTimer(-2, 12, -1);
         
      switch (command) {
            case 3:
            case 10:
               // Cursor wraps within 0..2: stepping left from 0 gives 2, and stepping right from 2
               // gives 0.
               cursor = (cursor - 1);
               if (cursor < 0) cursor += 3;
               break;

            case 4:
            case 12:
               cursor = (cursor + 1);
               if (cursor > 2) cursor -= 3;
               break;

            case 5:
            case 11:
               if (animFrame3 < 12) {
                  // board2 holds 12 slots per row. Row 0 is the opponent's answers, row 1 the
                  // right answers and row 2 the player's answers. An empty slot holds -1.
                  board2[2][animFrame3++] = (byte) cursor;
                  playTone(1, 16, 1);
                  
                  // The step ends only when both the player and the opponent have all 12 answers.
                  if (animFrame3 >= 12 && animState >= 12) {
                     startTimer(0, false);
                     handleKey(5);
                  }
               }
               break;

            case 6:
               // Undo clears the last filled player slot and does nothing when the row is empty.
               if (animFrame3 > 0) {
                  board2[2][--animFrame3] = -1;
                  playTone(1, 16, 1);
               }
               break;
            default:
               break;
         }

         cooldownFire += GameCanvas.frameTime;
         
         // After the player fills all 12 slots and confirms, isPlayerTurn stays set, so the
         // opponent answers once every frame until its row is full too.
         if (animFrame3 == 12 && command == 19) isPlayerTurn = true;

         // The opponent answers once cooldownFire passes the random delay in baseStep. Taking off
         // 1000 rather than zeroing keeps the surplus. For example, 1030 ms of waiting leaves 30
         // for the next ball.
         if ((cooldownFire > baseStep && animState < 12) || isPlayerTurn) {
            cooldownFire -= 1000;

            // the opponent picks the right answer with a chance of cooldownThrust percent
            int rand = (MathUtil.random(0, 2147483647) & 2147483647) % 100;
            byte result;
            if (rand < cooldownThrust) {
               result = board2[1][animState];
            } else {
               // A wrong answer is drawn from the other two of the three values. The loop relies
               // on row 1 holding a value in 0..2.
               do {
                  result = (byte) ((MathUtil.random(0, 2147483647) & 2147483647) % 3);
               } while (result == board2[1][animState]);
            }

            board2[0][animState++] = result;
            // This makes each later ball less likely to be right. With a chance of 80 and aiDecr
            // 5, the 12th ball is picked at 25.
            cooldownThrust -= aiDecr;
            baseStep = MathUtil.random(0, 1*1000);
            
            if (animFrame3 >= 12 && animState >= 12) {
               startTimer(0, false);
               handleKey(5);
            }
         }

         
         if (clockMillis() <= 0L) {
        	
        	 // minigameState is 4 inside this branch, so only the else part can run here. When
        	 // time runs out it freezes the offset and moves on to scoring.
        	 if (minigameState == 2) {
               startTimer(0, false);
               handleKey(3);
            }
        	 
        	 else if (minigameState == 4) {
                cameraY = playerIndex = animOffset;
                startTimer(0, false);
                handleKey(5);}
        }
         
         break;
      }
      case 5:
         drawTimer(-2, -1, -1);

         // One ball is revealed each second. The comparison for ball n happens when scrollCounter
         // reaches n + 2, so index scrollCounter - 2 is the ball just passed.
         if (viewBottom > scrollCounter*1000 ) {
            scrollCounter++;
            
            if (scrollCounter >= 2) {
               final int targetBoard3 = board2[1][scrollCounter - 2];
               if (board2[0][scrollCounter - 2] != targetBoard3) {
                  // spawnCount counts the opponent's mistakes, and angleIndex counts the player's.
                  ++spawnCount;
               }
               if (board2[2][scrollCounter - 2] != targetBoard3) {
                  ++angleIndex;
               }
            }

            // The first ball where the mistake counts differ decides the game. More opponent
            // mistakes lead to step 7 and more player mistakes to step 8.
            if (spawnCount != angleIndex) {
               if (spawnCount > angleIndex) 
            	   handleKey(7);
               else 
            	   handleKey(8);
            } else {
               // After all 12 balls with equal counts, a clean round for both goes to step 7 and
               // any tie with mistakes goes to step 8.
               if (scrollCounter > 12) {
                  if (angleIndex == 0) 
                	  handleKey(7);
                  else 
                	  handleKey(8);
               } else {           			   
            	      playerIndex = cameraY;
                      // The next camera target moves down by state - 1 pixels per ball, starting
                      // at 128.
                      cameraY = 120 + scrollCounter*(state - 1) + 8;
                      playTone(1, 19, 1);
                  }
               
            }
         }

         if (cameraY != animOffset) {
        	// The camera eases between the previous and the next target within the first 500 ms of
        	// each one-second reveal.
        	animOffset = MathUtil.interpolate(viewBottom - (scrollCounter - 1)*1000, 500, playerIndex, cameraY, 3);
         }
         break;
      case 7:
      case 8: {
    	 
    	  // Step 7 is the outcome that adds bonus time, and step 8 is the other.
    	  boolean disablePenaltyTime = minigameState == 7;
    	  
         if (viewBottom > 1000) {

                if (canAdvance(disablePenaltyTime)) {
              	 
           	   if (disablePenaltyTime && hasBallsLeft()) {
                          // Each unplayed ball adds seconds by level. For example, 4 balls left at
                          // levelIndex 1 adds 4 × 2 = 8. extraTime is a byte, so the total wraps
                          // above 127.
                          int ballsLeft = 12 - scrollCounter;                       
                          int[] ballSeconds = {1, 2, 5};                         
                          int extraSeconds = ballsLeft * ballSeconds[levelIndex];
                          new StringBuffer().append("balls left: ").append(ballsLeft);
                          new StringBuffer().append("time per ball: ").append(ballSeconds[levelIndex]);
                          new StringBuffer().append("extra time added: ").append(extraSeconds);
                       
                       extraTime += extraSeconds;
                      }
               	 
            	clearBoard();
      	        handleKey(0);
                closeMinigame(disablePenaltyTime);
            }            
         }
         break;
      }
	default:
		break;
   }

   // A requested step takes effect at the end of the frame with its clock reset to 0. The return
   // skips adding frameTime, so the new step starts from exactly 0.
   if (pendingState != -1) {
      minigameState = pendingState;
      viewBottom = 0;
      pendingState = -1;
      switch (minigameState) {
               
         case 1:
         case 3: 
        	 playTone(1, 19, 1);
        	 break;
         default:
        	 break;
      }

      
      return;
   }

   viewBottom = (viewBottom + GameCanvas.frameTime);
}

    private static void drawState() 
     {
    	if (isActive()) {
             // The static backdrop is drawn once into an offscreen image and reused every frame.
             // Setting frameImage to null forces a redraw.
             if (frameImage == null) {
                 frameImage = Image.createImage(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
                 frameGraphics = frameImage.getGraphics();
                 backSprite.drawFrame(frameGraphics, 0, 120, 127, 0);
                 backSprite.drawFrame(frameGraphics, 1, 120, 127, 0);
                 answerSheet.drawFrame(frameGraphics, 0, GameCanvas.getScreenWidth() >> 1, 127, 0);
                 backLayer.drawFrame(frameGraphics, 5, (GameCanvas.getScreenWidth() - backLayer.getFrameWidth(5)) >> 1, 158, 0);
             }

             GameCanvas.graphics.drawImage(frameImage, 0, 0, 0);

             drawIndicator(0);
             drawIndicator(1);
             drawIndicator(2);
             
                 if (minigameState == 4) drawCursors();
                 
                 drawProgress();

    		    if (minigameState == 2)
    		    	drawText(0, labels[minigameState], 120, 284, 17);
    		    	    		    
                  leftSticks.update(GameCanvas.frameTime);
             }
       
         drawMessages();                     
            
        }
     

   private static void dispatchState(int targetFlow) {
      
       // Handles one flow command: 0 sets up the loading message, 1 loads assets, 2 starts the
       // level, 4 updates, 5 draws, 6 frees everything and 7 leaves the minigame.
       switch (targetFlow) {
           case 0:
	 	 {
	 		 final byte likeliness[] = {8,8};
			   final String image[] = {"/3","/12",};
			   final int animation[] = {4,3};
	
	       setMessage(GameCanvas.getText(142));
	       showOptions(likeliness, image, animation, 2);
				startTimer(0*2000, false);
				isPlayerTurn = false;
	           break;
	 		 }

   	case 1:
       	// Assets are loaded only when isReady() reports them absent, so the command can repeat.
       	if (!isReady()) loadAssets2();
    	   break;
       case 2:
          loadLevel5();
          startTimer(0, false);
          handleKey(1);
          playTone(0, 4, 0);
           break;

       case 4:
       updateState6();
           break;   

       case 5:
       drawState();
           break;   
       
       case 6:
       resetGame4();
           break;   

       case 7:
           clearBoard();
  	       handleKey(0);
           changeStage(2);
           
           frameImage = null;
       break;
       default:
       break;
   }
}
   
   /**
    * Releases every sheet and zeroes the minigame state. pendingState ends as 0 here, not -1, so
    * state 0 would be requested on the next update until loadAssets2 runs.
    */
   private static void resetGame4() 
     {
         leftSticks = null;
         
         if (backLayer != null) backLayer.release();
         backLayer = null;

         if (backSprite != null) backSprite.release();
         backSprite = null;

         if (answerSheet != null) answerSheet.release();
         
         frameGraphics = null;
         frameImage = null;
         
         answerSheet = null;
         frameBytes = null;

         state = 0;
         phase = 0;
         
         cursor = 0;

         animFrame3 = 0;
         animState = 0;

         cooldownFire = 0;
         cooldownThrust = 0;
         aiDecr = 0;
         animOffset = 0;
         scrollCounter = 0;
         cameraY = 0;
         playerIndex = 0;
         isPlayerTurn = false;
         minigameState = 0;
       
         pendingState = 0;
         viewBottom = 0;
         baseStep = 0;
     }  
	 
private static void loadAssets2()
     {   

		leftSticks = new Sprite();
		
         backLayer = (SpriteSheet) loadResource("/3", 1);

         backSprite = (SpriteSheet) loadResource("/12", 1);

         answerSheet = (SpriteSheet) loadResource("/12", 2);
         
         frameBytes = (byte[]) loadResource("/3", 3);

         leftSticks.setSheet(backSprite);
         leftSticks.setAnimation(0, -1);
         
         // pendingState -1 means no step change is requested.
         resetScore();
         minigameState = 0;
         pendingState = -1;
         viewBottom = 0;
       
         cursor = 0;

         animState = 0;
         cooldownFire = 0;
         
         isPlayerTurn = false;
         
         baseStep = 0;
         
         // labels are filled from consecutive text ids starting at 196.
         for (int i = 0; i < labels.length; i++) labels[i] = GameCanvas.getText(196 + i);
     }
    
    private static void resetSave() throws Exception 
    {	
    	difficulty  = 0;
      
        setAudio(false);
        Sprite.setSoundVolume(100);
        
      initInput();
        
    	initCounters();
      
      initLayout();
              
    	writeSave();

    }
    
    /**
     * Writes the save record. The field order is the file format and must match readSave exactly.
     * Byte 87 is the marker checked first, and the record fits in 300 bytes.
     */
    private static void writeSave() throws Exception
      {    	   	
    	    byte magic1 = 87;
        	saveBuffer = new byte[300];
        	unusedC = 0;

          writeByte(magic1);

          writeByte(((byte)difficulty));
        
           writeBool(isAudioEnabled());
           writeByte(((byte)Sprite.volumeLevel));

           writeLong(savedTime);
           
           writeBool(hasSave);
           
          writeByte(((byte)difficulty2));
          writeByte(((byte)penaltyCount2));    	 
    	  writeByte(((byte)multiplier));
    	  writeByte(((byte)bonusTag));
         
    	  writeByte(((byte)difficultyLevel2));
          writeByte(((byte)puzzleNumber));
          writeBytes(savedChoices);
          
          writeByte(((byte)difficulty3));
          writeByte(((byte)extraTime));
          
          writeByte(((byte)difficulty4));
          writeBytes(savedOrders);

          writeByte(((byte)endingCode));
          
          writeInt(bestScore);
          writeInt(bestTime);
          
          writeIntArray(scoreTable);
          
          writeShortGrid(layoutGrid);

          writeBytes(flagBytes);
          
          writeByte(((byte)ammo));
         writeBool(finished);
          
           // Only the bytes actually written are stored, not the whole 300-byte buffer.
           byte[] data = new byte[unusedC];
           GameCanvas.arrayCopy(saveBuffer, 0, data, 0, unusedC);


           GameCanvas.writeRecord("FortBoyard0", data);
       }

    /**
     * Loads the save. A missing record, a wrong marker, a read past the end or leftover bytes all
     * make it write the defaults. Each array is filled in place, so its length must equal the
     * saved one.
     */
    private static void readSave() throws Exception
      {
          saveBuffer = null;
          saveBuffer = GameCanvas.readRecord( "FortBoyard0" );
          
          if (saveBuffer == null )
          {
              // nothing stored yet: write the defaults
              resetSave();
          }
          else
          {
        	  
              boolean corrupted = false;
        	  unusedC = 0;
        	  try 
        	  {

              // A wrong marker does not stop the reads. The record is rejected only in finally.
              if( readByte() != 87 )
              {
            	  corrupted = true;
              }


              difficulty  = readByte();
              setAudio(readBool());
              Sprite.volumeLevel  = readByte();
            
            savedTime = readLong();
              hasSave = readBool();
              
             difficulty2=readByte();
             penaltyCount2=readByte();
             multiplier=readByte();
             bonusTag=readByte();
             
             
             difficultyLevel2 = readByte();
             puzzleNumber = readByte();
             readBytes(savedChoices);
             
              difficulty3=readByte();
              extraTime = readByte();
              
              difficulty4=readByte();
              readBytes(savedOrders);
              
              endingCode=readByte();

              bestScore = readInt();
              bestTime = readInt();
              
              readIntArray(scoreTable);
              
              readShortGrid(layoutGrid);

              
              readBytes(flagBytes);
              
              ammo=readByte();
             finished = readBool();
             
        	  }
              catch( ArrayIndexOutOfBoundsException eee ) 
              {
                  eee.printStackTrace();
                  corrupted = true;
              }
              finally
              {
               // A length mismatch catches a record from a different layout even when every read
               // stayed in bounds.
               if( corrupted || unusedC != saveBuffer.length )
               {
                   resetSave();
               }
              }

          }
       }
    
    
    
    private static void writeBool(boolean value) {
        saveBuffer[unusedC++] = (byte) (value ? 1 : 0);
    }

    private static void writeByte(byte value) {
        saveBuffer[unusedC++] = value;
    }

    /**
     * Big-endian: the high byte comes first. readShort, readInt and readLong undo this.
     */
    private static void writeShort(short value) {
        saveBuffer[unusedC++] = (byte)((value >> 8) & 0xFF);
        saveBuffer[unusedC++] = (byte)((value >> 0) & 0xFF);
    }

    
    private static void writeInt(int value) {
        saveBuffer[unusedC++] = (byte)((value >> 24) & 0xFF);
        saveBuffer[unusedC++] = (byte)((value >> 16) & 0xFF);
        saveBuffer[unusedC++] = (byte)((value >> 8) & 0xFF);
        saveBuffer[unusedC++] = (byte)((value >> 0) & 0xFF);
    }

    private static void writeLong(long value) {
        saveBuffer[unusedC++] = (byte)((value >> 56) & 0xFF);
        saveBuffer[unusedC++] = (byte)((value >> 48) & 0xFF);
        saveBuffer[unusedC++] = (byte)((value >> 40) & 0xFF);
        saveBuffer[unusedC++] = (byte)((value >> 32) & 0xFF);
        saveBuffer[unusedC++] = (byte)((value >> 24) & 0xFF);
        saveBuffer[unusedC++] = (byte)((value >> 16) & 0xFF);
        saveBuffer[unusedC++] = (byte)((value >> 8) & 0xFF);
        saveBuffer[unusedC++] = (byte)((value >> 0) & 0xFF);
    }
    
    private static void writeBytes(byte[] values) 
    {
        for (int i = 0; i < values.length; i++)
       	{
        	byte value = values[i];
            saveBuffer[unusedC++] = (byte) value;
       	}
    }

    private static void writeShortGrid(short[][] grid) 
    {
        for (int i = 0; i < grid.length; i++)
        	 for (int j = 0; j < grid[i].length; j++)writeShort(((short)grid[i][j]));
       	
    }
      
    private static void writeIntArray(int[] values) 
    {
    	for (int i = 0; i < values.length; i++) writeInt(((int)values[i]));
    }

    // ---- Deserialization methods (read values) ----

    private static boolean readBool() {
        return saveBuffer[unusedC++] != 0;
    }

    private static byte readByte() {
        return saveBuffer[unusedC++];
    }

    private static short readShort() {
        short value = 0;
        // The compound |= narrows back to short, so 0xFF 0xFE reads as -2.
        value |= (saveBuffer[unusedC++] & 0xFF) << 8;
        value |= (saveBuffer[unusedC++] & 0xFF) << 0;
        return value;
    }

    private static int readInt() {
        int value = 0;
        value |= (saveBuffer[unusedC++] & 0xFF) << 24;
        value |= (saveBuffer[unusedC++] & 0xFF) << 16;
        value |= (saveBuffer[unusedC++] & 0xFF) << 8;
        value |= (saveBuffer[unusedC++] & 0xFF) << 0;
        return value;
    }

    private static long readLong() {
        long value = 0L;
        value |= (long)(saveBuffer[unusedC++] & 0xFF) << 56;
        value |= (long)(saveBuffer[unusedC++] & 0xFF) << 48;
        value |= (long)(saveBuffer[unusedC++] & 0xFF) << 40;
        value |= (long)(saveBuffer[unusedC++] & 0xFF) << 32;
        value |= (long)(saveBuffer[unusedC++] & 0xFF) << 24;
        value |= (long)(saveBuffer[unusedC++] & 0xFF) << 16;
        value |= (long)(saveBuffer[unusedC++] & 0xFF) << 8;
        value |= (long)(saveBuffer[unusedC++] & 0xFF) << 0;
        return value;
    }
    
    private static void readBytes(byte[] values)
    {
        for (int i = 0; i < values.length; i++)
       	{
           values[i] = saveBuffer[unusedC++];
       	}
    }

    private static void readIntArray(int[] values)
    {
        for (int i = 0; i < values.length; i++)
       	{
            values[i] = readInt();
       	}
    }
    
    private static void readShortGrid(short[][] grid) 
    {
        for (int i = 0; i < grid.length; i++)
        	 for (int j = 0; j < grid[i].length; j++) grid[i][j] = readShort();
       	
    }
    
    
    private static void playAudio() {
    	try {
    		if (audioEnabled)
    		{
    			Sprite.playEffect(25);
    		}
        	}catch (Exception ex) {
        		ex.printStackTrace();
            }
    }
    
    private static void vibrate(int milisec) 
    {
    	if (vibrationEnabled) 
    	{
    		GameCanvas.vibrateDevice(milisec);
    		new StringBuffer().append("Vibration: msec ").append(milisec);
        }
    	
    }
    
    private static void setVibration(boolean state) 
    {
    	vibrationEnabled = state;
    	new StringBuffer().append("Vibration ").append(vibrationEnabled);
    	
    	if (state)vibrate(200);

    }
    
    private static void setAudio(boolean state) 
    {
    	audioEnabled = state;
    	if (!state) Sprite.stopAll();
    }
    

    private static void setVolume(int state) 
    {
    	if (audioEnabled)volume = state;
    }    
    
    
    /**
     * Up to 20 sounds load from one resource. A failing index is skipped and the others still
     * load.
     */
    private static void loadSounds() 
    {
        if (!resourcesLoaded) 
        {
            resourcesLoaded = true;//only one time load
            
            for (int i = 0; i < 20; i++)
            {
            	try 
            	{
                    Sprite.loadSound("/21", 0 + i);
                }
                catch (Exception ex) 
                {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    
    
    
    /**
     * Plays a sound when audio is on. Channel 1 uses the tuned flag.
     */
    static void playTone(int typeone, int type2, int type3) 
    {
    	
    	  if (audioEnabled) 
    	  {
    		int isTunedPickup;
            
            	isTunedPickup = 0;  
            	if ( typeone == 1 ) isTunedPickup = 1; 
            	
              try 
              {
            	  Sprite.prepareSound(typeone, type2, isTunedPickup);
                  Sprite.playSound(typeone, type2, type3, volume, isTunedPickup);

              }
              catch( Exception exception ) 
              {
                new StringBuffer().append("").append(exception);
              }
          }
    	  
    	  // remember what plays on channel 0 so that it can be replayed
    	  if (typeone == 0) 
    	  {
    		  finishFlag = type2;
              savedTone = type3;
          }
          
    }
    
    /**
     * Always plays on channel 0 and does not record the tone, so replayTone is unaffected.
     */
    private static void playToneOnChannelZero(int typeone, int type2, int type3) 
    {
      if (audioEnabled) 
      {
    	 int isTunedPickup;
    		
      	isTunedPickup = 0;
      	if ( typeone == 1 ) isTunedPickup = 1;
      	
        try 
        {
            Sprite.prepareSound(0, type2, isTunedPickup);
            Sprite.playSound(0, type2, type3, volume, isTunedPickup);
        }
        catch( Exception exception ) 
        {
            new StringBuffer().append("").append(exception);
        }
    }
    
  }
        
  private static void stopAudio() 
  {
      Sprite.stopAll();
  }
  
  
    static void replayTone() {
        // finishFlag -1 means nothing is remembered to replay.
        if (audioEnabled && finishFlag != -1) {        
        	
        playTone(0, finishFlag, savedTone);
        
           }
    }
    
    
    
    private static boolean isAudioReady() 
    {
    	  if (audioEnabled) 
    	  {
    		  try 
    		   	{
    			   return Sprite.isPlaying(0); 
    		   	}
    		  catch (Exception e) 
    		   	{
    			   return false;
    		   	}
    	  }
    	  return false;
     }
    
    private static boolean isAudioEnabled() {
        return audioEnabled;
    }

    
    private static int getSavedLength() {
        return finishFlag;
    }    
    
    /**
     * Shows a popup bar for 3500 ms, but only while audio is on and the remembered channel 0 tone
     * is 0.
     */
    private static void updateBar() {
        if (fadeTimer == 0) {
            if (defaultSheet == null || getSavedLength() != 0 || !GameScreen.isAudioEnabled()) {
            	return;
            } else fadeTimer++;
        } else if (fadeTimer < 3500) {
            int maxBarLen_4 = (defaultSheet.fontHeight + defaultSheet.lineSpacing) * (barWidths != null ? barWidths[0] : 0);
            
            final int rawProgress = fadeTimer;
            
            // grows during the first half, shrinks during the second
            int progress_value2 = rawProgress > 3500>>1 ? 3500 - rawProgress : rawProgress;
            
            int progress_4 = progress_value2 >> 3;// /8			
            int targetBarLen_4 = Math.max(Math.min(progress_4, maxBarLen_4), 0);
            
            // The bar grows upward from y 294. A black frame 2 pixels wider on each side goes
            // under the white fill.
            int minor_y = 294 - targetBarLen_4;
            
            GameCanvas.setColor(0);
            GameCanvas.fillRect(9, minor_y - 3, 222, targetBarLen_4 + 6);
            GameCanvas.setColor(0xffffff);
            GameCanvas.fillRect(11, minor_y - 1, 218, targetBarLen_4 + 2);
            
            final String s = GameCanvas.getText(42);
            
            barWidths = drawWrappedText(s, defaultSheet, 1, barWidths, 0, -1, 120, minor_y + (targetBarLen_4>>1), 216, targetBarLen_4, 3);

            fadeTimer += GameCanvas.frameTime;
        }
    }
    
    
    private static void setStage(int type) {
        lapCounter = type;

        
        // Only types 1 and 3 reset the timeline and play a channel 0 tone, 7 or 6.
        if (lapCounter == 1 || lapCounter == 3) {
            clearTimeline();
            
            cursor = 1000;        
        	
            playTone(0, lapCounter == 1 ? 7 : 6, 1);

        }
        
    }

    private static void resetRound() {
        lapCounter = -1;

        final byte likeliness[] = {8,4,0};
        final String image[] = {"/17","/13","/11"};
        final int animation[] = {7,4,2};

        setMessage(GameCanvas.getText(104+52));
        showOptions(likeliness, image, animation, 2);
        startTimer(0*2000, false);
        
        animFrame3 = 0;
        animState = 0;

        cooldownFire = 0;
        cooldownThrust = 0;
        aiDecr = 0;
        
    }
  
}
