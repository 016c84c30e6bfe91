/** Screen positions, bounds and speeds of the minigames, for the 240x320 screen. */
final class Layout {
    // help viewer: the topic cursor, between the page arrows at (116, 130) and (116, 304)
    static final int menuCursorX = 116;
    /**
     * 217 is halfway between the two arrows: (130 + 304) / 2.
     */
    static final int menuCursorY = 217;
    // minigame 1 (riddle): the "Wrong" note is centred on the screen
    static final int centerX = 120;
    /**
     * Half of the 240x320 screen.
     */
    static final int centerY = 160;
    // minigame 3 (cylinders): y of the board sprite in the bottom panel (clip 1,198,174,92)
    static final int buttonY = 244;
    // minigame 14 (shell game): cups 60 apart round centerX at y 205. The host's hand (animation 25) drops
    // from y 15 to dropLimit each round; after the third, the last drop (16) stops at y 165 and is restarted
    // whenever it is past dropLimit, so dropLimit lies past 165
    static final int cupSpacing = 60;
    static final int cupY = 205;
    static final int dropLimit = 170;
    // minigame 15 (shot duel): the slider bounces over -45..-5; hit = slider + sliderOffset, full damage
    // strictly inside hitZoneLeft..hitZoneRight, half inside barLeft..barRight (the ball on the bar is
    // drawn at barLeft + barWidth / 2 - 7 + slider, so sliderOffset is the bar's middle)
    static final int barLeft = 60;
    static final int barRight = 180;
    /**
     * The bar's middle: (60 + 180) / 2 = 120. The slider's -45..-5 thus gives hits of 75..115, all
     * within the bar.
     */
    static final int sliderOffset = 120;
    static final int hitZoneLeft = 88;
    /**
     * The bounds are strict, so full hits are 89..101.
     */
    static final int hitZoneRight = 102;
    // minigame 15: targets at marginX + 30 i (under the aim bar, whose middle is barLeft - 30 + width / 2),
    // the caption x and the slide-off bound of the slider; the pointer row
    static final int marginX = 90;
    static final int targetY = 240;
    static final int cursorY = 175;
    // minigame 15: round markers (35 + 15 i, secondaryX + 15 i) and turn panels above the soft keys; the
    // splash lands on the next marker (splashY + 2)
    static final int footerY = 285;
    static final int splashY = 283;
    static final int secondaryX = 180;
    // minigame 15: the 20x99 power meter, below the button (211, 103, 20, 20)
    static final int panelX = 214;
    static final int panelY = 130;
    // minigame 17 (treasure room): speeds in 1/256 px a frame (20 frames a second). Walkers go at most walkSpeed,
    // carriers carrySpeed; a held direction adds walkAcceleration a frame to the player; a walker standing still is
    // cut to friction, which under the code's dead zone of 10 stops it at once
    static final int walkSpeed = 512;
    static final int carrySpeed = 384;
    static final int walkAcceleration = 128;
    static final int friction = 0;
    // minigame 4 (rope bridge): climb per frame of the carrier's pull animation, 8.8 px; negative, since the goal is a smaller y
    static final int[] speedTable = {-256, -384, -512, -640, -640, -512, -384, -256};
    // minigame 4: sway shake of the carrier, px (same length)
    static final int[] shakeX = {0, 2, 3, 2, 0, -2, -3, -2};
    static final int[] shakeY = {0, 1, 0, -1, 0, 1, 0, -1};
    // minigame 6 (meter shot): force meter (frame 25, about 20x105) and aim slider, top-left corners, below the
    // clock panel (y 0..65) with the button drawn centred 15 px above them (24x24)
    static final int meterX = 200;
    static final int meterY = 92;
    static final int sliderY = 92;
    // minigame 8 (catapult): winch cap, 24.8 world y below the pivot (375 << 8 = 96000) at aim 0; 268 px deep
    // keeps the swing inside an 864 px wide map at the full aim of 58 degrees (429 - 268 * tan 58 = 0)
    static final int maxDepth = 96000 + (268 << 8);
    // minigame 12 (key duel): y of the AI, answer and player rows, relative to 229 (the answer row)
    static final int[] rowOffsets = {-30, 0, 30};
    // minigame 13 (sticks): the sticks stand from y 160 (touch rects 14 + 11i, 160, 5, 90); picked ones fall off below 320
    static final int boardY = 160;
    static final int stickBaseX = 160;
    // minigame 13: backdrop frames and the table at x 120; turn countdown text (HCENTER | TOP)
    static final int frameX = 120;
    static final int frameY = 127;
    static final int timerX = 120;
    static final int timerY = 100;
    // minigame 13: the turn caption rises from y 150 to 110 (the CPU waits for it: 20 frames)
    static final int messageStartY = 150;
    /**
     * 40 px over the 20 frames is 2 px a frame.
     */
    static final int messageEndY = 110;
    // minigame 13: the Master's sprite
    static final int cpuX = 120;
    static final int cpuY = 80;
}
