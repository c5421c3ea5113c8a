package app.game;
import java.util.Random;

// Last part of the game form class. The members it uses from the other parts are:
//   private static final String[] tagNames
//   private final void reportEmpty()
//   private final void tickAnimation()
//   private static int centerDistance(int i, int i1, int i2)
//   private static void computeStep(int[] is, int i, int i1, int i2, int i3, int i4)
//   private final void drawBoard()
//   private void drawHints()
//   private void packTiles()
//   private void addLives(int i)
//   private final void applyAction(int bt)
//   private void saveState(int i)
//   private boolean isLocked2(int i)
public class CardBattleView extends BaseScreen {
    public static int screenHeight = 216;
    public static final int[] cardMode = {0, 0, 0, 2, 1};
    public static final int[] moveCodes = {-1, 1, 2, 65537, 131073, 196609, 262145};
    public static final int[] multipliers = {0, 2, 2, 3, 4, 8, 30};
    private static Random random = new Random();
    public static final int[] cardSizes = {0, 0, 48, 3, 0, 0, 5, 17, 18};
    private static final int[][] patternTable = {{65536, 1, 2, 3, 4}, {0, 1, 3, 4, 5}, {0, 65536, 131072, 65537, 131073},
            {0, 65536, 131072, 196608, 5}, {8, 9, 10, 11, 12}, {9, 10, 11, 12, 0}};
    protected int offsetX;
    protected int bonusCount;
    protected int cardX;
    protected int cardY;
    protected int frameCount;
    protected int homeY;
    public int credit;
    public int mode;
    private int comboCard;
    private int cardStyle;
    private int busy;
    private int actionFlag;
    private int hintFlagA;
    private int autoPlay;
    private int hintFlagD;
    private int dealFlag;
    private int deckIndex;
    private int dragOffsetX;
    private int dragOffsetY;
    private float alpha2;
    private float angle;
    private int colorA;
    private int activeIndex;
    private int bonusBase;
    private int codeC;
    private int bonusIndex2;
    private int bonusStep;
    private int cardCount;
    private int phase;
    private int faceUpCount;
    protected int frame;
    protected int count;
    protected boolean finished3;
    protected int frameSize;
    protected int pointerY;
    protected int idleCount;
    protected int cursorX2;
    protected int cursorY;
    protected boolean dragging;
    protected boolean dirty3;
    protected int cursor2;
    private int[] deck = new int[208];
    private int[] slots = new int[5];
    private int[] handFlags = new int[5];
    private int[] bufferA;
    private int[] bufferB;
    private ralrarex.android.math.geom.Vector2 anchor;
    private int[] flipFlags;
    private int cycleIndex;
    private long elapsedTime;
    private int hintCount;
    private int comboCount2;
    private int flashCount;
    private int[] combo;
    private boolean gameOver;
    private int averageLoad;
    private int frameTimer;

    public final int computeResult() {
        int result = -2;
        // Mode 2 gives -1, and mode 1 in one of the four listed frames gives -2. Every other case,
        // including any other mode, gives 1.
        if (mode == 2) {
            result = -1;
        } else if (mode != 1 || frame != 262145 && frame != 262146 && frame != 524289 && frame != 393218) {
            result = 1;
        }
        return result;
    }

    protected final boolean isLocked(int index) {
        boolean result = true;
        // Valid indexes are 0 to 4, one per hand slot. The result is true only when the flag is
        // exactly 1.
        if (index > 4 || index < 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return handFlags[index] != 1 ? false : result;
    }

    protected final void setMode2(int mode) {
        // Only 0 and 1 are accepted.
        if (mode < 0 || mode > 1) {
            throw new IllegalArgumentException();
        }
        this.bonusStep = mode;
    }

    @Override
    public final boolean isReady() {
        return super.isReady();
    }

    public final void onInput(int input) {
        addLives(input);
        if (mode == 1) {
            drawBoard();
        }
    }

    @Override
    public final boolean onExit() {
        return true;
    }

    public final void shiftCycle(int delta) {
        // Leaving either end goes to the opposite end rather than wrapping by remainder, so 5 + 2
        // gives 0. getTitle indexes tagNames with cycleIndex, so tagNames needs at least
        // patternTable.length entries.
        cycleIndex += delta;
        if (cycleIndex > patternTable.length - 1) {
            cycleIndex = 0;
        } else if (cycleIndex < 0) {
            cycleIndex = patternTable.length - 1;
        }
    }

    protected final void handleAction(int action) {
        // Acts only when the item count is above zero and isLocked2 allows the action.
        if (action != -1 && Game.itemBag.getCount(action) > 0 && isLocked2(action)) {
            actionFlag = 1;
            if (action == 0) {
                Game.playSound(7);
                Game.saveData.values[28] = 1;
                hintFlagA = 1;
                applyAction(786433);
                frame = 655362;
                reportEmpty();
                drawHints();
            } else if (action == 1) {
                // With autoPlay on, every hold is cleared first, so all five slots are replaced.
                if (autoPlay == 1) {
                    for (int j = 0; j < 5; j++) {
                        handFlags[j] = 0;
                    }
                }
                Game.playSound(7);
                Game.saveData.values[28] = 1;
                hintFlagD = 1;
                int free = 4;
                faceUpCount = 0;
                int up = 0;
                for (int slot = 0; slot < 5; slot++) {
                    int idx = 0;
                    // Searches only the dealt cards deck[0..deckIndex). A slot whose card is not
                    // found is left unchanged and is not counted.
                    while (idx < deckIndex) {
                        if (slots[slot] != deck[idx]) {
                            idx++;
                            continue;
                        }
                        int target;
                        // Held cards go to the last five dealt positions from deckIndex-5 upward,
                        // and replaced cards from deckIndex-1 downward. The replaced cards
                        // therefore end up together at deck[deckIndex-faceUpCount..deckIndex).
                        if (handFlags[slot] == 1) {
                            target = deckIndex - 1 - free;
                            flipFlags[slot] = 0;
                            free--;
                        } else {
                            target = deckIndex - 1 - up;
                            flipFlags[slot] = 1;
                            up++;
                            slots[slot] = 327680;
                            faceUpCount++;
                        }
                        int tmp = deck[idx];
                        deck[idx] = deck[target];
                        deck[target] = tmp;
                        break;
                    }
                }
                // Replaced cards are shuffled together with the undealt rest of a 52-card deck.
                // With deckIndex 10 and faceUpCount 3, pool is 45 and base is 7, so swaps reach
                // deck[7..51].
                int pool = 52 - deckIndex + faceUpCount;
                int base = deckIndex - faceUpCount;
                for (int swap = 0; swap < faceUpCount; swap++) {
                    int offset = Math.abs(random.nextInt()) % pool;
                    // An offset equal to swap is moved by 6 plus half the pool. For example, with
                    // pool 45, swap 0 and offset 0, it becomes (6 + 22) % 45 = 28.
                    if (swap == offset) {
                        offset += 6;
                        offset = (offset + (pool >> 1)) % pool;
                    }
                    int tmp = deck[base + swap];
                    deck[base + swap] = deck[base + offset];
                    deck[offset + base] = tmp;
                }
                packTiles();
                drawBoard();
                // A comboCard of -1 skips setting up the next-card animation.
                if (comboCard != -1) {
                    comboCard = deck[deckIndex];
                    bufferA[0] = 3840;
                    bufferA[1] = 1760;
                    cardCount = 20;
                    computeStep(bufferB, 240, 110, 214, 110, 20);
                }
                applyAction(786434);
                frame = 655363;
                reportEmpty();
                drawHints();
            } else if (action == 2) {
                Game.playSound(7);
                Game.saveData.values[28] = 1;
                dealFlag = 1;
                Game.itemBag.status = 5;
                comboCard = deck[deckIndex];
                applyAction(786435);
                bufferA[0] = 3840;
                bufferA[1] = 1760;
                cardCount = 20;
                computeStep(bufferB, 240, 110, 214, 110, 20);
                frame = 655365;
                reportEmpty();
                drawHints();
            }
            // Any action that passes the check is consumed, including values other than 0 to 2.
            Game.itemBag.use(action);
        }
    }

    public final void updateTimer() {
        saveState(phase);
        if (phase == 4) {
            Game.saveData.values[7] += Game.saveData.values[16];
            // The total is capped at 999999999. values[16] is cleared after being added so it is
            // counted only once.
            if (Game.saveData.values[7] > 999999999) {
                Game.saveData.values[7] = 999999999;
            }
            Game.saveData.values[16] = 0;
        }
    }

    public final int getCardTotal() {
        return deckIndex;
    }

    protected final int getStyle() {
        return cardStyle;
    }

    public final String getTitle() {
        return tagNames[cycleIndex];
    }

    public final void updateDrag() {
        if (busy == 0 && !dirty3 && !dragging && idleCount < 20) {
            int dx = frameSize - cardX;
            int dy = pointerY - cardY;
            // These are squared distances: below 100 means within 10 units of the card, and above
            // 25 means more than 5 units away.
            if (dx * dx + dy * dy < 100) {
                dragOffsetX = RandomSource.touchX - cursorX2;
                dragOffsetY = RandomSource.touchY - cursorY;
                alpha2 = offsetX;
                angle = bonusCount;
                anchor.x = 99.0F - alpha2;
                anchor.y = 105.0F - angle;
                // A zero-length vector is not normalized.
                if (anchor.x != 0.0F || anchor.y != 0.0F) {
                    anchor.normalize();
                }
                // The radius is 21 for style 2 and 36 otherwise.
                int radius = (int) ((cardStyle == 2 ? 14 : 24) * 1.5);
                colorA = centerDistance((int) alpha2, (int) angle, radius);
                activeIndex = colorA;
                dragging = true;
                dirty3 = true;
            } else if (idleCount < 10 && dx * dx + dy * dy > 25) {
                dragging = true;
                dragOffsetX = RandomSource.touchX - cursorX2;
                dragOffsetY = RandomSource.touchY - cursorY;
                alpha2 = offsetX;
                angle = bonusCount;
                anchor.x = cardX - frameCount;
                anchor.y = cardY - homeY;
                if (anchor.x != 0.0F || anchor.y != 0.0F) {
                    anchor.normalize();
                }
                anchor.x = 0.0F;
                anchor.y = 0.0F;
            }
        }
        // Checks for a press on the first idle tick without testing busy.
        if (!dragging && !dirty3 && idleCount == 1) {
            int dx = frameSize - cardX;
            int dy = pointerY - cardY;
            if (dx * dx + dy * dy < 100) {
                dragOffsetX = RandomSource.touchX - cursorX2;
                dragOffsetY = RandomSource.touchY - cursorY;
                alpha2 = offsetX;
                angle = bonusCount;
                anchor.x = 99.0F - alpha2;
                anchor.y = 105.0F - angle;
                if (anchor.x != 0.0F || anchor.y != 0.0F) {
                    anchor.normalize();
                }
                int radius = (int) ((cardStyle == 2 ? 14 : 24) * 1.5);
                colorA = centerDistance((int) alpha2, (int) angle, radius);
                activeIndex = colorA;
                dragging = true;
                dirty3 = true;
            }
        }
    }

    public final void refresh() {
        int[] buffer = Game.buffer;
        tickAnimation();
    }

    public final boolean isFinished() {
        return finished3;
    }

    public final void resetStats2() {
        elapsedTime = 0L;
        hintCount = 0;
        comboCount2 = 0;
        flashCount = 0;
        combo = new int[5];
        gameOver = false;
        averageLoad = 0;
        frameTimer = 0;
    }

    @Override
    public String toString() {
        String text;
        // Modes 1 to 3 append a mode-specific value, while mode 4 and unknown modes print only the
        // mode.
        switch (mode) {
            case 1:
                text = "GameForm:" + mode + ":" + frame;
                break;
            case 2:
                text = "GameForm:" + mode + ":" + codeC;
                break;
            case 3:
                text = "GameForm:" + mode + ":" + bonusBase;
                break;
            case 4:
                text = "GameForm:" + mode;
                break;
            default:
                text = "GameForm:" + mode;
                break;
        }
        return text;
    }

    public final int getScore() {
        return bonusIndex2;
    }
}
