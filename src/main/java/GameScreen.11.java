import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {

    static byte levelIndex;

    static Sprite backspaceButton;
    static byte[] levelData2;
    static Sprite confirmButton;
    static Sprite board;
    static SpriteSheet frameSprite2;
    static SpriteSheet backSprite;
    static SpriteSheet backLayer;
    static SpriteSheet answerSheet;
    static SpriteSheet bannerSprite;
    static SpriteSheet bonusSprite;

    static Image backgroundImage;

    public static int keyStates[];
    private static int pendingSteps;
    private static int sceneEndStep;
    static int enemyCount;
    private static int columnOffset;
    private static int currentAmount;

    private static final int[][] cellOffsets = new int[][]{
        bonusFrames, fadeZeros, fadeSteps, fadeGaps
    };
    
    private static final int[] cellDelays = new int[]{10, 10, 10, 10};
    
    private static final int[] animFrames = new int[]{3, 3, 3, 3};

    private static final int baseY;
    private static final int screenHeight;
    private static final int baseX;
    static int cameraY;

    private static int cursorBlink;        
    private static int timerA;                
    private static int timerB;        
    private static int timerC;
    private static int flashTimer;        
    private static int bonusTimer;    

    static int[] cardStates;
    public static int[][] cardRects;            
    
    static int state;           

    static int phase;
    
    static int cursor;                    
    public static boolean paused;
    static boolean movingBack;                 

    static int frames;
    static int baseStep;    
    static int brakeSpeed;             
    static int animFrame2;
    static int animFrame3;
    static int animState;
    static int animState2;                
    static int aiDecr;
    static int animOffset;
    static int animStep2;        
    static SpriteSheet backLayer2;
                          
    static int animTimer3;                            
    static int streakCount;    
    static int comboCount;
    static int cooldownFire;            
    static int cooldownThrust;    
    
    private static int eventCountdown;                        
    private static int alertTimer;      
    private static int hornCount;
       
    public static final int[][] stageTable;   
    public static final int[][] gridHitboxes;    

    static int playerIndex;                            
    static int angleIndex;                    
    static int      spawnCount;         
    static            int columnCount;        
    static boolean coopMode;
    static boolean attackReady;
    static boolean hintUsed;
    private static byte keyState;  
    private static int cursorBlink2;
    private static SpriteSheet cursorSprite3;    
    private static int cursorDelay;   
    private static int cursorDelay2;
    private static int jumpPeak;
    private static int timelineIndex;
    private static int timerD;
    private static int timerE;


    private static void updateState3() {

        // cooldownFire acts as the minigame mode here: 0 waits for confirm, 4 plays the intro, 2
        // runs play, 1 is win and 3 is timeout. Modes 1 and 3 count angleIndex down before
        // closing.
        switch (cooldownFire) {
            case 1: {
                if (Actor.getAnim(0) != 5) {
                    Actor.setAnimation(5, 0, 1);
                } else {
                    Actor.updateAll();
                }

                angleIndex -= GameCanvas.frameTime;

                // A win closes only after the countdown has passed and the celebration animation
                // has finished.
                if (angleIndex < 0 && Actor.isAnimDone(0)) {
                    if (canAdvance(true)) {
                        closeMinigame(true);
                        return;
                    }
                }
                break;
            }


            case 0: {
                if (confirmButton.isPressed()) {
                    setMode(4);

                    animState = 4;
                    animOffset = Actor.getY(0);
                }
                break;
            }

                
            case 2: {
                // When the clock runs out, play switches to timeout mode, but the rest of this
                // tick still runs.
                if (clockMillis() <= 0) {
                    setMode(3);
                }

                updateLayers();
                syncCamera();

                if (animState != 0) {
                    Actor.updateAll();
                }
                Actor.step();

                switch (animState) {
                    case  6: {
                        if (Actor.isAnimDone( 0 )) {
                            setMode( 1 );
                        }
                        break;
                    }

                    case  4:
                    {
                        if (Actor.isAnimDone(0)) {
                            setMode(2);
                            animState = 1;
                            animStep2 = Actor.getY(0);
                            Actor.setAnimation(1, 0, -1);
                        }
                        break;
                    }

                    case  1:
                    case  2:
                    {
                       
                        // hintUsed or a zero playerIndex lets input through; otherwise playerIndex
                        // counts down to 0 first and does not go below it.
                        if (hintUsed  ||  playerIndex == 0) {
                            int _index = -1;                                               

                            if (Actor.hasContact(0)) {
                                int          contactType = Actor.getContactType();
                                _index = Actor.getContactIndex();

                                switch (contactType) {
                                    case 2: {
                                        if (animState == 1) {
                                            addOffset(Actor.getType(_index));
                                        }
                                        break;
                                    }
                                }
                            }                            
                            
                            // Hints switch off as soon as the actor enters the active state 1.
                            if (animState == 1) setHintsEnabled(false);
                            
                            new StringBuffer().append("_index ").append(_index);
                            // Upgrade checks run only when the contact index has changed since the
                            // last tick, so staying on one cell cannot trigger the same upgrade
                            // twice.
                            if (spawnCount != _index) 
                            {
                                new StringBuffer().append(" Pass Cylinder Getup ").append(spawnCount);
                                if (spawnCount > 0) 
                                {                            
                                    int up = checkUpgradeA(_index);
                                    if (up != 0) {
                                        if (up == 1) {
                                            animState = 7;
                                            Actor.setAnimation(7, 0, 1);                                            
                                        } else if (up == 2) {
                                            animState = 8;
                                            Actor.setAnimation(8, 0, 1);                                            
                                        }

                                        // state and phase are cleared so that the upgrade
                                        // animation starts from rest, and spawnCount takes the new
                                        // index so the same pair is not checked again.
                                        state = 0;
                                        phase = 0;
                                        spawnCount = _index;
                                        return;
                                    }

                                    up = checkUpgradeB(_index);
                                    if (up != 0) {
                                        if (up == 3) {
                                            animState = 9;
                                            Actor.setAnimation(9, 0, 1);                                            
                                        } else if (up == 2) {
                                            animState = 9;  
                                            Actor.setAnimation(9, 0, 1);                                            
                                        }

                                        state = 0;
                                        phase = 0;
                                        spawnCount = _index;
                                        return;
                                    }
                                }
                            }                 
                            
                            if (_index != -1) spawnCount = _index;

                            int value;
                            // state holds a fixed-point value with 8 fractional bits, so value is
                            // its whole part; for example state 0x0A80 gives value 10.
                            value = state >> 8;

                            // Any value outside -2..2 adds a drift of frames>>4 to phase in the
                            // direction of its sign, so the value keeps growing once it leaves the
                            // dead zone.
                            if (value < -2 || value > 2) {
                                addOffset(3);
                            }
                            
                            // The bands are nested: -10..10 is the idle band, 11..25 either way
                            // adjusts the contacted cell, and anything past 25 either way starts
                            // the fall sequence below.
                            if (value >= -25 && value <= 25) {
                                if (value >= -10 && value <= 10) {
                                    if (animState == 0)
                                    {
                                        Actor.setAnimation(0, 0, -1);
                                    } else if (animState != 7 && animState != 8) {
                                        Actor.setAnimation(1, 0, -1);
                                    }
                                } else {    
                                    addOffset(3);

                                    if (value > 0)
                                        Actor.setFlag(3, 0);
                                    else
                                        Actor.setFlag(1, 0);

                                    if (animState != 2) {
                                        Actor.setAnimation(2, 0, -1);
                                    }

                                    adjustCell(value, _index);          
                                }
                            } else 
                            {
                                // Past the outer band the actor goes into state 3, and playerIndex
                                // becomes a 20-tick countdown that case 3 runs down before it
                                // resets state and phase.
                                animState  = 3;
                                playerIndex = 20;
                                animStep2  = Actor.getY( 0 );
                                if (value > 0)
                                    Actor.setFlag(3, 0);
                                else
                                    Actor.setFlag(1, 0);
                                Actor.setAnimation( 3, 0,  1);
                                playEffect(1, 12, 1);
                                vibrate(200);
                            }                            
                            Actor.setFlag(2, 0);       

                            advanceCellsAnimation();                            
                            // phase is added to state every tick, so phase acts as a velocity on
                            // the fixed-point state and addOffset acts as its acceleration.
                            state += phase;
                       
                            
                        } else {
                            playerIndex--;
                            
                            if (playerIndex < 0) {
                                playerIndex = 0;
                            }
                        }
                        break;
                    }
                    case 0:
                    {                            
                        animState = 4;
                        Actor.setAnimation(4, 0, 1);
                        Actor.updateAll();
                        break;
                    }                         
                    case 3: {
                        if (playerIndex != 0) {
                            if (moveTowardTarget()) {
                                
                            } else {
                                playerIndex--;
                                
                                if (playerIndex < 0) {
                                    playerIndex = 0;
                                }
                            }
                        } else {
                            animState    = 0;
                            Actor.setAnimation(0, 0, -1);
                            Actor.setPosition(aiDecr, animOffset, 0);

                            syncCamera();
                            cameraY = GameCanvas.computeCamera(animOffset);
                            setHintsEnabled(true);
                            Actor.setTile(Actor.getTile(0, 0), brakeSpeed + 1);   

                            state = 0;
                            phase = 0;                
                            playerIndex = 20;                

                        }
                        break;
                    }    
                    case 7:
                    case 8: {
                        switch (Actor.getAnim(0)) {
                            case 7:
                            case 8:
                            case 9: 
                            {
                                // Finished this?
                                if (!Actor.isAnimDone(0)) {
                                    break;
                                }
                                Actor.setAnimation(1, 0, 1);
                                animState = 1;
                                break;
                            }
                        }

                        break;
                    }
                    case 9: 
                    {
                        switch (Actor.getAnim(0)) {
                            case 9:
                            {
                                // Finished this?
                                if (!Actor.isAnimDone(0)) {
                                    break;
                                }
                                Actor.setAnimation(1, 0, 1);
                                animState = 1;
                                break;
                            }
                        }

                        break;
                    }         
                }                                

                break;
            }                 
            
            default: {
                break;
            }


            case 3: {             

                angleIndex -= GameCanvas.frameTime;

                if (angleIndex < 0 && canAdvance(false)) {
                    closeMinigame(false);
                    return;
                }
                break;
            }


            case 4: {

                Actor.updateAll();

                switch (Actor.getAnim( 0 ))
                {
                    case  4:
                    {
                        if (Actor.isAnimDone( 0 )) {
                            setMode( 2 );
                    
                            animState = 1;
                            animStep2 = Actor.getY( 0 );
                            Actor.setAnimation( 1, 0, -1 );
                        }
                        
                        break;
                    }
                }
                break;
            }
        }
    }
 
    /**
     * This compares the frame group of the cell just touched with the group of the previous cell
     * (spawnCount). It returns the touched group (1 or 2) when moving from group 3 onto 1 or 2, or
     * from group 2 onto 1, and 0 when there is no match or either index is -1.
     */
    private static int checkUpgradeA(int _index) {
        int upgrade = 0;
        if (_index == -1 ) return upgrade;
        if (spawnCount == -1) return upgrade;
        {
            int animType = Actor.getFrame( _index );
            int speed    = Actor.getFrame( spawnCount );     
            
            // Map frame ranges to groups 1..3
            if (animType >=17 && animType <= 31) animType = 1;
            else if (animType >=32 && animType <= 47) animType = 2;
            else if (animType >= 3 && animType <= 16) animType = 3;
            
            if (speed >=17 && speed <= 31) speed = 1;
            else if (speed >=32 && speed <= 47) speed = 2;     
            else if (speed >= 3 && speed <= 16) speed = 3;
            
            if (speed == 3 && (animType == 2 || animType == 1)) {
                upgrade = animType;
            } else if (speed == 2 && animType == 1) {
                upgrade = animType;
            }
            if (upgrade != 0) playEffect(1, 9, 1);
        }
        return upgrade;
    }

    /**
     * This is the reverse direction of checkUpgradeA. It returns 3 when moving from group 1 or 2
     * onto group 3, and 2 when moving from group 1 onto group 2.
     */
    private static int checkUpgradeB(int _index) {
        int upgrade = 0;
        if (_index == -1) return upgrade;
        if (spawnCount == -1) return upgrade;
        
        {
            int animType = Actor.getFrame( _index );
            int speed    = Actor.getFrame( spawnCount );     
            
            // Map frame ranges to groups 1..3
            if (animType >=17 && animType <= 31) animType = 1;
            else if (animType >=32 && animType <= 47) animType = 2;
            else if (animType >= 3 && animType <= 16) animType = 3;            
            
            if (speed >=17 && speed <= 31) speed = 1;
            else if (speed >=32 && speed <= 47) speed = 2;
            else if (speed >= 3 && speed <= 16) speed = 3;            
            
            if ((speed == 1 || speed == 2) && animType == 3) {
                upgrade = animType;
            } else if (animType == 2 && speed == 1) {
                upgrade = animType;
            }
            if (upgrade != 0) playEffect(1, 9, 1);
        }
        return upgrade;
    }
    
    /**
     * This cycles the frame of every type-3 actor inside its own group, stepping once every 10
     * calls when animFrame3 % 10 == 1; for example frame 31 moving forward wraps to 17.
     */
    private static void advanceCellsAnimation() {
        animFrame3++;
        // This wraps the counter long before int overflow so the modulo stays non-negative.
        if (animFrame3>0xFFFFFFF) animFrame3 = 0;
        for (int i=0; i<enemyCount; i++) {
            switch (Actor.getType(i)) {
                case 3:
                {
                    int speed = Actor.getFrame(i);
                    int dir = Actor.getParam(1, i);
                    
                    // A frame outside every group keeps min 0 and max 1, so it wraps between those
                    // two values.
                    int max = 1;
                    int min = 0;
                    
                    if (speed >=17 && speed <= 31) {min = 17; max = 31;}
                    else if (speed >=32 && speed <= 47) {min = 32; max = 47;}
                    else if (speed >= 3 && speed <= 16) {min = 3; max = 16; }
                    
                    // Param 1 selects the direction: 0 steps forward, and any other value steps
                    // backward.
                    if (dir == 0) {
                        if (animFrame3%10==1) {
                            speed++;
                            if (speed>max) speed = min;
                            playEffect(1, 19, 1);
                        }
                    } else {
                        if (animFrame3%10==1) {
                            speed--;
                            if (speed<min) speed = max;
                            playEffect(1, 19, 1);
                        }
                    }
                    Actor.setFrame(i, speed);
                }
            }
        }
    }
    
    /**
     * This steps the contacted cell's frame inside its group, in the direction of the sign of
     * _cursorY, once every 10 calls. cursor counts up even when no cell is contacted, so the
     * 10-call rhythm keeps going.
     */
    private static void adjustCell(int _cursorY, int _index) {

        cursor++;
        
        if (_index == -1) return;
        int speed = Actor.getFrame(_index);
            
        int max = 1;
        int min = 0;

        if (speed >=17 && speed <= 31) {min = 17; max = 31;}
        else if (speed >=32 && speed <= 47) {min = 32; max = 47;}
        else if (speed >= 3 && speed <= 16) {min = 3; max = 16; }    
        
        if (_cursorY > 0) {
            if (cursor%10==1) {
                speed++;
                if (speed>max) speed = min;
                playEffect(1, 19, 1);
            }
        } else {
            if (cursor%10==1) {
                speed--;
                if (speed<min) speed = max;
                playEffect(1, 19, 1);
            } 
        }
        Actor.setFrame(_index, speed);
    }
        
    /**
     * This nudges the actor 5 units toward the rest point (aiDecr, animStep2) on each axis that
     * has not yet reached it, and returns false once neither axis moves.
     */
    private static boolean moveTowardTarget() {

        boolean moved = false;

        int centreOffset2    = 0;
        int centreOffset2Min = 0;
        int direction = 1;
        // The horizontal direction follows the sign of the whole part of state, which is the same
        // sign that sent the actor out of the band.
        if (state >> 8 < 0) direction = -1;

        if (Actor.getY(0) <= animStep2 + 1) {
            {int m = Actor.getY(0);
            centreOffset2 = m + 5;}
        }

        if  (direction > 0)  
          {if (Actor.getX(0) <= aiDecr + 1)  
            {  int m = Actor.getX(0);
               centreOffset2Min = m + 5;
            }
          }

        else if (Actor.getX(0) >= aiDecr - 1)  
              { 
                int m = Actor.getX(0);
                centreOffset2Min = m - 5; 
              }

        // A zero is the marker for "no move" on an axis, so a genuine target coordinate of 0 would
        // be read as no move.
        if(centreOffset2Min != 0||centreOffset2 != 0){
        Actor.setPosition(centreOffset2Min, centreOffset2, 0 );
        moved = true;}
        
        return moved;
    }

    /**
     * Only the event at timelineIndex is examined, and the timeline moves forward one event each
     * time the actor passes that event's Y offset.
     */
    private static void updateLayers() {
        switch (Actor.getEventType(timelineIndex)) {

            case 5: {

                {int event = Actor.eventData[timelineIndex];
                    
                    // Upper 16 bits hold the trigger offset
                    int offset = (event & 0xFFFF0000)>>16;
                    if (Actor.getY( 0 ) > offset) {
                        animOffset = offset;

                        timelineIndex++;
                        // The first checkpoint's tile is captured only once; -1 marks that it has
                        // not been set yet, and case 3 restores it later on reset.
                        if (brakeSpeed == -1) {
                            brakeSpeed = Actor.getTile(0, 0);
                        }
                    }


                }
                break;
            }


            // The event ID is resolved to a layer and set to frame 48, and state 6 makes the main
            // loop call setMode(1) once the animation ends.
            case 15:
            {
                {int event = Actor.eventData[timelineIndex];
                    
                    int offset = (event & 0xFFFF0000)>>16;
                    
                    if (Actor.getY( 0 ) > offset) {
                        animState = 6;
                        Actor.setAnimation(6,0,1);
                        
                        short layerId;
                        // The event's ID is looked up in the layer list, and the return value is
                        // used directly as an index into setFrame.
                        int layer = Actor.indexOfLayer(layerId = Actor.eventIds[timelineIndex]);
                        new StringBuffer().append("LayerID").append(layerId);
                        Actor.setFrame(layer, 48);
                        return;
                    }
                }
                
                
                break;
            }
            
        }



    }    

    /**
     * This adds acceleration to phase in the direction of state's sign. While the previous contact
     * is a type-3 cell, the step is the even part of frames; for example, frames 33 gives 32.
     * Otherwise the amount picks 4, 1 or frames>>4.
     */
    private static void addOffset(int amount) {
        int sign = 1;
        if ( state >> 8 < 0 ) sign = -1;
        
        // A spawnCount of -1 means there was no previous contact, which skips the type lookup.
        if (spawnCount != -1 && Actor.getType(spawnCount) == 3) {
            phase+=sign*((frames>>1)*2);
        } else {
            switch (amount) {
                case 1: {
                    phase+=sign*4;
                    break;
                }
                case 2: {
                    phase+=sign*1;
                    break;
                }
                case 3: {                
                    phase+=sign*(frames>>4);
                    break;
                }
            }
        }
    }        

    private static void releaseResources4() {
        Actor.clear();
        unloadLayer(0);
        Resources.release();
        
        backLayer        = null;
        backSprite       = null;                
        answerSheet          = null;        
        frameSprite2       = null;                 
        bannerSprite           = null;        
        bonusSprite     = null;

        GameCanvas.cleanup();
    }

    /**
     * Index i of ids, resPaths and resTypes describes one resource, and the 2 passed on is the
     * length of those arrays.
     */
    private static void loadStageData() {      
        byte[] ids = new byte[] {8, 0};
        String[] resPaths = new String[] {"/9", "/11"};
        int[] resTypes   = new int[] {14, 2};                                

        setMessage(GameCanvas.getText(150));
        loadResources(ids, resPaths, resTypes, 2);
        startTimer(0, false);
    }    
    
    /**
     * All state is reset before loading because these fields are static and keep their values from
     * the previous session.
     */
    private static void initGame2() {
        
        if (backgroundImage != null) backgroundImage = null;        
        
        brakeSpeed         = -1;
        animState          = -1;
        cooldownFire       = -1;
        cooldownThrust     =  -1;
        aiDecr               = 0;
        animOffset         = 0;
        animStep2         = 0;
        cameraY            = 0;
        playerIndex         = 0;
        angleIndex         = 0;
        spawnCount              = 1;
        enemyCount        = 0;
        columnCount        = 0;
        frames             = 0;
        // The layout constants below assume this 240x320 size.
        resize(240, 320);
        
        backLayer         = (SpriteSheet) loadResource( "/9", 1 );
        byte[] byteOffs = (byte[]) loadResource( "/9", 12);
        backLayer.setOffsets(0, byteOffs);
        
        backSprite        = (SpriteSheet) loadResource( "/9", 7 );

        answerSheet           = (SpriteSheet) loadResource( "/9", 6 );
        byteOffs = (byte[])  loadResource( "/9", 13 );                
        answerSheet.setOffsets( 0, byteOffs );
        
        bannerSprite          = (SpriteSheet) loadResource( "/11", 2 );                        
        bonusSprite = bannerSprite;
                
        frameSprite2        = (SpriteSheet) loadResource( "/9", 2 );
        
        Sprite.setup(0, 
                        (byte[]) loadResource( "/9", 3 ),
                        (byte[]) loadResource( "/9", 4 ),                        
                        (byte[]) loadResource( "/9", 5 ),   
                        frameSprite2,             
                          true,               
                          16, 0, 0 
                      );
                      
        // levelIndex chooses which map loadStageTiles loads; it must be 0..2.
        cooldownThrust      = levelIndex;                

        state         = 0;
        phase        = 0;
        cursor            = 0;
        animFrame3          = 0;                

        loadStageTiles();
        if (keysHeld()) {
            backLayer.mode = 0;
            answerSheet.mode = 0;
        }
    }
    
    /**
     * Resource 11 holds a pair for each level: baseStep at 2*level and frames at 2*level+1.
     */
    private static void loadStageTiles() {         
        byte[] byteOffs0 = null;
        
        int[] rects=(int[])loadResource("/9", 11);
        // A level outside 0..2 leaves byteOffs0 null, and that null is passed to loadMap.
        switch (cooldownThrust) {
            case 0 : {
                byteOffs0 = (byte[]) loadResource("/9", 8 );
                frames      = rects[cooldownThrust*2+1];
                baseStep   = rects[cooldownThrust*2];
                break;
            }
            
            case 1 : {
                byteOffs0 = (byte[]) loadResource("/9", 9 );
                frames       = rects[cooldownThrust*2+1];
                baseStep   = rects[cooldownThrust*2];
                break;
            }
            
            case 2 : {            
                byteOffs0 = (byte[]) loadResource( "/9", 10 ); 
                frames       = rects[cooldownThrust*2+1];
                baseStep   = rects[cooldownThrust*2];
                break;
            }
        }                

        Actor.loadMap(byteOffs0, 3 );
        Resources.load(byteOffs0);        
    }    
    
    /**
     * Cases 0 to 6 return at once; only case 7 goes on to refresh the screen.
     */
    private static void handleAction(int _event) {
        switch (_event) {
            case 0: { break; }
            
            case 1: { 
                if (!assetsLoaded()) {
                    initGame();                
                    Actor.setMainSheet(0, backLayer );  
                    Actor.setOffsetTable( cellOffsets );  
                    Actor.setAnimation(0, 0, -1);
                    
                    // Kind-2 actors take the back layer when their subtype is 4, and the back
                    // sprite otherwise.
                    for (int i = 0; i<Actor.count; i++) {
                        if (Actor.getKind(i) == 2) {
                            if (Actor.getSubtype( i ) == 4) {
                                Actor.setSheet(i, backLayer );
                            } else {
                                Actor.setSheet(i, backSprite );
                            }
                        } 
                    }

                    playTrack( 157, 0, false);
                    syncCamera();
                    setPhase(0);
                    resetScore();
                    return;
                }
                return;
            }
            
            case 2: {
                startTimer(playerIndex, true);
                
                showResult();
                return;
            }
            case 3: {
                updateState();
                return;
            }
            case 4: {                
                handleTouchFlip();
                return;
            }
            case 5: {
                renderPhase();
                return;
            }
            case 6: {
                pauseGame();
                return;
            }
            case 7: {
                pauseGame();
                break;
            }
            default: {
                return;
            }
        }
        refreshScreen();
    }        

    /**
     * Phases 1 and 3 push cursor to 1000 and clear the timeline, and the effect played (7 for
     * phase 1, 6 for phase 3) tells them apart.
     */
    private static void setPhase(int _phase) {

        state = _phase;

        if (_phase == 1 || _phase == 3) {                
            cursor = 1000;
            clearTimeline();
            playEffect(0, (state == 1 ? 7 : 6), 1);
        }        
    }


    /**
     * The HUD appears only in states 1..3, and the buttons and cells appear only while the main
     * actor runs animation 1..3.
     */
    private static void renderPhase() {
        resetView();
        Actor.render();

        switch (state) {
            case 1:            
            case 2:
            case 3:
            {
                drawHud();            

                switch (Actor.getAnim( 0 )) {
                    case 1:
                    case 2:
                    case 3: {
                        drawButtons();
                        drawCells();
                        break;
                    }
                }   


                break;
            }    

        }
    }

    private static void resetView() {
        paintBackground(0);    
    }

    /**
     * This clears the 174x92 panel before the board is drawn, then restores the full-screen clip.
     */
    private static void drawButtons() {
      {
      GameCanvas.setClip( 1, 198, 174, 92 );

                GameCanvas.setColor(0);
                GameCanvas.fillRect( 1, 198, 174, 92 );
                if (movingBack) {
                    board.setState(0);                  
                } else {
                    board.setState(2);
                }
                {
                  int xPos = 50;
                  int yPos = Layout.buttonY;
                        
                    board.moveTo(xPos, yPos);
                }                                                
        board.draw();
        GameCanvas.setClip( 0, 0, 240, 320 );
      }

    }    

    /**
     * In cardStates, the low byte holds the cell value, bits 8..11 are 15 when the cell is open
     * and bits 12..15 are 15 when it is marked. Each of these picks the frame and position drawn.
     */
    private static void drawCells() {
                GameCanvas.setColor( 0 );
                GameCanvas.drawRect(0, 197, 175, 93);
                GameCanvas.setClip( 1, 198, 174, 92 );                
                for (int i=0;i<columnCount;i++) {
                    {
                        int direction = 1; 
                        
                        if ((cardStates[i]&0xF00)>>8 == 15) direction = 0;
                        else if ((cardStates[i]&0xF000)>>12 == 15) direction = 2;
                    
                        int offset = 0;
                        
                        // Low byte holds the cell value
                        if ((cardStates[i]&0xFF) > 0 && (cardStates[i]&0xFF) < 4) offset = -1;
                        else if ((cardStates[i]&0xFF) > 6 && (cardStates[i]&0xFF) <= 9) offset =  1;
                    
                        backLayer.drawFrame(
                         GameCanvas.graphics , direction, 
                         60+(i-1)*35+animState, 
                         245+offset*22, 
                         0 
                        ); 
                                                
             // When cardRects exists, each cell's 23x23 hit box is refreshed while paused, centred
             // on the drawn position.
             if (paused && cardRects!=null) {
                 cardRects[i][0] = (60+(i-1)*35+animState)-12;
                 cardRects[i][1] = (245+offset*22)-12;
                 cardRects[i][2] = 23;
                 cardRects[i][3] = 23;
                }
                        
                        int frame = 4;
                        
                        // The value frames start at 4, so value v uses frame 4+v.
                        frame += (cardStates[i]&0xFF);
                        
                    backLayer.drawFrame( GameCanvas.graphics , frame, 60+(i-1)*35+animState, 245+offset*22, 0); 
                    }
                }
    
        GameCanvas.setClip( 0, 0, 240, 320 );
        board.sheet.drawFrame( GameCanvas.graphics , 16, 17, 210, 0);

    }        
    
    /**
     * Coop mode slides the board until animState reaches its bound. Outside coop mode, aiDecr
     * counts down, and a timeout or attackReady flips one cell.
     */
    private static void updateMovement() {     
        switch (Actor.getAnim(0)) {
            case 1: {
                if (coopMode) {
                    // The slide ends when the offset equals cooldownFire steps of enemyCount.
                    if (animState*-1 == cooldownFire*enemyCount) {
                        coopMode = false;
                        aiDecr = frames;
                        return;
                    } else {
                        if (movingBack) {
                            if (cooldownFire != 0) animState-=angleIndex;
                        } else {
                            if (animState == 0) {
                                coopMode = false;
                                aiDecr = frames;
                                return;
                            } else {
                                if (cooldownFire < columnCount) animState+=angleIndex;
                            }
                        }
                    }

                    if (animOffset > 0) { 
                        board.advance(GameCanvas.frameTime);
                        animOffset -= GameCanvas.frameTime;
                        break;
                    } else {
                        break;
                    }
                } else {
                    aiDecr-=GameCanvas.frameTime;
                    
                    if (aiDecr <= 0 || attackReady) {
                        attackReady = false;
                        coopMode = true;
                        
                        // A closed cell is marked (15 in bits 12..15), the neighbour to its right
                        // has its flags cleared, and the index steps back one but stays at 0 or
                        // above. An open cell makes the index move forward instead.
                        if (!isCellOpen(cooldownFire)) {
                            movingBack = false;                            
                            
                            cardStates[cooldownFire] &= ~0xFF00;
                            cardStates[cooldownFire] |= 0xF000;

                            // The neighbour is cleared only when it exists and the current index
                            // is not 0.
                            if (cooldownFire != 0 && cooldownFire+1 < cardStates.length) cardStates[cooldownFire+1] &= ~0xFF00;
                            cooldownFire--;
                            if (cooldownFire < 0) cooldownFire = 0;

                            if (cooldownThrust != cameraY) animOffset = 100;                            
                            
                            if (aiDecr <= 0) {
                                if (cooldownThrust < cameraY) {
                                    cooldownThrust += enemyCount;
                                }
                            }
                        } else {
                            movingBack = true;
                            // cooldownFire can reach cardStates.length, and the next flip reads
                            // cardStates at that index.
                            if (cooldownFire < cardStates.length) {
                                cooldownFire++;
                            }
                        }
                    } else {
                        if (cooldownFire < cardStates.length) {
                            if ((cardStates[cooldownFire]&0xFF00)>>8 != 0) cardStates[cooldownFire] &=~0xFF00;
                            if (cooldownFire+1 < cardStates.length && (cardStates[cooldownFire+1]&0xFF00)>>8 != 0) cardStates[cooldownFire+1] &=~0xFF00;
                        }
                    }
                }
                break;
            }
        }        
    }

    private static boolean isCellOpen(int cell) {        
        if ((cardStates[cell]&0xF00)>>8 == 15) return true;
        return false;
    }
    
    /**
     * Each cell gets a fresh value from 1 to 9, and any flags it had are dropped.
     */
    private static void randomizeCells() {       
        for (int i=0;i<columnCount;i++) {
            int totalParts = MathUtil.randomSequence(1, 9, 1)[0];
            cardStates[i] = totalParts;
        }
    }
    
    private static void drawHud() {
      switch (Actor.getAnim( 0 )) {
        case 0: {
            GameCanvas.setColor(0);
            GameCanvas.fillRect( 0, 200, 240, 320);
            break;
        }
        default: {
                break;
        }
      }
        answerSheet.drawFrame( GameCanvas.graphics , 15, 429 - Sprite.getScrollX(0), 133, 0);
        answerSheet.drawFrame( GameCanvas.graphics , 19, 412 - Sprite.getScrollX(0), 92, 0);
        answerSheet.drawFrame( GameCanvas.graphics , 17, 333 - Sprite.getScrollX(0), 110, 0);
        answerSheet.drawFrame( GameCanvas.graphics , 18, 5 - Sprite.getScrollX(0), 112, 0);
        // Clip the progress bar to the current level share
        GameCanvas.setClip( 446 - Sprite.getScrollX(0), 122, 10, cooldownThrust * 100 / cameraY );
        backLayer.drawFrame( GameCanvas.graphics , 20, 446 - Sprite.getScrollX(0) + 2, 202, 0);
        GameCanvas.setClip( 0, 0, 240, 320 );
        // The marker rides on the end of the bar by using the same height ratio.
        backLayer.drawFrame( GameCanvas.graphics , 19, 446 - Sprite.getScrollX(0) + 2, 125 + cooldownThrust * 100 / cameraY, 0);
    }        
}
