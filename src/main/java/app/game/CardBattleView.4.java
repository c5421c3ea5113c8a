package app.game;

/**
 * Screen that plays timed card and sprite sequences. Positions in sprites and cardPos are in 1/16
 * pixel, as the comparisons against Display.getHeight() << 4 and >> 4 show; field 3 of each row is
 * that row's state.
 */
public class CardBattleView extends BaseScreen {
    public int credit;
    public int mode;

    private int[][] cardPos;
    private int[][] sprites;

    public static int baseScore;
    /**
     * Rows are picked by (actionId & 15) - 1 in sequence 0, so the low four bits of actionId must
     * be 1 or 2 there. Field 6 to field 7 gives the cardPos rows used, two in either row.
     */
    public static final int[][] layouts = {
            {800,160,656,0,0,0,1,9,10},
            {832,160,1088,1,0,0,1,6,7}};
    //x, y, speed, state, -, -, firstFrame, lastFrame, -
    public static final int[] cardPositions = {0,0,416,2,0,0,5,15,16};
    /**
     * Sprite rows 1..5 in the order sequence 1 advances them, one every 4 ticks.
     */
    public static final int[] spreadOrder = { 3,4,1,2,5 };
    /**
     * Frames 5..17 span 13 cardPos rows, so cardPos needs at least 13 rows in sequence 2.
     */
    public static final int[] cardSizes= {0,0,48,3,0,0,5,17,18};
    /**
     * Sprite rows 1..5 in the order sequence 2 steps them, one every 4 ticks.
     */
    public static final int[] layoutD = { 1,3,4,5,2 };
    /**
     * Field 1 (-240, i.e. -15 px) is where sprite 1 stops in sequence 4, and field 2 (192) is
     * where cardPos[0] stops. Frames 1..12 mean cardPos rows 1..11 copy row 0's y.
     */
    public static final int[] endLayout = {416,-240,192,5,0,0,1,12,13};
    /**
     * Only field 2 (48) is read here. Sequence 3 stops its two halves at 48+80 = 128 and 48-80 =
     * -32.
     */
    public static final int[] buttonLayout = {192,0,48,4,0,0,2,3,4};
    /**
     * Indexed by (actionId & 15) - 1 in sequence 12, so the low four bits must be 1..3. That
     * sequence passes field 6 as both first and last frame.
     */
    public static final int[][] buttonLayouts = {

            {832,160,576,6,0,1,11,-1,10},
            {960,160,240,7,0,1,13,-1,12},
            {1184,160,560,8,0,1,11,-1,10}};
    /**
     * Resting x for sprites 0..4 in sequence 10. Index p+1 only works because that loop stops at p
     * = 3.
     */
    public static final int[] cardOffsets = {48,1168,1904,416,1728};
    private int betIndex;
    private int actionId;
    private int finished2;
    private int dirX;
    private boolean dirty2;
    private int counterA;
    private int handIndex;
    private int dealIndex;
    private int dealCount;
    private int drawIndex;
    private int timerC;
    private int countdownA;
    private int countdownB;
    private int handCount;
    private int hasExtraCue;
    private int bonusIndex2;
    private int dirY;
    private int drawLimit;
    private int drawStep;

    // Advances the current sequence by one tick; bits 16-19 of actionId select the sequence.
    private final void advance() {
        int startIdx;
        int endIdx;
        int p;
        int t;
        int frame;
        if (actionId > 0) {
            // The key 1048576 (bit 20) skips a waiting sequence the same way in every case. Once
            // betIndex drops to its threshold and dirX is still 0, a frame with no press resets
            // betIndex to threshold+1. The decrement at the end then puts it back on the
            // threshold, so the timer t stops until the key is pressed. A press sets dirX = 1, so
            // this check runs only once per sequence.
            switch((actionId >> 16)&15){
                case 9:
                    if (sprites[0][3] == 1) {
                        counterA--;
                        if (counterA <= 0) {
                            sprites[0][3]++;
                            sprites[0][1] = 2960;
                            finished2 = 1;
                            counterA = 8;
                            // 589826 is sequence 9 (9 << 16 = 589824) with low bits 2. Only that
                            // variant gets the second sprite and the other sound.
                            if (actionId != 589826)
                                Game.playSound(14);
                            else {
                                Game.playSound(13);
                            }
                        }
                    } else if (sprites[0][3] == 2) {
                        counterA--;
                        if (counterA <= 0) {
                            sprites[0][3]++;
                        }
                    }

                    if(actionId == 589826){
                        if (sprites[1][3] == 1) {
                            if (sprites[0][3] == 3) {
                                sprites[1][3]++;
                                counterA = 8;
                            }
                        } else if (sprites[1][3] == 2) {
                            counterA--;
                            if (counterA <= 0) {
                                sprites[1][3]++;
                            }
                        } else if (sprites[1][3] == 3) {
                            // Gravity acts only while the sprite is above the bottom edge.
                            // Velocity drops 88 per tick and y -= velocity, so it rises and then
                            // falls.
                            if (sprites[1][1] < Display.getHeight() << 4) {
                                sprites[1][2] -= 88;
                            }
                            sprites[1][1] -= sprites[1][2];
                            // It lands only on the way down (velocity < 0) once past 2160 (135
                            // px), and is clamped there so it cannot overshoot.
                            if (sprites[1][2] < 0 && sprites[1][1] >= 2160) {
                                sprites[1][3]++;
                                sprites[1][1] = 2160;
                                hasExtraCue = 1;
                            }
                        }
                    }
                    break;
                case 5:
                case 6:
                    break;
                case 11: {
                    // countdownB is shared by all three sprites. A sprite leaving state 1 bumps
                    // the next sprite's state and restarts the count at 10, so they drop one after
                    // another. Only the third landing sets finished2.
                    for(p=0; p<3;p++) {
                        if (sprites[p+0][3] != 3) {
                            if (sprites[p+0][3] == 2) {
                                sprites[p+0][2] += 88;
                                sprites[p+0][1] += sprites[p+0][2];
                                Display.getHeight();
                                Display.getHeight();
                                // Falling sprites stop at credit, so credit must be a y in the
                                // same 1/16 px units.
                                if (sprites[p+0][1] >= credit) {
                                    sprites[p+0][3]++;
                                    sprites[p+0][1] = credit;
                                    if(p+0 == 2)
                                        finished2 = 1;
                                }
                            } else if (sprites[p+0][3] == 1) {
                                countdownB--;
                                if (countdownB <= 0) {
                                    sprites[p+0][3]++;
                                    if (p+0 < 2) {
                                        sprites[p+0+1][3]++;
                                        countdownB = 10;
                                    }
                                }
                            }
                        }
                    }
                }
                break;
                case 8:
                    if (sprites[0][3] == 3) {
                    } else if (sprites[0][3] == 2) {
                    } else if (sprites[0][3] == 1) {
                        sprites[0][1] += sprites[0][2];
                        // The sprite rises at its own speed until it reaches baseScore, which is
                        // also in 1/16 px. It is clamped there, and finished2 marks the end.
                        if (sprites[0][1] >= baseScore) {
                            sprites[0][3]++;
                            sprites[0][1] = baseScore;
                            finished2 = 1;
                        }
                    }
                    break;
                case 7:
                    if (sprites[0][3] == 3) {
                        // Bounce loop. Velocity starts at 24 and loses 2 per tick, so the sprite
                        // goes up 24+22+...+2 = 156 units and comes back. It drops to state 2 once
                        // y reaches 3040 (190 px) again. States 2 and 3 alternate with no end.
                        sprites[0][1] -= sprites[0][2];
                        sprites[0][2] -= 2;
                        if (sprites[0][1] >= 3040) {
                            sprites[0][3]--;
                            sprites[0][1] = 3040;
                            timerC = 15;
                        }
                    } else if (sprites[0][3] == 2) {
                        timerC--;
                        if (timerC <= 0) {
                            sprites[0][3]++;
                            sprites[0][2] = 24;
                        }
                    } else if (sprites[0][3] == 1) {
                        sprites[0][1] -= sprites[0][2];
                        if (sprites[0][1] <= 3040) {
                            sprites[0][3]++;
                            sprites[0][1] = 3040;
                            timerC = 15;
                        }
                    }

                    // Sprites 1 and 2 copy sprite 0's y every tick; their own y values are
                    // overwritten.
                    sprites[1][1] = sprites[0][1];
                    sprites[2][1] = sprites[0][1];
                    if (sprites[3][3] != 3) {
                        if (sprites[3][1] < Display.getHeight() << 4) {
                            sprites[3][2] -= 88;
                        }
                        sprites[3][1] -= sprites[3][2];
                        if (sprites[3][3] == 1) {
                            // finished2 is set at the top of the arc, when velocity turns
                            // negative, not when the sprite lands.
                            if (sprites[3][2] < 0) {
                                sprites[3][3]++;
                                finished2 = 1;
                            }
                        } else if(sprites[3][3]==2) {
                            // The fall ends below baseScore, and y is clamped to it.
                            if (sprites[3][1] > baseScore) {
                                sprites[3][3]++;
                                sprites[3][1] = baseScore;
                            }
                        }
                    }
                    break;
                case 12:
                    t = 30-betIndex;
                    if(dirX == 0) {
                        if (betIndex <= 14) {
                            if (KeyInput.isPressed(1048576)) {
                                dirX = 1;
                                finished2 = 0;
                                sprites[1][3] = 3;
                                sprites[0][3] = 4;
                                cardPos[0][3] = 5;
                            } else {
                                betIndex = 15;
                            }
                        }
                    }

                    if(sprites[1][3] == 3){
                        sprites[1][0] -= sprites[1][2];
                    }else{
                        if(sprites[1][3] == 2){
                        }else if(sprites[1][3] == 1){
                            sprites[1][0] -= sprites[1][2];
                            if(sprites[1][0] <= buttonLayouts[(actionId&15)-1][0]){
                                sprites[1][3]++;
                                sprites[1][0] = buttonLayouts[(actionId&15)-1][0];
                            }
                        }
                    }
                    // Moves cardPos[0] on from 3 to 4 every tick, so state 3 never lasts past one
                    // frame here.
                    if(cardPos[0][3] == 3) {
                        cardPos[0][3] = 4;
                    }

                    stepAnimation(sprites[0]);

                    // t = 30 - betIndex counts up by one per tick because betIndex falls by one
                    // each tick.
                    if(advanceFrames(cardPos, buttonLayouts[(actionId&15)-1][6], buttonLayouts[(actionId&15)-1][6], t)==1) {
                        finished2 = 1;
                    }
                    break;
                case 10: {
                    if(dirX == 0) {
                        // At bonusIndex2 >= 999 only sprite 0 is used, and input is taken only
                        // after it has settled in state 3. The countdown is then reset to 40.
                        if(bonusIndex2 >= 999){
                            if (sprites[0][3] == 3) {
                                if (KeyInput.isPressed(1048576)) {
                                    dirX = 1;
                                    betIndex = 40;
                                    countdownA = 6;
                                    finished2 = 0;
                                    hasExtraCue = 0;
                                    sprites[0][3] = 4;
                                }else {
                                    if(betIndex <= 40)
                                        betIndex = 41;
                                }
                            }
                        }else {
                            if (betIndex <= 40) {
                                if (KeyInput.isPressed(1048576)) {
                                    dirX = 1;
                                    countdownA = 6;
                                    finished2 = 0;
                                    hasExtraCue = 0;
                                    sprites[0][3] = 4;
                                    sprites[0][2] = 160;
                                } else {
                                    betIndex = 41;
                                }
                            }
                        }
                    }

                    if(sprites[0][3] == 6){
                    }else if(sprites[0][3] == 5){
                        sprites[0][2] += 88;
                        sprites[0][0] -= sprites[0][2];
                        // -3840 is 240 px past the left edge. The sprite speeds up by 88 per tick
                        // until it is clamped there and parked in state 6.
                        if(sprites[0][0] <= -3840){
                            sprites[0][3]++;
                            sprites[0][0] = -3840;
                        }
                    }else if(sprites[0][3] == 4){
                        countdownA--;
                        // Every 7 ticks (the count runs from 6 down below 0) the next sprite joins
                        // the exit, so the rows leave in a chain.
                        if(countdownA < 0){
                            countdownA = 6;
                            sprites[1][3] = 4;
                            sprites[1][2] = 160;
                        }
                        sprites[0][2] += 88;
                        sprites[0][0] -= sprites[0][2];
                        if(sprites[0][0] <= -3840){
                            sprites[0][3]++;
                            sprites[0][0] = -3840;
                        }
                    }else if(sprites[0][3]==3){
                    }else if(sprites[0][3]==2) {
                        countdownA--;
                        if(countdownA <= 0){
                            sprites[0][3]++;
                            sprites[1][3]++;
                        }
                    }else if(sprites[0][3]==1){
                        sprites[0][0] -= sprites[0][2];
                        // Slides left at a fixed speed to cardOffsets[0] (48). It then waits
                        // countdownA = 10 ticks in state 2 before releasing sprite 1.
                        if(sprites[0][0] <= cardOffsets[0]){
                            sprites[0][3]++;
                            sprites[0][0] = cardOffsets[0];
                            finished2 = 1;
                            countdownA = 10;
                        }
                    }

                    if(bonusIndex2 < 999){
                        // Sprites 1..4 share countdownA with sprite 0, so the exit chain stays at
                        // 7-tick spacing along all five rows.
                        for (p = 0; p < 4; p++) {
                            if (sprites[p+1][3] == 6) {
                            } else if (sprites[p+1][3] == 5) {
                                sprites[p+1][2] += 88;
                                sprites[p+1][0] -= sprites[p+1][2];
                                if (sprites[p+1][0] <= -3840) {
                                    sprites[p+1][3]++;
                                    sprites[p+1][0] = -3840;
                                }
                            } else if (sprites[p+1][3] == 4) {
                                countdownA--;
                                if (countdownA < 0) {
                                    sprites[p+1][3]++;
                                    countdownA = 6;
                                    if (p+1 < 4) {
                                        sprites[p+1+1][3] = 4;
                                        sprites[p+1+1][2] = 160;
                                    }
                                }
                                sprites[p+1][2] += 88;
                                sprites[p+1][0] -= sprites[p+1][2];
                                if (sprites[p+1][0] <= -3840) {
                                    sprites[p+1][3]++;
                                    sprites[p+1][0] = -3840;
                                }
                            } else if (sprites[p+1][3] == 3) {
                            } else if (sprites[p+1][3] == 2) {
                                // In state 2 velocity keeps falling below zero, so x grows back
                                // until it reaches its cardOffsets slot and is clamped.
                                sprites[p+1][2] -= 88;
                                sprites[p+1][0] -= sprites[p+1][2];
                                if (sprites[p+1][0] >= cardOffsets[p+1]) {
                                    sprites[p+1][3]++;
                                    sprites[p+1][0] = cardOffsets[p+1];
                                }
                            } else if (sprites[p+1][3] == 1) {
                                sprites[p+1][2] -= 88;
                                sprites[p+1][0] -= sprites[p+1][2];
                                // The sprite turns once velocity reaches 0 and starts the next
                                // sprite. The last sprite instead sets hasExtraCue.
                                if (sprites[p+1][2] <= 0) {
                                    sprites[p+1][3]++;
                                    if (p+1 < 4) {
                                        sprites[p+1+1][3]++;
                                    } else {
                                        hasExtraCue = 1;
                                    }
                                }
                            }
                        }
                    }

                }
                break;
                case 1:
                    startIdx = cardPositions[6];
                    endIdx = cardPositions[7];

                    // Same wait-for-key pattern with a 15-tick threshold. t = 70 - betIndex is the
                    // frame timer passed to advanceFrames.
                    t = 70-betIndex;
                    if(dirX == 0) {
                        if (betIndex <= 15) {
                            if (KeyInput.isPressed(1048576)) {
                                dirX = 1;
                                finished2 = 0;
                                handIndex = 3;
                                sprites[0][3] = 4;
                                {
                                    p = 0;
                                    // One cardPos row per frame from startIdx to endIdx. With
                                    // 5..15 that is rows 0..10, so cardPos needs at least 11 rows.
                                    for (frame = startIdx; frame <= endIdx; frame++) {
                                        cardPos[p][3] = 5;
                                        p++;
                                    }
                                }
                            } else {
                                betIndex = 16;
                            }
                        }
                    }

                    // After the skip, sprites 1..5 fly off in fixed directions at their own speeds
                    // and are never stopped.
                    if(handIndex == 3){
                        sprites[1][0] -= sprites[1][2];
                        sprites[1][1] -= sprites[1][2];
                        sprites[2][0] += sprites[2][2];
                        sprites[2][1] -= sprites[2][2];
                        sprites[3][0] -= sprites[3][2];
                        sprites[4][0] += sprites[4][2];
                        sprites[5][1] -= sprites[5][2];
                    }else{
                        if(handIndex == 2){
                        }else if(handIndex == 1){
                            handCount--;
                            if(handCount <= 0){
                                handCount = 4;
                                // dirY indexes spreadOrder, so it must be 0 on entry. At 5 the
                                // reveal is done and handIndex 2 holds.
                                sprites[spreadOrder[dirY]][3]++;
                                dirY++;
                                if(dirY >= 5) {
                                    handIndex++;
                                }
                            }
                        }
                    }
                    stepAnimation(sprites[0]);

                    if(advanceFrames(cardPos, cardPositions[6], cardPositions[7], t)==1) {
                        finished2 = 1;
                    }
                    break;
                case 4:{
                    startIdx = endLayout[6];
                    endIdx = endLayout[7];
                    if(dirX == 0) {
                        if (betIndex <= 20) {
                            if (KeyInput.isPressed(1048576)) {
                                dirX = 1;
                                finished2 = 0;
                                cardPos[0][3] = 4;
                                sprites[0][3] = 4;
                                sprites[1][3] = 3;
                            } else {
                                betIndex = 21;
                            }
                        }
                    }
                    if(cardPos[0][3] == 5){
                    }else if(cardPos[0][3] == 4){
                        // Falls 80 per tick (5 px) until the top passes the bottom of the screen.
                        // The rows after it then copy its y through the loop below.
                        cardPos[0][1] += 80;
                        if((cardPos[0][1] >> 4) > (Display.getHeight()))
                            cardPos[0][3]++;
                        // the following cards share the first card's y
                        p=1;
                        for(t=startIdx+1;t<=endIdx;t++) {
                            cardPos[p][1] = cardPos[0][1];
                            p++;
                        }
                    }else if(cardPos[0][3] == 3){
                        // Rows 5 and 0 are skipped. They carry the positions that rows 1..4 and
                        // 6..11 start from, so cardPos needs at least 12 rows here.
                        for(p=1;p<5;p++) {
                            extendSequence(cardPos, p);
                        }
                        for(p=6;p<12;p++) {
                            extendSequence(cardPos, p);
                        }
                    }else if(cardPos[0][3] == 2){
                        // drawLimit delays the spread by 8 ticks after cardPos[0] stops.
                        drawLimit--;
                        if(drawLimit <= 0){
                            cardPos[0][3]++;
                            for(p=1;p<5;p++) {
                                cardPos[p][3] = 1;
                                cardPos[p][0] = cardPos[0][0];
                            }
                            for(p=6;p<12;p++) {
                                cardPos[p][3] = 1;
                                cardPos[p][0] = cardPos[5][0];
                            }
                        }
                    }else if(cardPos[0][3] == 1){
                        cardPos[0][0] -= cardPos[0][2];
                        // Row 5 stays 1664 (104 px) to the right of row 0. The same offset is
                        // applied again after the clamp so the pair does not drift apart.
                        cardPos[5][0] = 1664+cardPos[0][0];
                        if(cardPos[0][0] <= endLayout[2]){
                            cardPos[0][3]++;
                            cardPos[0][0] = endLayout[2];
                            cardPos[5][0] = 1664+endLayout[2];
                            drawLimit = 8;
                        }
                    }
                    // State 4 keeps the sprite rising with no limit. It is checked before the
                    // state-3 branch, so a sprite that just reached 4 does not move twice in one
                    // tick.
                    if (sprites[1][3] == 4) {
                        sprites[1][1] -= 160;
                    }
                    if (sprites[1][3] == 3) {
                        sprites[1][1] -= 160;
                        if (sprites[1][1] < -3200) {
                            sprites[1][3]++;
                        }
                    } else if (sprites[1][3] == 2) {
                    } else if (sprites[1][3] == 1) {
                        sprites[1][1] += sprites[1][2];
                        if (sprites[1][1] > endLayout[1]) {
                            sprites[1][3]++;
                            sprites[1][1] = endLayout[1];
                            finished2 = 1;
                        }
                    }

                    if(sprites[0][3] == 5){
                    }else if(sprites[0][3] == 4){
                        sprites[0][1] += 80;
                        // dirty2 is set once sprite 0 has left the bottom of the screen in the
                        // skip path.
                        if((sprites[0][1] >> 4) > (Display.getHeight())) {
                            sprites[0][3]++;
                            dirty2 = true;
                        }
                    }else{
                        stepAnimation(sprites[0]);
                    }
                }
                break;
                case 3:
                    if(dirX == 0) {
                        if (betIndex <= 20) {
                            if (KeyInput.isPressed(1048576)) {
                                dirX = 1;
                                finished2 = 0;
                                cardPos[0][3] = 4;
                                cardPos[1][3] = 4;
                                sprites[0][3] = 4;
                            } else {
                                betIndex = 21;
                            }
                        }
                    }
                    if(cardPos[0][3] == 4){
                        cardPos[0][0] -= cardPos[0][2];
                    }else if(cardPos[0][3] == 2){
                        drawStep--;
                        if(drawStep <= 0){
                            cardPos[0][3]++;
                        }
                    }else if(cardPos[0][3] == 1){
                        cardPos[0][0] -= cardPos[0][2];
                        // The left half slides in to 128 and waits drawStep = 8 ticks. Only then,
                        // in state 3, does the right half start moving.
                        if(cardPos[0][0] <= buttonLayout[2]+80){
                            cardPos[0][3]++;
                            cardPos[0][0] = buttonLayout[2]+80;
                            drawStep = 8;
                        }
                    }
                    if(cardPos[1][3] == 4){
                        cardPos[1][0] += cardPos[1][2];
                    }else if(cardPos[1][3] == 2){
                        cardPos[1][0] += cardPos[1][2];
                        if(cardPos[1][0] >= buttonLayout[2]-80){
                            cardPos[1][3]++;
                            cardPos[1][0] = buttonLayout[2]-80;
                            // finished2 comes when the right half reaches -32. After the skip both
                            // halves keep moving apart with no clamp.
                            finished2 = 1;
                        }
                    }else if(cardPos[1][3] == 1 && cardPos[0][3] == 3){
                        cardPos[1][3]++;
                    }
                    // Sprites 1 and 2 follow the two halves at fixed offsets of 64 and 1488 (4 and
                    // 93 px).
                    sprites[1][0] = cardPos[0][0]+64;
                    sprites[2][0] = cardPos[1][0]+1488;
                    stepAnimation(sprites[0]);
                    break;
                case 2:{
                    startIdx = cardSizes[6];
                    endIdx = cardSizes[7];
                    t = 70-betIndex;
                    if(dirX == 0) {
                        if (betIndex <= 17) {
                            if (KeyInput.isPressed(1048576)) {
                                dirX = 1;
                                finished2 = 0;
                                {
                                    p = 0;
                                    for (frame = startIdx; frame <= endIdx; frame++) {
                                        cardPos[p][3] = 5;
                                        p++;
                                    }
                                }
                                dealCount = 4;
                                dealIndex = 0;
                                // drawIndex 0 makes the first step fire on the first tick (0 - 1
                                // <= 0), then every 4 ticks after that.
                                drawIndex = 0;
                                sprites[0][3] = 4;
                            } else {
                                betIndex = 18;
                            }
                        }
                    }

                    if(dealCount == 5){
                    }else{
                        if(dealCount == 4){
                            drawIndex--;
                            if(drawIndex <= 0){
                                drawIndex = 4;
                                // On skip, each layoutD sprite in turn has its state set to 0
                                // rather than advanced. dealCount 5 then ends the stepping.
                                sprites[layoutD[dealIndex]][3] = 0;
                                dealIndex++;
                                if(dealIndex >= 5) {
                                    dealCount++;
                                }
                            }
                        }else{
                            if(dealCount == 3){
                            }else if(dealCount == 2){
                                sprites[2][0] -= sprites[2][2];
                                // Sprite 2 slides in to 848 (53 px) and is clamped. dealCount 3
                                // then holds until the skip.
                                if(sprites[2][0] <= 848){
                                    dealCount++;
                                    sprites[2][0] = 848;
                                }
                            }else if(dealCount == 1){
                                drawIndex--;
                                if(drawIndex <= 0){
                                    drawIndex = 4;
                                    sprites[layoutD[dealIndex]][3]++;
                                    dealIndex++;
                                    if(dealIndex >= 5) {
                                        dealCount++;
                                    }
                                }
                            }
                        }
                    }
                    stepAnimation(sprites[0]);

                    if(advanceFrames(cardPos, cardSizes[6], cardSizes[7], t)==1) {
                        finished2 = 1;
                    }
                }
                break;
                case 0:
                    startIdx = layouts[(actionId&15)-1][6];
                    endIdx = layouts[(actionId&15)-1][7];

                    t = 50-betIndex;
                    if(dirX == 0) {
                        if (betIndex <= 15) {
                            if (KeyInput.isPressed(1048576)) {
                                dirX = 1;
                                finished2 = 0;
                                sprites[1][3] = 3;
                                sprites[0][3] = 4;
                                p = 0;
                                for (frame = startIdx; frame <= endIdx; frame++) {
                                    cardPos[p][3] = 5;
                                    p++;
                                }
                                // On skip, betIndex goes back to 50, so after this tick's
                                // decrement t = 50 - 49 restarts at 1.
                                betIndex = 50;
                            } else {
                                betIndex = 16;
                            }
                        }
                    }
                    if(sprites[1][3] == 3){
                        sprites[1][0] -= sprites[1][2];
                    }else{
                        if(sprites[1][3] == 2){
                        }else if(sprites[1][3] == 1){
                            sprites[1][0] -= sprites[1][2];
                            if(sprites[1][0] <= layouts[(actionId&15)-1][0]){
                                sprites[1][3]++;
                                sprites[1][0] = layouts[(actionId&15)-1][0];
                            }
                        }
                    }

                    stepAnimation(sprites[0]);

                    if(advanceFrames(cardPos, layouts[(actionId&15)-1][6], layouts[(actionId&15)-1][7], t)==1) {
                        finished2 = 1;
                    }
                    break;
            }
            // Runs for every sequence, including 5 and 6 which do nothing else. Each case's timer
            // t and its wait threshold depend on this one-per-tick step.
            betIndex--;
        }
    }
}
