public final class GameScreen extends GameCanvas {

    static Sprite board;
    static Sprite dialog2;
    static Sprite keyButtonC;
    static int[][] pathTables;
    static int[][] cardGrid;
    static byte[] tileTypes;
    static byte[] tileFlips;
    static byte[] tileHeights;
    static boolean coopMode;
    static int[] boardSizes;
    static int[] areaRect;
    static int[] hazardMask;
    static int[] cellOwners;
    static int[] packedCoords;
    static int[] packedOffsets;
    static int boardWidth;
    static int boardHeight;
    static int playerIndex;
    static int spawnCount;
    static int liftIndex;
    static int anchorIndex;
    static int columnCount;
    static int collected;
    static int bonusScore;
    static int alertLevel;
    static int frameCounter2;
    static int cellSize;
    static int blinkCount;
    static int cursor;
    long deadlineMillis = 0L;
    static Sprite backspaceButton;
    static int[] levelData4 = null;
    private static final int[] laneIndices = {0, 1, 2, 3, 4, 5};
    private static final int[] laneFrames = {0, 7, 1, 0};

    private static final int[][] diagonalPairs = {{0, 0}, {1, 1}, {2, 2}};
    private static final int[][] gridLayout = {{4, 5, 6}, {1, 2, 3}, {7, 8, 9}};
    private static final int[][] identityPairs7 = {{0, 0}, {1, 1}, {2, 2}, {3, 3}, {4, 4}, {5, 5}, {6, 6}};
    private static final int[] hitFrames = {6, 6, 6, 6};
    private static final int[][] frameSetsA = {cellFrames, pairLookup, dirY, frameSeqA, hitFrames, deathFrames, colWidths, fadeLimits, fadeSpeeds, deathFrames2};
    private static final int[][] cellOffsets = {bonusFrames, fadeZeros, fadeSteps, fadeGaps};
    private static final int[][] fieldTable = {cellDelays, baseValues, animFrames, rotationStepMid, recoilStep, burstFrames, frameDelays, pulseStep, burstStep, carFrameDelays, carFrameCounts, sixteenWeights, sparseMap};
    private static final int[][] tileLinks = {{0, 0}, {1, 1}, {2, 3}, {3, 4}, {4, 0}, {5, 5}, {6, 6}, {7, 3}, {8, 4}, {9, 9}, {10, 10}, {11, 11}, {12, 0}, {13, 5}, {14, 14}, {15, 15}};
    private static final int[][] identityPairs8 = {{0, 0}, {1, 1}, {2, 2}, {3, 3}, {4, 4}, {5, 5}, {6, 6}, {7, 7}};
    private static final int detectRange = GameCanvas.toPixel(20);
    public static boolean paused = false;
    public static final int[][] directionTable;
    private static int lastStage2;
    static int[] posX;
    static int[] posY;
    static int[] velX;
    static int[] velY;
    static byte[] altitude;
    static int[] flags;

    // Ground height at pixel (x, y); anything outside the map counts as a wall.
    private static int tileCost(int x, int y) {
        if (x >= 0 && x < boardWidth * 8 && y >= 0 && y < boardHeight * 8) {
            int col = x / 8;
            int row = y / 8;
            int cell = row * boardWidth + col;
            int localX = x - col * 8;
            int localY = y - row * 8;
            byte flip = tileFlips[cell];
            if ((flip & 1) == 1) {
                localX = 7 - localX;
            }
            if ((flip & 2) == 2) {
                localY = 7 - localY;
            }
            int half = localX > localY ? 1 : 0;
            byte type = tileTypes[cell];
            return tileHeights[type * 2 + half] / 3;
        }
        return 127;
    }

    //Helpers
    private static int getStepCount(int index) {
        // Bits 8-15 of flags hold the step count; setStepCount keeps it in 0..28, so it always
        // fits the byte.
        return (flags[index] & 0xff00) >> 8;
    }

    /**
     * Clamps to 0..28 before packing, so subtracting 8 from a count of 3 stores 0 rather than
     * borrowing into the facing bits above.
     */
    private static void setStepCount(int index, int value) {
        if (value < 0) {
            value = 0;
        } else if (value > 28) {
            value = 28;
        }

        flags[index] &= ~0xff00;
        flags[index] |= value << 8;
    }

    private static int getTurnCount() {
        return collected;
    }

    private static int getBonusScore() {
        return bonusScore;
    }

    /**
     * Bits 24-30 hold the frame (0..127); bit 31 is left alone because it marks a unit that
     * moveUnit skips.
     */
    private static int getAnimFrame(int index) {
        return (flags[index] & 0x7f000000) >> 24;
    }

    /**
     * The mask 0x80ffffff clears only bits 24-30, so the bit 31 skip mark survives every frame
     * update.
     */
    private static void setAnimFrame(int index, int value) {
        flags[index] &= 0x80ffffff;
        flags[index] |= (value & 0x7f) << 24;
    }

    private static int getFacing(int index) {
        return (flags[index] & 0xff0000) >> 16;
    }

    /**
     * Facing lives in bits 16-23; moveUnit reads it back as a signed byte, so storing -1 (0xff)
     * means "no path node chosen yet".
     */
    private static void setFacing(int index, int value) {
        flags[index] &= ~0xff0000;
        flags[index] |= (value & 0xff) << 16;
    }

    /**
     * Packs x into bits 0-11 and y into bits 12-23 of packedCoords, leaving the flag byte in bits
     * 24-31 untouched; values wrap at 4096.
     */
    private static void drawHeart(int index, int x, int y) {
        packedCoords[index] &= ~0xffffff;
        packedCoords[index] |= x & 0xfff;
        packedCoords[index] |= (y & 0xfff) << 12;
    }

    private static int getPackedX(int index) {
        return packedCoords[index] & 0xfff;
    }

    private static int getPackedY(int index) {
        return (packedCoords[index] >> 12) & 0xfff;
    }

    /**
     * ORs into the top byte without clearing it first, so a second call merges with the earlier
     * value instead of replacing it.
     */
    private static void setPackedFlag(int index, int value) {
        packedCoords[index] |= (value << 24);
    }

    /**
     * The mask includes the sign bit and the shift is arithmetic, so flag values of 128 or more
     * come back negative.
     */
    private static int getPackedFlag(int index) {
        return (packedCoords[index] & 0xff000000) >> 24;
    }

    /**
     * Offset A takes the low 16 bits and offset B the high 16; each is truncated to 0..65535.
     */
    private static void setPackedOffsets(int index, int a, int b) {
        packedOffsets[index] = a & 0xffff;
        packedOffsets[index] |= (b & 0xffff) << 16;
    }

    private static int getOffsetA(int index) {
        return packedOffsets[index] & 0xffff;
    }

    private static int getOffsetB(int index) {
        return (packedOffsets[index] >> 16) & 0xffff;
    }

    /**
     * frameCounter2 is incremented before this call, so the first hazard hit (counter 1) moves
     * columnCount to state 3; counts above 2 leave it unchanged.
     */
    private static void advanceStage2() {
        switch (frameCounter2) {
            case 0:
                setPosition(columnCount, 2);
                break;
            case 1:
                setPosition(columnCount, 3);
                break;
            case 2:
                setPosition(columnCount, 4);
                break;
        }
    }

    /**
     * Applies one tick of physics and state rules to a unit. States 2 and 7 are falls, 3 is inert,
     * and 9 drains the step count; all other states walk, collide, pick up and drop.
     */
    private static void updateUnit(int index) {
        int tileX = GameCanvas.toTile(posX[index]);
        int tileY = GameCanvas.toTile(posY[index]);
        int state = getState(index);
        switch (state) {
            case 2:
                // Falling: altitude drops 4 per tick until it reaches the ground height, then the
                // unit stops and finishes the fall once isDone reports it.
                altitude[index] -= 4;
                int cost = tileCost(tileX, tileY);
                if (cost >= altitude[index]) {
                    altitude[index] = (byte)cost;
                    velY[index] = 0;
                    velX[index] = 0;
                    if (isDone(index)) {
                        setPosition(index, 3);
                    }
                }
                return;
            case 3:
                return;
            case 7:
                altitude[index] -= 4;
                int cost2 = tileCost(tileX, tileY);
                if (cost2 >= altitude[index]) {
                    altitude[index] = (byte)cost2;
                    velY[index] = 0;
                    velX[index] =0;
                    if (isDone(index)) {
                        setPosition(index, 8);
                    }
                }
                return;
            case 9:
                // Each tick of state 9 moves one step from the unit into collected. When none are
                // left, bit 5 is cleared; a non-player within the first 25 s also gets the bit 31
                // skip mark.
                setStepCount(index, getStepCount(index) - 1);
                collected++;
                if (getStepCount(index) <= 0) {
                    flags[index] &= -33; /// ~0x20 -> disable bit 5
                    setPosition(index, 0);
                    if (index != playerIndex && clockMillis() < 25000L) {
                        flags[index] |= Integer.MIN_VALUE;
                        setSlotState(index, 2);
                    }
                }
                return;
            default:
                // Moving diagonally scales both axes to 90% so the speed is close to a
                // straight-line move. Example: 100,100 becomes 90,90.
                if (velX[index] != 0 && velY[index] != 0) {
                    velX[index] = velX[index] * 9 / 10;
                    velY[index] = velY[index] * 9 / 10;
                }
                // The unit may step up at most 4 above its current altitude. Each axis is tested
                // one tile (8 px) ahead in the direction of motion.
                int limit = altitude[index] + 4;
                if (velX[index] < 0 && tileCost(tileX - 8, tileY) > limit) {
                    velX[index] = 0;
                }

                if (velX[index] > 0 && tileCost(tileX + 8, tileY) > limit) {
                    velX[index] = 0;
                }

                if (velY[index] < 0 && tileCost(tileX, tileY - 8) > limit) {
                    velY[index] = 0;
                }

                if (velY[index] > 0 && tileCost(tileX, tileY + 8) > limit) {
                    velY[index] = 0;
                }

                // This checks the corner tile too, so the unit cannot slip diagonally between two
                // walls that are each passable on their own.
                if (velX[index] != 0 && velY[index] != 0) {
                    int dx = velX[index] > 0 ? 1 : -1;
                    int dy = velY[index] > 0 ? 1 : -1;
                    if (tileCost(tileX + dx * 8, tileY + dy * 8) > limit) {
                        velX[index] = 0;
                        velY[index] = 0;
                    }
                }

                stopAgainstTile(index, spawnCount);
                stopAgainstTile(index, anchorIndex);
                stopAgainstTile(index, columnCount);
                boolean obstacle = false;
                int burning = 0;
                // The contact check is skipped for units with bits 6-7 set or in state 12 or 13.
                // It also only runs while alertLevel is 0, so only the first contact counts until
                // alertLevel is reset.
                if ((flags[index] & 0xC0) == 0 && getState(index) != 12 && getState(index) != 13) {
                    if (alertLevel == 0) {
                        for (int hit = 0; hit < boardSizes.length; hit++) {
                            if (overlapsSprite(index, boardSizes[hit])) {
                                setTargetIndex(index, boardSizes[hit]);
                                if (getState(index) != 2 && getState(index) != 7) {
                                    // A unit carrying steps (bit 5) loses 8 of them and adds 8 to
                                    // bonusScore; a unit without bit 5 goes to state 12 instead.
                                    burning = (flags[index] & 32) != 0 ? 1 : 0;
                                    if (burning != 0) {
                                        setPosition(index, 13);
                                        playTone(1, 8, 1);
                                        bonusScore += 8;
                                        setStepCount(index, getStepCount(index) - 8);
                                        if (getStepCount(index) <= 0) {
                                            flags[index] &= ~32; // disable bit 5
                                            if (index == playerIndex) {
                                                board.setAnimation(6, -1);
                                            }
                                        }
                                        addSprite(posX[index] >> 8, posY[index] >> 8);
                                    } else {
                                        setPosition(index, 12);
                                        playTone(1, 12, 1);
                                    }
                                }
                                obstacle = true;
                                if (index == playerIndex) {
                                    ++alertLevel;
                                }
                                break;
                            }
                        }
                    }
                }
                int pixelTileX = GameCanvas.toTile(posX[index]);
                int pixelTileY = GameCanvas.toTile(posY[index]);
                // Inside this pixel column band, a low lift (altitude under 75) blocks crossing
                // row 190 in either direction. The player being above row 240 in the band sets
                // alertLevel to 29.
                if (pixelTileX > 171 && pixelTileX < 251) {
                    if (altitude[liftIndex] < 75) {
                        if (pixelTileY > 190 && pixelTileY < 200 && velY[index] < 0) {
                            obstacle = true;
                        } else if (pixelTileY < 190 && pixelTileY > 180 && velY[index] > 0) {
                            obstacle = true;
                        }
                    }
                    if (pixelTileY < 240 && index == playerIndex) {
                        alertLevel = 29;
                    }
                }
                // Position changes only if no obstacle was found this tick; velocities are still
                // damped below.
                if (!obstacle) {
                    posX[index] += velX[index];
                    posY[index] += velY[index];
                }
                int px = posX[index] >> 8;
                int py = (posY[index] >> 8) - altitude[index];
                if (index == playerIndex) {
                    coopMode = false;
                }
                // Inside areaRect, a unit gains one step per tick and is marked as carrying (bit
                // 5). At the cap of 28 it switches to state 5. The pickup sound and state play
                // only when the player enters without carrying.
                if (MathUtil.isInArea(px, py, areaRect)) {
                    if (index == playerIndex) {
                        coopMode = true;
                    }
                    if ((flags[index] & 0x20) == 0 && index == playerIndex) {
                        if (getStepCount(index) != 0) {
                            setPosition(index, 15);
                        } else {
                            setPosition(index, 14);
                        }
                        playTone(1, 8, 1);
                    }
                    flags[index] |= 32; // enable bit 5
                    setStepCount(index, getStepCount(index) + 1);
                    if (getStepCount(index) >= 28) {
                        setPosition(index, 5);
                        if (index == playerIndex) {
                            coopMode = false;
                        }
                    }

                    if (index == playerIndex) {
                        board.setAnimation(5, -1);
                    }
                } else if (MathUtil.isInArea(px, py, hazardMask) && (flags[index] & 0x20) != 0) {
                    setPosition(index, 9);
                    if (index == playerIndex) {
                        board.setAnimation(6, -1);
                        playTone(1, 8, 1);
                    }
                    ++frameCounter2;
                    advanceStage2();
                }
                if (state == 0 || state == 5) {
                    velX[index] = GameCanvas.limit(velX[index], Layout.friction);
                    velY[index] = GameCanvas.limit(velY[index], Layout.friction);
                }
                // Speeds under 10 (in 1/256 px) are cut to zero so units settle instead of
                // drifting forever.
                if (velX[index] < 10 && velX[index] > -10) {
                    velX[index] = 0;
                }
                if (velY[index] < 10 && velY[index] > -10) {
                    velY[index] = 0;
                }
                int cost3 = tileCost(GameCanvas.toTile(posX[index]), GameCanvas.toTile(posY[index]));
                // If the ground is more than 4 below the unit, it falls: a carrier goes to state 7
                // and loses 8 steps, others go to state 2. Altitude is not lowered here; the fall
                // states take it down by 4 per tick.
                if (cost3 < altitude[index] - 4) {
                    int heightIssue = (flags[index] & 0x20) != 0 ? 1 : 0;
                    if (heightIssue != 0) {
                        setPosition(index, 7);
                        playTone(1, 8, 1);
                        bonusScore += 8;
                        setStepCount(index, getStepCount(index) - 8);
                        if (getStepCount(index) <= 0) {
                            flags[index] &= ~0x20; // disable bit 5
                            if (index == playerIndex) {
                                board.setAnimation(6, -1);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    setPosition(index, 2);
                    playTone(1, 12, 1);
                    return;
                }
                altitude[index] = (byte)cost3;
        }
    }

    /**
     * Steers a unit along pathTables toward the waypoint stored in packedCoords[slot], then runs
     * updateUnit. Units in state 255 or with bit 31 set are skipped completely, including physics.
     */
    private static void moveUnit(int index, int slot) {
        int i;
        if (getState(index) == 255) {
            return;
        }
        if ((flags[index] & Integer.MIN_VALUE) != 0) {
            return;
        }
        int direction = (byte) getFacing(index);
        // With no facing yet, the unit picks the nearest node over the first two path tables. The
        // squared distance uses whole pixels (>> 8) held in longs so it cannot overflow.
        if (direction == -1) {
            int bestSide = -1;
            long bestScore = Long.MAX_VALUE;
            for (i = 0; i < 2; ++i) {
                for (int w = 0; w < pathTables[i].length; ++w) {
                    long dist;
                    int node = pathTables[i][w];
                    long dx = posX[node] - posX[index];
                    long dy = posY[node] - posY[index];
                    dx >>= 8;
                    dy >>= 8;
                    if ((dist = dx * dx + dy * dy) >= bestScore) continue;
                    bestScore = dist;
                    direction = (byte) w;
                    bestSide = i;
                }
            }
            setAnimFrame(index, bestSide);
            setFacing(index, direction);
            int node = pathTables[bestSide][direction];
            drawHeart(slot, posX[node] >> 8, posY[node] >> 8);
        } else if (getState(index) == 9) {
        } else {
            int side = getAnimFrame(index);
            int blockedForward = (flags[index] & 0x20) != 0 ? 1 : 0;
            int forceReturn = (flags[index] & 0x40) != 0 ? 1 : 0;
            int state = getState(index);
            int targetX = GameCanvas.toPixel(getPackedX(slot));
            int targetY = GameCanvas.toPixel(getPackedY(slot));
            int dx = targetX - posX[index];
            int dy = targetY - posY[index];
            int distance = GameCanvas.abs(dx) + GameCanvas.abs(dy);
            // When the unit is within detectRange of the waypoint, it moves on to the next node.
            // Non-carriers (bit 5 clear) advance up the path, and carriers walk back down it.
            if (distance < detectRange) {
                // Bit 6 marks a return to a saved spot: the unit snaps there and waits until the
                // cell it was blocked by (the flag byte of the slot) is free again.
                if (forceReturn != 0) {
                    posX[index] = GameCanvas.toPixel(getPackedX(slot));
                    posY[index] = GameCanvas.toPixel(getPackedY(slot));
                    velX[index] = 0;
                    velY[index] = 0;
                    int newFacing = blockedForward != 0 ? 5 : 0;
                    state = newFacing;
                    int owner = getPackedFlag(slot);
                    if (cellOwners[owner] == -1) {
                        flags[index] &= -193; // ~0xC0 -> disable bits 6&7
                        drawHeart(slot, getOffsetA(slot), getOffsetB(slot));
                        if (blockedForward == 0) {
                            --direction;
                        } else {
                            ++direction;
                        }
                        setFacing(index, direction);
                    }
                } else {
                    // At the last node, a non-carrier waits a random 10 to 14 ticks, counted in
                    // the step field. Bit 4 marks the waiting.
                    if (direction == pathTables[side].length - 1 && getStepCount(index) < MathUtil.randomInt(10, 14)) {
                        flags[index] |= 0x10;
                        setStepCount(index, getStepCount(index) + 1);
                    } else {
                        if (blockedForward == 0) {
                            if (direction < pathTables[side].length - 1) {
                                ++direction;
                                flags[index] &= -17; // ~0x10 -> disable bit 4
                            }
                        } else if (direction > 0) {
                            --direction;
                            flags[index] &= -17; // ~0x10 -> disable bit 4
                        } else {
                            flags[index] |= 0x10;
                            setPosition(index, 9);
                            side = MathUtil.randomIndex(pathTables.length);
                        }
                    }
                    setAnimFrame(index, side);
                    setFacing(index, direction);
                    int node = pathTables[side][direction];
                    drawHeart(slot, GameCanvas.toTile(posX[node]), GameCanvas.toTile(posY[node]));
                }
            } else {
                // The direction vector is scaled by the square root of the Manhattan distance,
                // then capped by the carry or walk speed.
                int scale = GameCanvas.sqrtInt(GameCanvas.abs(dx) + GameCanvas.abs(dy));
                int _velX = GameCanvas.scale(dx, scale);
                int _velY = GameCanvas.scale(dy, scale);
                if (state == 6) {
                    _velX = GameCanvas.limit(_velX, Layout.carrySpeed);
                    _velY = GameCanvas.limit(_velY, Layout.carrySpeed);
                } else {
                    _velX = GameCanvas.limit(_velX, Layout.walkSpeed);
                    _velY = GameCanvas.limit(_velY, Layout.walkSpeed);
                }
                if (forceReturn != 0) {
                    int idx = blockedForward != 0 ? direction - 1 : direction + 1;
                    // This upper bound lets idx equal the path length. Bit 7 makes a single
                    // sidestep of up to 5120 units, perpendicular to the path segment, and is then
                    // cleared.
                    if ((flags[index] & 0x80) != 0 && direction >= 0 && direction < pathTables[side].length && idx >= 0 && idx <= pathTables[side].length) {
                        int n1 = posX[direction] >> 8;
                        int n2 = posY[direction] >> 8;
                        int n3 = posX[idx] >> 8;
                        int n4 = posY[idx] >> 8;
                        n4 -= n2;
                        n3 = -(n3 - n1);
                        dy = GameCanvas.abs(n4) + GameCanvas.abs(n3);
                        int sqrRoot = GameCanvas.sqrtInt(dy);
                        if (sqrRoot > 0) {
                            n4 = GameCanvas.scale(n4, sqrRoot);
                            n3 = GameCanvas.scale(n3, sqrRoot);
                            n4 = GameCanvas.limit(n4, 5120);
                            n3 = GameCanvas.limit(n3, 5120);
                            drawHeart(slot, GameCanvas.toTile(posX[index] + n4), GameCanvas.toTile(posY[index] + n3));
                        }
                        flags[index] &= -129; // ~0x80 -> disable bit 7
                    }
                    velX[index] = _velX;
                    velY[index] = _velY;
                } else {
                    velX[index] = _velX;
                    velY[index] = _velY;
                }
            }
            int facing = getDirection(index);
            int nx = velX[index];
            int ny = velY[index];
            // The larger velocity axis sets the facing: 0 up, 1 right, 2 down, 3 left. Any
            // movement makes the state walking (1), or 6 when carrying.
            if (ny * ny > nx * nx) {
                if (ny < 0) {
                    state = 1;
                    facing = 0;
                } else if (ny > 0) {
                    state = 1;
                    facing = 2;
                }
            } else if (nx < 0) {
                state = 1;
                facing = 3;
            } else if (nx > 0) {
                state = 1;
                facing = 1;
            }
            if (state == 0 || state == 5) {
                state = blockedForward != 0 ? 5 : 0;
            } else if (state == 1 && blockedForward != 0) {
                state = 6;
            }
            // States are only re-set when they change, so running animations do not restart each
            // tick.
            if (getState(index) != state || getDirection(index) != facing) {
                setPosition(index, state);
                setSlotState(index, facing);
            }
            // cellOwners lets one unit hold each cardGrid cell. If a unit enters a cell held by a
            // unit with the opposite carry status, it sets bits 6 and 7 and records the cell and
            // its own position so it can step aside and come back. A cell the unit has left is
            // released.
            if ((flags[index] & 0xC0) == 0) {
                int n1 = posX[index] >> 8;
                int n2 = posY[index] >> 8;
                flags[index] &= -193; // ~0xC0 -> disable bits 6&7
                for (i = 0; i < cellOwners.length; ++i) {
                    if (MathUtil.isInArea(n1, n2, cardGrid[i])) {
                        if (cellOwners[i] != -1 && cellOwners[i] != index) {
                            int _i = (flags[cellOwners[i]] & 0x20) != 0 ? 1 : 0;
                            if ((blockedForward ^ _i) != 0) {
                                flags[index] |= 0xC0;
                                setPackedFlag(slot, i);
                                setPackedOffsets(slot, n1, n2);
                            }
                            break;
                        }
                        cellOwners[i] = index;
                        break;
                    }
                    if (cellOwners[i] != -1 && cellOwners[i] == index) {
                        cellOwners[i] = -1;
                    }
                }
            }
        }
        updateUnit(index);
    }
}
