package app.game;

import java.io.IOException;

import app.core.GameState;
import app.state.PlayerResources;
import game.util.GameUtil;
import ralrarex.android.form.Form;
import ralrarex.android.geom.Vector2;
import ralrarex.android.util.LocaleUtil;
import ralrarex.android.util.StringUtil;

/**
 * This screen runs a card game played from five hand slots. A slot card can be thrown onto the
 * pile when it matches the pile's top card (bonus) by kind or by rank. After each deal the five
 * slots are scored as a poker-style hand. update() drives everything as a state machine keyed on
 * mode and, in mode 1, on frame.
 */
public class CardBattleView extends BaseScreen {
    public static int baseScore;
    public static boolean touchSelected;
    public static final int[][] offsets = {{0, 0}, {12, 8}, {0, 8}, {0, 0}, {0, 0}};
    public static int screenWidth = 240;
    public static int screenHeight = 216;
    public static final int[] cardMode = {0, 0, 0, 2, 1};
    /**
     * Indexed by the hand rank 0 to 6 worked out in update(); a scored hand looks up entries 1 to
     * 6.
     */
    public static final int[] moveCodes = {-1, 1, 2, 0x00010001, 0x00020001, 0x00030001, 0x00040001};
    public static final int[] multipliers = {0, 2, 2, 3, 4, 8, 30};
    public static final int[][] layouts = {
            {800, 160, 0x0290, 0, 0, 0, 1, 9, 10}, {832, 160, 0x0440, 1, 0, 0, 1, 6, 7}
    };
    public static final int[] cardPositions = {0, 0, 0x01A0, 2, 0, 0, 5, 15, 16};
    public static final int[] fillOrder = {3, 4, 1, 2, 5};
    public static final int[] cardSizes = {0, 0, 48, 3, 0, 0, 5, 17, 18};
    public static final int[] layoutD = {1, 3, 4, 5, 2};
    public static final int[] buttonLayout = {0x00C0, 0, 48, 4, 0, 0, 2, 3, 4};
    public static final int[] cardOffsets = {0x0030, 0x0490, 0x0770, 0x01A0, 0x06C0};
    public static final int[][] buttonLayouts = {
            {0x0340, 0xa0, 0x0240, 6, 0, 1, 11, -1, 10}, {0x03c0, 0xa0, 0x00f0, 7, 0, 1, 13, -1, 12},
            {0x04a0, 0xa0, 0x0230, 8, 0, 1, 11, -1, 10}
    };
    public static boolean hintShown = false;
    protected int offsetX;
    protected int offsetY;
    protected int lastOffsetX;
    protected int lastOffsetY;
    protected int posX;
    protected int posY;
    protected int prevPosX;
    protected int prevPosY;
    protected boolean finished;
    protected Form activeDialog;
    public int mode;
    private int comboCount;
    private int bonus;
    private int comboCard;
    private int cardStyle;
    private int betAmount;
    private long bestChain;
    private int baseScore2;
    private int blockedB;
    private int busy;
    private boolean aceHigh;
    private int inputMode;
    private int savedCounter;
    private int clickLock;
    private boolean hasPlayable;
    private int hintFlagA;
    private int dirty2;
    private int firstPlay;
    private int hintFlagD;
    private int hintFlagC;
    private int canUseA;
    private int canUseB;
    private SubForm buttonA;
    private SubForm buttonC;
    private SubForm buttonD;
    private SubForm choiceForm;
    private SubForm buttonE;
    private int tickCount;
    private int menuState;
    private int deckIndex;
    public int bonusIndex;
    private int autoRepeatTimer;
    private int animTick4;
    private int blinkState;
    private float scale;
    private int dragOffsetX;
    private int dragOffsetY;
    private float alpha2;
    private float angle;
    private int colorA;
    private int activeIndex;
    private int colorD;
    private float arcHeight;
    private boolean dirty;
    private int canUseC;
    private int bonusBase;
    private int waitFrames;
    private int bonusIndex2;
    private int cardCount;
    private int betIndex;
    private int actionId;
    private int betLimit;
    private int betMin;
    private int badgeOffset;
    private int phase;
    private int holdFlag;
    private int cursorX2;
    private int maxCursorX;
    private int cursorX;
    private boolean hasHit;
    private boolean prevHeld;
    private boolean wasTouching;
    private int hintTimer;
    private int cellHeight;
    protected int frame;
    protected int layoutX;
    protected int layoutY;
    protected boolean touching;
    protected int touchAreaX;
    protected int touchAreaY;
    protected int touchFrames;
    protected int grabX;
    protected int grabY;
    protected boolean dragging;
    protected boolean throwing;
    protected int cursor2;
    protected boolean isLoaded;
    private int[] deck = new int[208];
    /**
     * -1 marks an empty slot. Otherwise kind and rank are packed into one int and read with
     * highNibble and lowNibble. Kind 4 matches any pile card, and kind 5 never scores.
     */
    private int[] slots = new int[5];
    /**
     * 1 marks a slot whose card may be played onto the pile this turn; 0 marks one that may not.
     */
    private int[] handFlags = new int[5];
    /**
     * -1 means no hint. Otherwise the value steps through 0, 1 and 2, one per logic step, and then
     * stays at 2.
     */
    private int[] handHints = new int[5];
    private int[] bufferA;
    private int[] bufferB;
    private int[] badges;
    private Vector2 anchor;
    private boolean inPulse;
    private boolean stopping;
    private int lastPointX;
    private int lastPointY;
    /**
     * Holds the five ranks during hand evaluation. It is sorted in place there, so afterwards its
     * entries no longer line up with slot indices.
     */
    private int[] reelSpeeds;
    private int[] handKinds;
    /**
     * Indexed by rank, so it needs at least 13 entries and every rank must lie in 0 to 12.
     */
    private int[] rankCounts;
    private long nextSecondTime;
    private int hintCount;
    private int comboCount2;
    private int flashCount;
    /**
     * A ring of per-second frame counts. flashCount is the next write position, and a zero entry
     * counts as no sample.
     */
    private int[] combo;
    private boolean gameOver;
    private int averageLoad;
    private int bonusFrames;
    /**
     * The number of logic steps to run per display frame, cycled by bonusFrames. It must hold at
     * least one entry before the first per-second sample is taken.
     */
    private int[] levelPattern;

    /**
     * Runs one display frame, which may hold one or two logic steps depending on the measured
     * frame rate. It returns the sound state while a kind-99 screen is pending and the result of
     * opening form 27 when a stamina refill is due. Otherwise it returns true.
     */
    @Override
    public boolean update() throws IOException {
        boolean result = true;
        // A requested stage change is applied once, at the top of the frame; -1 marks that none is
        // pending.
        if (bonusIndex != -1) {
            setStage(bonusIndex);
            bonusIndex = -1;
        }
        // While a kind-99 screen is pending no game logic runs, and the frame only reports whether
        // the sound has finished.
        if (pendingScreen != null && pendingScreen.kind == 99) {
            result = SoundHelper.isDone();
        } else {
            // When a refill is due, all game logic for this frame is skipped.
            if (!gameState.resources.isStaminaRefillDue()) {
                // This is counted per display frame, not per logic step, so the blink toggles
                // every 10 frames whatever the step pattern.
                animTick4--;
                if (animTick4 <= 0) {
                    animTick4 = 10;
                    blinkState = blinkState + 1 & 1;
                }
                // Once a second, average the recent frame counts and pick how many logic steps each frame runs
                if (nextSecondTime < System.currentTimeMillis()) {
                    nextSecondTime = System.currentTimeMillis() + 1000L;
                    // hintCount is the number of frames seen in the second that just ended. It
                    // restarts at 1 because the current frame counts towards the next second.
                    comboCount2 = hintCount;
                    hintCount = 1;
                    combo[flashCount] = comboCount2;
                    flashCount = (flashCount + 1) % combo.length;
                    // The sum starts at 1, not 0, so the average is (1 + sum) / samples. With
                    // samples of 14 and 16 that is 31 / 2 = 15.
                    averageLoad = 1;
                    int samples = 0;
                    for (int index = 0; index < combo.length; index++) {
                        if (combo[index] > 0) {
                            samples++;
                            averageLoad += combo[index];
                        }
                    }
                    if (samples > 0) {
                        averageLoad /= samples;
                        // gameOver here only flags an average below 15 frames per second.
                        this.gameOver = averageLoad < 15;
                        if (averageLoad <= 12) {
                            // At 12 or fewer frames per second, every frame runs two logic steps.
                            levelPattern = new int[]{2};
                        } else {
                            bonusFrames = 0;
                            if (averageLoad < 18) {
                                // From 13 to 17 the pattern has one entry per frame: (20 -
                                // average) / 2 of them are 2 and the rest are 1. At 15 that gives
                                // 15 entries with two 2s, so 17 steps every 15 frames. At 13 it
                                // gives three 2s, so 16 steps.
                                levelPattern = new int[averageLoad];
                                for (int index = 0; index < levelPattern.length; index++) {
                                    if (index < (20 - averageLoad) / 2) {
                                        levelPattern[index] = 2;
                                    } else {
                                        levelPattern[index] = 1;
                                    }
                                }
                                // Swapping each entry with a random position spreads the double
                                // steps across the second.
                                for (int index = 0; index < levelPattern.length; index++) {
                                    GameUtil.swap(levelPattern, index, GameUtil.randomInt(levelPattern.length));
                                }
                            } else {
                                // At 18 or more frames per second, every frame runs exactly one
                                // step.
                                levelPattern = new int[]{1};
                            }
                        }
                    } else {
                        // With no samples yet, the pattern is left as it was.
                        this.gameOver = false;
                    }
                } else {
                    hintCount++;
                }
                boolean lowRate = this.gameOver;
                // The modulo keeps the index inside the pattern even when a shorter pattern has
                // replaced a longer one, because bonusFrames is reset only when the average is
                // above 12.
                bonusFrames = (bonusFrames + 1) % levelPattern.length;
                int steps = levelPattern[bonusFrames];
                for (int step = 0; step < steps; step++) {
                    // If the screen stops being active part way through a frame, the remaining
                    // steps of that frame are dropped.
                    if (!GameState.isActive(this)) {
                        return result;
                    }
                    // The modulo wraps tickCount from Integer.MAX_VALUE - 1 to 0, so it never goes
                    // negative.
                    tickCount = (tickCount + 1) % Integer.MAX_VALUE;
                    if (mode == 1) {
                        // While a combo card is active, bufferA moves by bufferB every step for
                        // cardCount steps. It then snaps to a fixed point, and cardCount is set to
                        // -1 to stop the movement.
                        if (comboCard != -1 && cardCount != -1) {
                            bufferA[0] += bufferB[0];
                            bufferA[1] += bufferB[1];
                            cardCount--;
                            if (cardCount <= 0) {
                                cardCount = -1;
                                bufferA[0] = 3424;
                                bufferA[1] = 1760;
                            }
                        }
                        for (int slot = 0; slot < 5; slot++) {
                            if (handHints[slot] != -1 && handHints[slot] != 2) {
                                handHints[slot]++;
                                if (handHints[slot] > 2) {
                                    handHints[slot] = 2;
                                }
                            }
                        }
                        // Every 10 steps betMin flips between 0 and 1 and the hints are redrawn;
                        // badgeOffset mirrors it.
                        betLimit--;
                        if (betLimit <= 0) {
                            betLimit = 10;
                            betMin = betMin + 1 & 1;
                            drawHints();
                        }
                        badgeOffset = betMin;
                    }
                    // The step after the buttonE form was opened restores the saved inputMode and
                    // sets screenState back to 0.
                    if (menuState == 1) {
                        menuState = 0;
                        inputMode = savedCounter;
                        gameState.screenState = 0;
                    }
                    boolean proceed;
                    // Key 8 is ignored while clickLock is 1, which lasts from round start until
                    // the hand is fully dealt.
                    if (gameState.wasPressed(8) && clickLock == 0) {
                        menuState = 1;
                        savedCounter = inputMode;
                        inputMode = 0;
                        gameState.screenState = 2;
                        proceed = openForm(buttonE);
                    } else {
                        // cursorX grows by 3 per step up to maxCursorX. Once it passes the halfway
                        // point, cursorX2 is refreshed from deck[cardStyle] when counter 14 is 0,
                        // 1 or 2.
                        cursorX = (int) (cursorX + 3.0);
                        if (cursorX > maxCursorX / 2) {
                            if (gameState.counters.values[14] == 0) {
                                cursorX2 = deck[cardStyle];
                            }
                            if (gameState.counters.values[14] == 1 || gameState.counters.values[14] == 2) {
                                cursorX2 = deck[cardStyle];
                            }
                        }
                        if (cursorX > maxCursorX) {
                            cursorX = maxCursorX;
                            hasHit = false;
                        }
                        // Every break out of this block skips the final proceed = true. The step
                        // then ends with proceed false, and update returns after endFrame without
                        // running further steps this frame.
                        update: {
                            // A pending wait uses up the whole step in every mode, so no state
                            // below advances until it reaches 0.
                            if (waitFrames > 0) {
                                waitFrames--;
                                proceed = true;
                            } else if (mode == 1) {
                                // 0x00020001 is the start of a round. Record 10 counts entries
                                // into this state and is capped at 999999999. clickLock stays 1
                                // until dealing finishes.
                                if (frame == 0x00020001) {
                                    showLevel();
                                    gameState.counters.values[12] = 0;
                                    gameState.counters.values[3] = 0;
                                    gameState.records.values[10]++;
                                    if (gameState.records.values[10] > 999999999) {
                                        gameState.records.values[10] = 999999999;
                                    }
                                    gameState.counters.values[28] = 0;
                                    clickLock = 1;
                                    setupRound();
                                    drawBoard();
                                    drawHints();
                                    packTiles();
                                    gameState.resources.multiplier = 0;
                                    frame = 0x00020002;
                                } else if (frame == 0x00030001) {
                                    gameState.counters.values[3] = 0;
                                    waitFrames = 0;
                                    loadDeck();
                                    shuffleDeck();
                                    resetCounters();
                                    firstPlay = 1;
                                    busy = 0;
                                    clearCardCounts();
                                    actionId = 0;
                                    betIndex = 0;
                                    setBonusBase(1);
                                    inputMode = 0;
                                    for (int slot = 0; slot < 5; slot++) {
                                        handHints[slot] = -1;
                                    }
                                    drawBoard();
                                    packTiles();
                                    waitFrames = 8;
                                    frame = 0x00020002;
                                } else if (frame == 0x00020002) {
                                    // One card is dealt per pass, with a 4-step wait between
                                    // passes. This state repeats until slot 4 holds a card whose
                                    // kind is not 5.
                                    dealNext();
                                    waitFrames = 4;
                                    drawPiles();
                                    drawTableau();
                                    if ((slots[4] >> 16 & 0xf) != 5 && slots[4] != -1) {
                                        resetRound();
                                        inputMode = 1;
                                        clickLock = 0;
                                        frame = 0x00040001;
                                        phase = 3;
                                        saveState(2);
                                    }
                                } else if (frame == 0x00040001) {
                                    // This works out which slots may be played onto the pile card
                                    // in bonus. With no pile card (-1), all five slots are
                                    // flagged, empty ones included. Against a kind-4 or kind-5
                                    // pile card, every occupied slot is flagged. Otherwise a slot
                                    // qualifies if it has the same kind, the same rank, or is
                                    // itself kind 4. A hint already at 2 is not restarted.
                                    hasPlayable = false;
                                    for (int slot = 0; slot < 5; slot++) {
                                        handFlags[slot] = 0;
                                    }
                                    if (bonus == -1) {
                                        hasPlayable = true;
                                        for (int slot = 0; slot < 5; slot++) {
                                            handFlags[slot] = 1;
                                            handHints[slot] = 0;
                                        }
                                    } else {
                                        int bonusKind = highNibble(bonus);
                                        int bonusRank = bonus & 0xf;
                                        if (bonusKind != 4 && bonusKind != 5) {
                                            for (int slot = 0; slot < 5; slot++) {
                                                int kind = highNibble(slots[slot]);
                                                int rank = lowNibble(slots[slot]);
                                                if (slots[slot] != -1 && (kind == bonusKind || rank == bonusRank || kind == 4)) {
                                                    hasPlayable = true;
                                                    handFlags[slot] = 1;
                                                    if (handHints[slot] != 2) {
                                                        handHints[slot] = 0;
                                                    }
                                                }
                                            }
                                        } else {
                                            hasPlayable = true;
                                            for (int slot = 0; slot < 5; slot++) {
                                                if (slots[slot] != -1) {
                                                    handFlags[slot] = 1;
                                                    handHints[slot] = 0;
                                                }
                                            }
                                        }
                                    }
                                    drawPiles();
                                    drawTableau();
                                    // An option flag of 1 leaves the matching canUse value as it
                                    // was. A is withdrawn once 51 cards have been played. B stays
                                    // open on the first play; after that it needs the deck index
                                    // below 52 and at least one unplayable slot. C needs the deck
                                    // index below 52.
                                    if (this.hintFlagA != 1) {
                                        canUseA = 1;
                                        if (comboCount >= 51) {
                                            canUseA = 0;
                                        }
                                    }
                                    if (this.hintFlagD != 1) {
                                        canUseB = 1;
                                        if (firstPlay != 1) {
                                            int slot = 0;
                                            int hasUnplayable;
                                            while (true) {
                                                if (slot >= 5) {
                                                    hasUnplayable = 0;
                                                    break;
                                                }
                                                if (handFlags[slot] == 0) {
                                                    hasUnplayable = 1;
                                                    break;
                                                }
                                                slot++;
                                            }
                                            if (deckIndex >= 52 || hasUnplayable == 0) {
                                                canUseB = 0;
                                            }
                                        }
                                    }
                                    if (this.hintFlagC != 1) {
                                        canUseC = 1;
                                        if (deckIndex >= 52) {
                                            canUseC = 0;
                                        }
                                    }
                                    // A set holdFlag skips scoring and goes straight to the
                                    // player's turn.
                                    if (holdFlag == 0) {
                                        for (int rankIndex = 0; rankIndex < 13; rankIndex++) {
                                            this.rankCounts[rankIndex] = 0;
                                        }
                                        for (int slot = 0; slot < 5; slot++) {
                                            this.handKinds[slot] = highNibble(slots[slot]);
                                            this.reelSpeeds[slot] = lowNibble(slots[slot]);
                                        }
                                        // Work out the rank of the hand held in the five slots
                                        int hasWild = 0;
                                        // Any empty slot or kind-5 card ends the scan with rank 0.
                                        // Once all five slots pass, the ranks are sorted ascending
                                        // and counted.
                                        int slot = 0;
                                        int handRank;
                                        while (true) {
                                            if (slot >= 5) {
                                                int[] ranks = this.reelSpeeds;
                                                for (int outer = 0; outer < ranks.length - 1; outer++) {
                                                    for (int inner = ranks.length - 1; inner > outer; inner--) {
                                                        if (ranks[inner] < ranks[inner - 1]) {
                                                            int swap = ranks[inner];
                                                            ranks[inner] = ranks[inner - 1];
                                                            ranks[inner - 1] = swap;
                                                        }
                                                    }
                                                }
                                                for (int index = 0; index < 5; index++) {
                                                    this.rankCounts[this.reelSpeeds[index]]++;
                                                }
                                                aceHigh = false;
                                                // With a kind-4 card in the hand only four of one
                                                // rank can score, and the kind-4 card's own rank is
                                                // counted too. Straights, single-kind hands and full
                                                // houses are not checked.
                                                if (hasWild != 1) {
                                                    int[] sorted = this.reelSpeeds;
                                                    int index = 1;
                                                    int straight;
                                                    while (true) {
                                                        if (index >= 5) {
                                                            straight = 1;
                                                            break;
                                                        }
                                                        // The ranks must be consecutive: each sorted[i] has
                                                        // to equal sorted[0] + i. So 3,4,5,6,7 passes, and
                                                        // any repeated rank fails.
                                                        if (sorted[0] != sorted[index] - index) {
                                                            straight = 0;
                                                            break;
                                                        }
                                                        index++;
                                                    }
                                                    // The sorted ranks 0, 9, 10, 11, 12 also count as a
                                                    // straight. aceHigh is then set, so a single-kind
                                                    // hand with these ranks scores 6 instead of 5.
                                                    if (straight == 0 && sorted[0] == 0 && sorted[1] == 9 && sorted[2] == 10
                                                            && sorted[3] == 11 && sorted[4] == 12) {
                                                        aceHigh = true;
                                                        straight = 1;
                                                    }
                                                    // Bit 1 marks a straight and bit 2 a hand of a
                                                    // single kind. So 1 means straight only, 2 means
                                                    // single kind only, and 3 means both.
                                                    if (straight == 1) {
                                                        handRank = 1;
                                                    } else {
                                                        handRank = 0;
                                                    }
                                                    int[] kinds = this.handKinds;
                                                    int kindIndex = 1;
                                                    int sameKind;
                                                    while (true) {
                                                        if (kindIndex >= 5) {
                                                            sameKind = 1;
                                                            break;
                                                        }
                                                        if (kinds[0] != kinds[kindIndex]) {
                                                            sameKind = 0;
                                                            break;
                                                        }
                                                        kindIndex++;
                                                    }
                                                    if (sameKind == 1) {
                                                        handRank |= 2;
                                                    }
                                                    switch (handRank) {
                                                        case 1:
                                                        case 2:
                                                            break;
                                                        case 3:
                                                            handRank = 5;
                                                            if (aceHigh) {
                                                                handRank = 6;
                                                            }
                                                            break;
                                                        // A hand that is neither a straight nor a single
                                                        // kind scores 3 for three of one rank plus a pair,
                                                        // and 4 for four of one rank. Anything else scores
                                                        // 0, so a lone pair or triple scores nothing.
                                                        default:
                                                            {
                                                                int[] counts = this.rankCounts;
                                                                int pair = 0;
                                                                int triple = 0;
                                                                for (int rankIndex = 0; rankIndex < 13; rankIndex++) {
                                                                    if (counts[rankIndex] == 3) {
                                                                        triple = 1;
                                                                    }
                                                                    if (counts[rankIndex] == 2) {
                                                                        pair = 1;
                                                                    }
                                                                }
                                                                handRank = triple == 1 && pair == 1 ? 3
                                                                        : hasFour(this.rankCounts) ? 4 : handRank;
                                                                break;
                                                            }
                                                    }
                                                    break;
                                                }
                                                handRank = hasFour(this.rankCounts) ? 4 : 0;
                                                break;
                                            }
                                            if (slots[slot] == -1 || this.handKinds[slot] == 5) {
                                                handRank = 0;
                                                break;
                                            }
                                            if (this.handKinds[slot] == 4) {
                                                hasWild = 1;
                                            }
                                            slot++;
                                        }
                                        // busy holds the final rank, 0 to 6. It indexes moveCodes
                                        // and handLabels, and counters 17 to 22 for ranks 1 to 6.
                                        busy = handRank;
                                        // 262146 is 0x00040002, the scoring state below. 393217 is
                                        // 0x00060001, the player's turn.
                                        setFrame(262146);
                                    } else {
                                        setFrame(393217);
                                    }
                                } else if (frame == 262146) {
                                    // Counter 16 + rank is increased and capped. The gain is
                                    // computeScore(1) times the bet, added to baseScore2 under the
                                    // same 999999999 cap. Ranks 1 to 3 play sound 8, and ranks 4
                                    // to 6 play sound 9.
                                    if (busy != 0) {
                                        int index = busy - 1;
                                        gameState.counters.values[index + 17]++;
                                        if (gameState.counters.values[index + 17] > 999999999) {
                                            gameState.counters.values[index + 17] = 999999999;
                                        }
                                        int gain = computeScore(1) * betAmount;
                                        baseScore2 += gain;
                                        if (baseScore2 > 999999999) {
                                            baseScore2 = 999999999;
                                        }
                                        if (busy > 0 && busy <= 3) {
                                            gameState.playSound(8);
                                        } else {
                                            gameState.playSound(9);
                                        }
                                        applyAction(CardBattleView.moveCodes[busy]);
                                        setFrame(655361);
                                        showLevel();
                                        gameState.showMessage(formatArgs("\u9054\u6210:<0>!", handLabels[busy]), formatIndexed("+<0>\u679a", gain));
                                        busy = 0;
                                        // With nothing playable, the phase is set and saved now.
                                        // The animation state that follows ends the game on the
                                        // same condition.
                                        if (!hasPlayable) {
                                            setPhase(4);
                                            saveState(2);
                                        }
                                    } else if (hasPlayable) {
                                        setFrame(393217);
                                    } else {
                                        // No scoring hand and no playable card ends the game.
                                        finishGame();
                                    }
                                } else if (frame == 393217) {
                                    // justPressed is 1 only on the step where isLoaded turns true.
                                    int justPressed;
                                    if (this.isLoaded && !prevHeld) {
                                        cursor2 = RandomSource.pointerY;
                                        justPressed = 1;
                                    } else {
                                        justPressed = 0;
                                    }
                                    prevHeld = this.isLoaded;
                                    if (this.touching) {
                                        int pointX = RandomSource.pointerX;
                                        int pointY = RandomSource.pointerY;
                                        int currentPointX = RandomSource.pointerX;
                                        int startX = this.grabX;
                                        int currentPointY = RandomSource.pointerY;
                                        int startY = this.grabY;
                                        int currentX = offsetX;
                                        int previousX = lastOffsetX;
                                        int currentY = offsetY;
                                        int previousY = lastOffsetY;
                                        if (justPressed == 0) {
                                            boolean wasDown = this.wasTouching;
                                        }
                                        // The card's centre is its offset plus (21, 30). Both drop
                                        // circles have radius 55 (3025 = 55 squared), centred on
                                        // (120, 130) and (120, 115). An offset of (99, 100) puts
                                        // the centre at (120, 130), inside the first circle.
                                        int centerX = offsetX + 21;
                                        int centerY = offsetY + 30;
                                        // The card counts as thrown once its centre is inside either drop circle
                                        inPulse = (120.0F - centerX) * (120.0F - centerX) + (130.0F - centerY) * (130.0F - centerY) <= 3025.0F
                                                || (120.0F - centerX) * (120.0F - centerX) + (115.0F - centerY) * (115.0F - centerY)
                                                <= 3025.0F;
                                        int areaX = this.touchAreaX;
                                        int areaPointX = RandomSource.pointerX;
                                        int areaY = this.touchAreaY;
                                        int areaPointY = RandomSource.pointerY;
                                        touchFrames++;
                                        gameState.effects.items[23].start();
                                    }
                                    lastOffsetX = offsetX;
                                    lastOffsetY = offsetY;
                                    this.wasTouching = this.touching;
                                    // Key 1 << 20 throws the selected card without touch. It acts
                                    // only when that card is playable and nothing is already
                                    // moving. The start point is x = 3 + 48 per slot at y 172, so
                                    // slot 2 starts at (99, 172), directly below the target (99,
                                    // 105).
                                    if (KeyInput.isHeld(1048576) && !finished && !throwing && !this.touching && !dragging && handFlags[cardStyle] == 1) {
                                        finished = false;
                                        this.grabX = cardStyle * 48 + 3;
                                        this.grabY = 172;
                                        dragOffsetX = this.grabX;
                                        dragOffsetY = this.grabY;
                                        this.alpha2 = dragOffsetX;
                                        this.angle = dragOffsetY;
                                        anchor.velX = 99 - dragOffsetX;
                                        anchor.velY = 105 - dragOffsetY;
                                        // step() is only ever given a non-zero vector.
                                        if (anchor.velX != 0.0F || anchor.velY != 0.0F) {
                                            anchor.step();
                                        }
                                        // The speed is 21 for the middle slot and 36 for the
                                        // others, because (int) truncates 14 * 1.5 and 24 * 1.5.
                                        int speed = (int) ((cardStyle == 2 ? 14 : 24) * 1.5);
                                        // The returned value is both the throw's total length
                                        // (colorA) and its countdown (activeIndex).
                                        colorA = computeStep(dragOffsetX, dragOffsetY, speed);
                                        activeIndex = colorA;
                                        dragging = true;
                                        throwing = true;
                                        touchSelected = false;
                                    }
                                    // Once touch has ended with the card's centre inside a drop
                                    // circle, the same throw starts from the card's current
                                    // offset.
                                    if (!dragging && inPulse && !throwing && !this.touching) {
                                        dragOffsetX = RandomSource.pointerX - this.grabX;
                                        dragOffsetY = RandomSource.pointerY - this.grabY;
                                        this.alpha2 = offsetX;
                                        this.angle = offsetY;
                                        anchor.velX = 99.0F - this.alpha2;
                                        anchor.velY = 105.0F - this.angle;
                                        if (anchor.velX != 0.0F || anchor.velY != 0.0F) {
                                            anchor.step();
                                        }
                                        int speed = (int) ((cardStyle == 2 ? 14 : 24) * 1.5);
                                        colorA = computeStep((int) this.alpha2, (int) this.angle, speed);
                                        activeIndex = colorA;
                                        dragging = true;
                                        throwing = true;
                                    }
                                    if (dragging && !throwing) {
                                        colorD++;
                                        this.alpha2 += anchor.velX * 24.0F;
                                        this.angle += anchor.velY * 24.0F;
                                    }
                                    if (dragging && !throwing && colorD >= 0) {
                                        throwing = true;
                                        dragOffsetX = RandomSource.pointerX - this.grabX;
                                        dragOffsetY = RandomSource.pointerY - this.grabY;
                                        anchor.velX = 99.0F - this.alpha2;
                                        anchor.velY = 105.0F - this.angle;
                                        if (anchor.velX != 0.0F || anchor.velY != 0.0F) {
                                            anchor.step();
                                        }
                                        int speed = (int) ((cardStyle == 2 ? 14 : 24) * 1.5);
                                        colorA = computeStep((int) this.alpha2, (int) this.angle, speed);
                                        activeIndex = colorA;
                                    }
                                    int landed;
                                    if (throwing) {
                                        int speed = (int) ((cardStyle == 2 ? 14 : 24) * 1.5);
                                        this.alpha2 += anchor.velX * speed;
                                        this.angle += anchor.velY * speed;
                                        float currentAlpha = this.alpha2;
                                        float currentAngle = this.angle;
                                        // The cast applies to activeIndex before the division, so
                                        // this is floating-point. The ratio runs from 1 down to 0,
                                        // and arcHeight rises from 1 to 2 at the midpoint and
                                        // falls back to 1. With colorA 10 and activeIndex 5 it is
                                        // sin(pi / 2) + 1 = 2.
                                        arcHeight = (float) Math.sin((double) activeIndex / colorA * 3.141592653589793) + 1.0F;
                                        // The throw lands on the pass where the countdown reaches
                                        // 0. The movement flags are cleared then, and activeIndex
                                        // ends at -1.
                                        if (activeIndex == 0) {
                                            dragging = false;
                                            inPulse = false;
                                            colorD = 0;
                                            throwing = false;
                                            this.touching = false;
                                            landed = 1;
                                        } else {
                                            landed = 0;
                                        }
                                        activeIndex--;
                                    } else {
                                        landed = 0;
                                    }
                                    // The card grows to 1.2 scale on the step its centre leaves a
                                    // drop circle while isLoaded is true. stopping carries the
                                    // previous step's inPulse.
                                    if (this.isLoaded && !inPulse && stopping) {
                                        scale = 1.2F;
                                    }
                                    stopping = inPulse;
                                    lastPointX = RandomSource.pointerX;
                                    lastPointY = RandomSource.pointerY;
                                    if (!this.isLoaded && !throwing && !dragging && !this.touching) {
                                        scale = 1.0F;
                                    }
                                    prevPosX = posX;
                                    prevPosY = posY;
                                    // choiceForm stays set after it is opened. The next pass
                                    // through this state takes its lastResult, clears the field
                                    // and hands the result to handleAction.
                                    if (choiceForm != null) {
                                        int choice = choiceForm.lastResult;
                                        choiceForm = null;
                                        handleAction(choice);
                                        hintTimer++;
                                    } else if (gameState.wasPressed(12)) {
                                        int optionA = this.hintFlagA;
                                        int optionB = this.hintFlagD;
                                        int optionC = this.hintFlagC;
                                        autoRepeatTimer = 100;
                                        inputMode = 0;
                                        // An option whose flag is 0 but whose canUse value is 0 is
                                        // passed to the form as 2. Other flag values pass through
                                        // unchanged.
                                        if (optionA == 0 && canUseA == 0) {
                                            optionA = 2;
                                        }
                                        if (optionB == 0 && canUseB == 0) {
                                            optionB = 2;
                                        }
                                        if (optionC == 0 && canUseC == 0) {
                                            optionC = 2;
                                        }
                                        choiceForm = SubForm.createCardChoice(optionA, optionB, optionC);
                                        choiceForm.cursor = 0;
                                        openForm(choiceForm);
                                        hintTimer++;
                                    } else if (landed != 0) {
                                        // A landed card that is not playable stays in its slot;
                                        // only hintTimer moves.
                                        if (handFlags[cardStyle] == 1) {
                                            gameState.playEffect(5);
                                            if (firstPlay == 1) {
                                                firstPlay = 0;
                                            }
                                            // A kind-4 card becomes the pile card without adding
                                            // to the played count, which is capped at 52.
                                            if (highNibble(slots[cardStyle]) == 4) {
                                                bonus = slots[cardStyle];
                                            } else {
                                                bonus = slots[cardStyle];
                                                comboCount++;
                                                if (comboCount > 52) {
                                                    comboCount = 52;
                                                }
                                                gameState.counters.values[3] = comboCount;
                                                int level = gameState.counters.values[2];
                                                int total = gameState.counters.values[3];
                                                int best = gameState.records.values[8];
                                                // The total counts cards across levels: 52 for each
                                                // finished level plus this level's count. Level 3
                                                // with 10 played gives 10 + 2 * 52 = 114.
                                                if (level != 1) {
                                                    level--;
                                                    total += level * 52;
                                                }
                                                if (best < total) {
                                                    gameState.records.values[8] = total;
                                                    // Counter 12 is cleared at round start, so the
                                                    // new-best notice shows at most once per round. It
                                                    // also does not show while record 10 is still 1.
                                                    if (gameState.counters.values[12] == 0) {
                                                        gameState.counters.values[12] = 1;
                                                        if (gameState.records.values[10] > 1) {
                                                            openForm(SubForm.createInfoScreen("\u304a\u3081\u3067\u3068\u3046\u3054\u3056\u3044\u307e\u3059!!<br>\u4eca\u307e\u3067\u3067\u6700\u9ad8\u306e\u7d99\u7d9a\u679a\u6570\u3092\u66f4\u65b0<br>\u3057\u307e\u3057\u305f\u3002"));
                                                        }
                                                    }
                                                }
                                                // blockedB only ever rises. The message is shown
                                                // only when the new value exceeds it, and the stored
                                                // value is capped at 999999999.
                                                long l = computeScore(2) * betAmount;
                                                if (l > blockedB) {
                                                    if (l > 999999999L) {
                                                        blockedB = 999999999;
                                                    } else {
                                                        blockedB = (int) l;
                                                    }
                                                    drawStock();
                                                    gameState.showMessage(formatIndexed("\u9054\u6210:<0>\u679a\u9023\u7d9a\u3064\u306a\u304c\u308b!",
                                                            comboCount),
                                                            StringUtil.format(LocaleUtil.localize("+<0>\u679a"),
                                                            String.valueOf(l)));
                                                }
                                            }
                                            slots[cardStyle] = -1;
                                            handFlags[cardStyle] = 0;
                                            handHints[cardStyle] = -1;
                                            drawLabel(cardStyle);
                                            drawHud();
                                            setFrame(393218);
                                            gameState.counters.values[32] = 0;
                                        } else {
                                            hintTimer++;
                                        }
                                    } else {
                                        // Keys 1 << 16 and 1 << 18 move the selection left and
                                        // right with wrap-around, skipping slots not flagged
                                        // playable. The loop stops only on a flagged slot, so at
                                        // least one slot must be flagged.
                                        if (!this.touching && KeyInput.isHeld(65536)) {
                                            autoRepeatTimer = 100;
                                            do {
                                                cardStyle--;
                                                if (cardStyle < 0) {
                                                    cardStyle = 4;
                                                }
                                            } while (handFlags[cardStyle] != 1);
                                        } else if (!this.touching && KeyInput.isHeld(262144)) {
                                            autoRepeatTimer = 100;
                                            do {
                                                cardStyle++;
                                                if (cardStyle > 4) {
                                                    cardStyle = 0;
                                                }
                                            } while (handFlags[cardStyle] != 1);
                                        } else {
                                            autoRepeatTimer--;
                                            if (autoRepeatTimer <= 0) {
                                                autoRepeatTimer = 100;
                                            }
                                        }
                                        hintTimer++;
                                    }
                                } else if (frame == 393218) {
                                    autoRepeatTimer = 100;
                                    waitFrames = 4;
                                    hintTimer = 0;
                                    setFrame(524289);
                                } else if (frame == 524289) {
                                    // All 52 cards have been played: any combo card is dropped and
                                    // the round moves to its closing animation at 0x000A0008.
                                    if (comboCount == 52) {
                                        if (comboCard != -1) {
                                            comboCard = -1;
                                            cardCount = -1;
                                        }
                                        dealNext();
                                        drawTableau();
                                        applyAction(655361);
                                        setFrame(655368);
                                        showLevel();
                                    } else {
                                        // dirty2 is set when state 0x000A0002 sees betIndex equal
                                        // to 30. In that case no card is dealt. Instead 0x40000,
                                        // which has 4 in the bits read by >> 16 & 0xf, goes into
                                        // the first empty slot whose badge is 0. If no such slot
                                        // exists, nothing is added.
                                        if (dirty2 == 1) {
                                            dirty2 = 0;
                                            for (int slot = 0; slot < 5; slot++) {
                                                if (slots[slot] == -1 && badges[slot] == 0) {
                                                    slots[slot] = 262144;
                                                    break;
                                                }
                                            }
                                        } else {
                                            dealNext();
                                            if (comboCard != -1) {
                                                // Each deal while a combo card is active uses up one
                                                // unit of the streak. When the streak runs out, the
                                                // combo card and its movement stop and the streak is
                                                // held at 0.
                                                gameState.resources.streak--;
                                                if (gameState.resources.streak > 0) {
                                                    comboCard = deck[deckIndex];
                                                } else {
                                                    comboCard = -1;
                                                    cardCount = -1;
                                                    gameState.resources.streak = 0;
                                                }
                                            }
                                        }
                                        setPhase(3);
                                        saveState(2);
                                        // 262145 is 0x00040001, which returns to the playability
                                        // check for the new hand.
                                        setFrame(262145);
                                    }
                                } else if (frame == 655361) {
                                    // This and the other animation states wait for advance() to
                                    // report dirty with betIndex at or below 0 before moving on.
                                    this.touching = false;
                                    advance();
                                    if (dirty && betIndex <= 0) {
                                        actionId = 0;
                                        betIndex = 0;
                                        if (hasPlayable) {
                                            waitFrames = 4;
                                            setFrame(393217);
                                            resetRound();
                                        } else {
                                            finishGame();
                                        }
                                    }
                                } else if (frame == 655362) {
                                    if (betIndex == 30) {
                                        dirty2 = 1;
                                    }
                                    advance();
                                    if (dirty && betIndex <= 0) {
                                        betIndex = 0;
                                        actionId = 0;
                                        betIndex = 0;
                                        setFrame(393217);
                                        resetRound();
                                    }
                                } else if (frame == 655363) {
                                    advance();
                                    if (dirty && betIndex <= 0) {
                                        betIndex = 0;
                                        actionId = 0;
                                        betIndex = 0;
                                        waitFrames = 8;
                                        hintTimer = 0;
                                        setFrame(655364);
                                    }
                                } else if (frame == 655364) {
                                    // This replaces the first kind-5 slot card with deck[deckIndex
                                    // - cellHeight], one card per pass with 4 steps between
                                    // passes, until cellHeight reaches 0. With deckIndex 20 and
                                    // cellHeight 3 the slots receive deck[17], deck[18] and
                                    // deck[19], so deckIndex must be at least cellHeight. A pass
                                    // with no kind-5 slot still counts down.
                                    toggleCursor();
                                    for (int slot = 0; slot < 5; slot++) {
                                        if (highNibble(slots[slot]) == 5) {
                                            slots[slot] = deck[deckIndex - cellHeight];
                                            break;
                                        }
                                    }
                                    cellHeight--;
                                    int done = cellHeight > 0 ? 0 : 1;
                                    waitFrames = 4;
                                    drawPiles();
                                    drawTableau();
                                    if (done == 1) {
                                        setFrame(262145);
                                        resetRound();
                                    }
                                } else if (frame == 655365) {
                                    advance();
                                    if (dirty && betIndex <= 0) {
                                        betIndex = 0;
                                        actionId = 0;
                                        betIndex = 0;
                                        setFrame(393217);
                                        resetRound();
                                    }
                                } else if (frame == 655368) {
                                    advance();
                                    if (betIndex <= 0) {
                                        betIndex = 0;
                                        actionId = 0;
                                        betIndex = 0;
                                        // Below 999 the game moves on through 0x000A0009 to
                                        // 0x00020003. At 999 or more the score is finalised, the
                                        // state is reset and a new match starts at 0x00020001.
                                        if (bonusIndex2 < 999) {
                                            setFrame(655369);
                                        } else {
                                            updateScore();
                                            showLevel();
                                            setPhase(4);
                                            saveState(2);
                                            gameState.reset();
                                            resetRound2();
                                            setBonusIndex(2);
                                            startMatch(131073);
                                        }
                                    }
                                } else if (frame == 655369) {
                                    setFrame(131075);
                                } else if (frame == 655370) {
                                    // Each dialog state runs in two phases. First the animation
                                    // plays out and then opens the dialog. On every later pass the
                                    // open dialog decides: state 4 with index 0 resets the game,
                                    // and any other state or index takes the continue path. Both
                                    // paths end this frame's steps.
                                    if (activeDialog != null) {
                                        actionId = 0;
                                        betIndex = 0;
                                        if (activeDialog.getState() == 4 && ((SubForm) activeDialog).selectedIndex == 0) {
                                            activeDialog = null;
                                            resetGame();
                                            proceed = false;
                                            break update;
                                        }
                                        gameState.resources.multiplier = 0;
                                        resetRound2();
                                        setBonusIndex(2);
                                        startMatch(131073);
                                        activeDialog = null;
                                        proceed = false;
                                        break update;
                                    }
                                    advance();
                                    if (betIndex <= 0) {
                                        betIndex = 0;
                                        activeDialog = SubForm.createTopicPage("\u518d\u958b\u3059\u308b\t\uff80\uff9e\uff8c\uff9e\uff99\uff71\uff6f\uff8c\uff9f\u3078");
                                        openForm(activeDialog);
                                    }
                                } else if (frame == 655371) {
                                    if (activeDialog != null) {
                                        if (actionId != 589826) {
                                            gameState.startTrack(14);
                                        } else {
                                            gameState.startTrack(13);
                                        }
                                        actionId = 0;
                                        betIndex = 0;
                                        // While hasBonus() is true the reset path is never taken.
                                        // Track 13 plays only when actionId is 589826.
                                        if (!hasBonus() && activeDialog.getState() == 4 && ((SubForm) activeDialog).selectedIndex == 0) {
                                            activeDialog = null;
                                            resetGame();
                                            proceed = false;
                                            break update;
                                        }
                                        gameState.resources.multiplier = 0;
                                        setBonusIndex(3);
                                        setMenuStage(131073);
                                        activeDialog = null;
                                        proceed = false;
                                        break update;
                                    }
                                    advance();
                                    if (betIndex <= 0) {
                                        betIndex = 0;
                                        activeDialog = SubForm.createTopicPage(hasBonus()
                                                ? "\u518d\u958b\u3059\u308b\t\uff80\uff9e\uff8c\uff9e\uff99\uff71\uff6f\uff8c\uff9f\u3078"
                                                : "\u518d\u958b\u3059\u308b\t\u6b21\u306e\uff79\uff9e\uff70\uff91\u3078");
                                        openForm(activeDialog);
                                    }
                                } else if (frame == 655372) {
                                    if (activeDialog != null) {
                                        actionId = 0;
                                        betIndex = 0;
                                        if (activeDialog.getState() == 4 && ((SubForm) activeDialog).selectedIndex == 0) {
                                            activeDialog = null;
                                            resetGame();
                                            proceed = false;
                                            break update;
                                        }
                                        gameState.resources.multiplier = 0;
                                        gameState.playSound(15);
                                        applyAction(720897);
                                        setBonusIndex(4);
                                        gameState.endGame();
                                        activeDialog = null;
                                        proceed = false;
                                        break update;
                                    }
                                    advance();
                                    if (betIndex <= 0) {
                                        betIndex = 0;
                                        activeDialog = SubForm.createTopicPage("\u518d\u958b\u3059\u308b\t\u6b21\u306e\uff79\uff9e\uff70\uff91\u3078");
                                        openForm(activeDialog);
                                    }
                                }
                                proceed = true;
                            } else if (mode == 3) {
                                // This is the first visit to the bet menu. The bit with value 4 in
                                // counter 27 makes the intro screen appear only once; once the bit
                                // is set, the next pass opens the bet screen instead. Counter 1 is
                                // clamped to elapsedTime() before being passed to setRatio.
                                if (bonusBase == 131073) {
                                    inputMode = 0;
                                    if ((gameState.counters.values[27] & 4) == 0) {
                                        gameState.counters.values[27] |= 4;
                                        proceed = openForm(SubForm.createInfoScreen("\u306f\u3058\u3081\u307e\u3057\u3066!!<br>\u3053\u306e\u30b2\u30fc\u30e0\u306f\u540c\u3058\u30de\u30fc\u30af\u304b\u6570\u5b57\u306e\u30ab\u30fc\u30c9\u3092\u51fa\u3057\u3066\u3044\u304f\u30c8\u30e9\u30f3\u30d7\u30b2\u30fc\u30e0\u3067\u3059\u3002\n\t\u5168\u3066\u306e\u30ab\u30fc\u30c9\u3092\u51fa\u3059\u306b\u306f\u904b\u3068\u5171\u306b\u3001\u3061\u5bc6\u306a\u6226\u7565\u3082\u5fc5\u8981\u306b\u306a\u3063\u3066\u304d\u307e\u3059\u3002\u9811\u5f35\u3063\u3066\u4e0b\u3055\u3044\u306d!!"));
                                    } else {
                                        setMenuStage(131074);
                                        long limit = elapsedTime();
                                        if (gameState.counters.values[1] > limit) {
                                            gameState.counters.values[1] = (int) limit;
                                        }
                                        setRatio(gameState.counters.values[1]);
                                        buttonA = SubForm.createBetScreen();
                                        openForm(buttonA);
                                        proceed = true;
                                    }
                                } else {
                                    // The bet is read from the bet screen's lastResult and
                                    // deducted from totals[0], which is then clamped to 0 to
                                    // 999999999. A balance of 500 with a bet of 30 leaves 470, and
                                    // a bet above the balance leaves 0. bestChain keeps the
                                    // balance after the bet.
                                    if (bonusBase == 131074 && buttonA != null) {
                                        betAmount = buttonA.lastResult;
                                        buttonA = null;
                                        long cost = -betAmount;
                                        long[] totals = gameState.counters.totals;
                                        totals[0] = cost + totals[0];
                                        if (gameState.counters.totals[0] < 0L) {
                                            gameState.counters.totals[0] = 0L;
                                        }
                                        if (gameState.counters.totals[0] > 999999999L) {
                                            gameState.counters.totals[0] = 999999999L;
                                        }
                                        bestChain = gameState.counters.totals[0];
                                        blockedB = 0;
                                        baseScore2 = 0;
                                        setStage(1);
                                        // 131073 is 0x00020001, so the round starts once the bet
                                        // is paid.
                                        setFrame(131073);
                                        showLevel();
                                        gameState.save();
                                    }
                                    proceed = true;
                                }
                            } else if (mode == 2) {
                                // Mode 2 waits on isFinishedState(); a false result stops the
                                // remaining steps of this frame.
                                proceed = isFinishedState();
                            } else if (mode == 4) {
                                advance();
                                if (betIndex <= 0) {
                                    betIndex = 0;
                                    // Once the animation is done, key 1 << 20 starts track 15 and
                                    // restarts the music.
                                    if (KeyInput.isHeld(1048576)) {
                                        gameState.startTrack(15);
                                        SoundHelper.playMusic(gameState.musicId);
                                    }
                                }
                                proceed = true;
                            } else {
                                proceed = true;
                            }
                        }
                        // Runs once per logic step, including after a break out of the block
                        // above.
                        gameState.endFrame();
                        // Cleared at the end of every step, so a hold can only affect scoring in
                        // the same step in which it was set.
                        holdFlag = 0;
                    }
                    // A false proceed ends this frame early, and result is returned as it stood.
                    if (!proceed) {
                        return result;
                    }
                }
                return result;
            }
            // Records the current time and opens form 27 in place of the game logic.
            gameState.resources.setStaminaTimestamp(PlayerResources.now());
            result = openForm(new SubForm(27));
        }
        return result;
    }
}
