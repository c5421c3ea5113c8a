package app.game;

import android.graphics.Bitmap;

import app.base.BaseActivity;
import app.menu.MenuUtil;
import game.Sound;
import ralrarex.android.ui.Bitmap2;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.view.View2;

/**
 * This is the card battle screen. Each frame is drawn into an off-screen board buffer the size of
 * the screen and then copied onto the canvas passed in. mode selects which layout is drawn.
 */
public class CardBattleView extends BaseScreen {

    public static final int[][] cardOffsets = { { 0, 0 }, { 12, 8 }, { 0, 8 }, { 0, 0 }, { 0, 0 } };
    /**
     * These are static, so they are shared by every instance. They are overwritten with the screen
     * size on every draw, and these values hold only until the first frame.
     */
    public static int w = 240;
    public static int h = 216;
    public static final int[] kindOrder = { 0, 0, 0, 2, 1 };
    public static final int[] specialCards = {
        -1, 0x00000001, 0x00000002, 0x00010001, 0x00020001, 0x00030001, 0x00040001
    };
    public static final int[] payouts = { 0, 2, 2, 3, 4, 8, 30 };
    public static final int[][] layoutTable = {
        { 800, 160, 656, 0, 0, 0, 1, 9, 10 },
        { 832, 160, 1088, 1, 0, 0, 1, 6, 7 }
    };
    public static final int defaultCount = CardBattleView.baseScore;
    public static boolean hintShown = false;

    protected int cardX;
    protected int cardY;
    protected Bitmap2 backBuffer;

    /** 1 and 3: card field, 2: double-up game, 4: retry screen with a hint */
    public int mode;

    private int cardCount;
    private int bonus;
    private int flyingCard;
    private int cardStyle;
    private int betAmount;
    private int bonusScore;
    private long bestChain;
    private int baseScore2;
    private int bonusCount2;
    private int actionFlag;
    private int animTick4;
    private int cursorOffsetX;
    private int blinkState;
    private float pulseScale;
    private boolean blinkVisible;
    private float blinkOn;
    private int glowAlpha;
    private float popupX;
    private float popupY;
    private int glowTick;
    private float arcHeight;
    private int bonusPhase;
    private int flipY;
    private int revealState;
    private int guessState;
    private int grid;
    private int winsNeeded;
    private int bonusStep;
    private int bonusState;
    private int flyingFrame;
    private int actionId;
    private int badgeOffset;
    private int lastSlot;
    private Canvas2 boardBuffer;
    private Bitmap2 cardPanel;
    private Canvas2 infoPanel;
    private int hintTimer;
    protected int state;
    protected boolean dragging;
    protected int holdTime;
    protected int grabX;
    protected int grabY;
    protected boolean showPopup;
    protected boolean dirty;
    protected int cursorY;

    /** card codes: kind in bits 16..19, value in bits 0..3 */
    private int[] slots = new int[5];
    private int[] handFlags = new int[5];
    private int[] handHints = new int[5];
    private int[] backupSlots = new int[5];
    private int[][] fieldCards;
    private int[] flyingPos;
    private int[] badges;
    private boolean inPulse;
    private int[] digits;
    private int[] dropY;
    private Bitmap2 popupBitmap;

    /**
     * This draws one frame for the current mode. Locals named w and h inside the popup and drag
     * blocks shadow the static fields. The retry screen in mode 4 reads the static ones.
     */
    public final void draw2(Canvas2 c) throws Exception {
        super.render(c);

        Canvas2 boardCanvas;
        int width = RandomSource.screenWidth();
        int height = RandomSource.screenHeight();
        // The buffers are rebuilt on the first frame, when the screen size changes, or when
        // Game.currentCanvas is null. It is set again at 121 on every frame, so a null here forces
        // a fresh pair of buffers.
        if ((Game.currentCanvas == null) || (this.backBuffer == null) || (this.backBuffer.getWidth() != width) || (this.backBuffer.getHeight() != height)) {
            // Only backBuffer is null-checked, because all four objects are always created
            // together below. Each canvas is disposed before the bitmap it came from is recycled.
            if (this.backBuffer != null) {
                this.infoPanel.dispose();
                this.cardPanel.recycle();
                this.boardBuffer.dispose();
                this.backBuffer.recycle();
            }
            this.cardPanel = Bitmap2.create(width, height, false, Bitmap.Config.ARGB_8888);
            this.infoPanel = this.cardPanel.getCanvas();
            this.infoPanel.setColorRGB(0, 0, 0);
            this.infoPanel.fillRect(0.0F, 0.0F, width, height);

            this.backBuffer = Bitmap2.create(width, height, false, Bitmap.Config.ARGB_8888);
            this.boardBuffer = this.backBuffer.getCanvas();
            this.boardBuffer.setColorRGB(0, 0, 0);
            this.boardBuffer.fillRect(0.0F, 0.0F, width, height);
        }

        boardCanvas = this.boardBuffer;
        Game.currentCanvas = this.boardBuffer;

        centerCanvas(boardCanvas);
        w = RandomSource.screenWidth();
        h = RandomSource.screenHeight();

        if ((this.mode == 1) || (this.mode == 3)) {
            Game.images.drawFrame(boardCanvas, 0.0F, 0.0F, 0, 0);
            drawBoard();

            // These hold the origin that centerCanvas set, not a size. The HUD below is drawn at
            // (0,0), and the origin is put back at 142.
            int boardWidth = boardCanvas.getOriginX();
            int boardHeight = boardCanvas.getOriginY();

            boardCanvas.setOrigin(0, 0);
            Game.images.drawFrame(boardCanvas, 0.0F, 0.0F, 14, 0);
            Game.icons.drawIcon(boardCanvas, 1.0F, 1.0F, 14);
            Game.drawNumber(boardCanvas, 4, Game.inventory.getLeftCount(), 45 + 1, 6 + 1, 4);
            Game.images.drawFrame(boardCanvas, 0.0F, 0.0F, 14, 1);
            Game.icons.drawIcon(boardCanvas, w - 50, 3 + 1, 15);
            Game.drawNumber(boardCanvas, 4, Game.inventory.getRightCount(), w - 3, 6 + 1, 4);

            boardCanvas.setOrigin(boardWidth, boardHeight);
            // The value 393217 is 0x60001. Item touch areas exist only in this state.
            if (this.state == 393217) {
                int m = boardHeight + 64;
                for (int i = 0; i < 3; i++) {
                    int count = Game.inventory.getItemCount(i);
                    if (isLocked(i) || count <= 0) {
                        int type = (count > 0) ? 20 : 4;
                        // Touch coordinates add the board origin explicitly, because they are
                        // registered on c and not on the board canvas. Ids are 1000 + item index.
                        // Type 20 marks an item that is locked but in stock, and 4 marks an item
                        // with none left.
                        Sound.addTouchArea(c, 10, i * 40 + 1 + boardWidth, m, 40, 37, i + 1000, View2.get(type).inset(0, 0, 0, 0));
                    }
                }
            }

            for (int i = 0; i < 5; i++) {
                if (slots[i] != -1) {
                    // The selected card is drawn half blended while it is being dragged, and is
                    // hidden while the popup is open.
                    if (i == cardStyle) {
                        if (dragging && !showPopup && !dirty) {
                            boardCanvas.setBlend(1, 128, 127);
                            drawCardFace(boardCanvas, i * 48 + 3, 172, slots[i]);
                            boardCanvas.resetBlend();
                        } else if (!showPopup) {
                            drawCardFace(boardCanvas, i * 48 + 3, 172, slots[i]);
                            // The highlight is skipped for flagged cards, for kind 5 cards and in
                            // states 0x20002 and 0xA0004. The marker under the card shows only
                            // while hintTimer is below 30. This test is repeated at 174 for the
                            // cards that are not selected.
                            if ((this.bonus != -1) && (this.state != 131074) && (this.state != 655364) && (this.handFlags[i] != 1) && ((slots[i] >> 16 & 0xF) != 5)) {
                                boardCanvas.setBlend(0, 192, 255);
                                drawCardFace(boardCanvas, i * 48 + 3, 172, slots[i]);
                                boardCanvas.resetBlend();
                                if (this.hintTimer < 30) {
                                    Game.images.drawFrameCentered(boardCanvas, i * 48 + 3 + 20 + 1, 213.0F, 18, 2);
                                }
                            }
                        }
                    } else {
                        drawCardFace(boardCanvas, i * 48 + 3, 172, slots[i]);
                        if ((this.bonus != -1) && (this.state != 131074) && (this.state != 655364) && (this.handFlags[i] != 1) && ((slots[i] >> 16 & 0xF) != 5)) {
                            boardCanvas.setBlend(0, 192, 255);
                            drawCardFace(boardCanvas, i * 48 + 3, 172, slots[i]);
                            boardCanvas.resetBlend();
                            if (this.hintTimer < 30) {
                                Game.images.drawFrameCentered(boardCanvas, i * 48 + 3 + 20 + 1, 213.0F, 18, 2);
                            }
                        }
                    }
                }
            }
            if ((this.actionFlag == 1) && (this.handFlags[cardStyle] == 1) && (!dirty) && (!showPopup)) {
                Game.images.drawFrame(boardCanvas, cardStyle * 48 + 3, 172.0F, 2, 3);
            }

            for (int i = 0; i < 5; i++) {
                // A hint of -1 or 2 draws nothing. A hint card that matches bonus by kind uses
                // frame hint + 13, and one that matches only by value uses frame hint + 10; kind
                // is tested first.
                if ((this.handHints[i] != -1) && (this.handHints[i] != 2)) {
                    int type = this.handHints[i];
                    if (this.bonus != -1) {
                        int kindA = this.bonus >> 16 & 0xF;
                        int valueA = this.bonus & 0xF;
                        int kindB = slots[i] >> 16 & 0xF;
                        int valueB = slots[i] & 0xF;
                        if (kindA == kindB) {
                            type += 13;
                        } else if (valueA == valueB) {
                            type += 10;
                        }
                    }
                    Game.images.drawFrame(boardCanvas, i * 48 + 3, 172.0F, 2, type);
                }
            }
            if ((this.actionFlag == 1) && (slots[cardStyle] != -1)) {
                int kind = slots[cardStyle] >> 16 & 0xF;
                int value = slots[cardStyle] & 0xF;
                if ((kind != 4) && (kind != 5)) {
                    // The marker sits in a grid that has a column per value and a row per kind.
                    // For example, value 3 of kind 2 is drawn at (158, 79). Kinds 4 and 5 have no
                    // cell.
                    Game.images.drawFrame(boardCanvas, value * 8 + 134, kind * 11 + 57, 8, 54);
                }
            }

            for (int i = 0; i < 5; i++) {
                if (this.badges[i] != 0) {
                    int badgeIndex = this.badges[i] - 1;
                    // Badge 0 means none. Badge n uses frame (n - 1) * 2 + badgeOffset, so badge 2
                    // with offset 1 uses frame 3.
                    Game.badgeImages.drawFrame(boardCanvas, i * 48 + 3 + 8, 189.0F, 2, badgeIndex * 2 + 0 + this.badgeOffset);
                }
            }
            int dispayScore = this.baseScore2 + this.bonusCount2;
            // The total is capped at nine digits.
            if (dispayScore > 999999999) {
                dispayScore = 999999999;
            }
            Game.drawLabeledNumber(boardCanvas, 3, "", this.betAmount, "", 80 + 8, 106 + 8, 4);
            Game.drawLabeledNumber(boardCanvas, 4, "", dispayScore, "", 80 + 8, 125 + 8, 4);
            Game.drawLabeledNumber(boardCanvas, 3, "", this.bestChain, "", 80 + 8, 144 + 8, 4);
            // The board buffer is composited onto c here. Everything after this in mode 1 draws
            // straight onto c, on top of the board.
            c.drawImage(this.backBuffer, 0.0F, 0.0F);

            int jsonState = 0;
            int tempTableIndex = 0;

            centerCanvas(c);
            if (this.grid == 1) {
                int i;
                // rankTable rows are {low, high, payout}, and the table ends at a row whose low
                // value is -1. A high of 0 means the row matches only a count equal to low.
                // Otherwise the row matches the range low..high inclusive.
                for (i = 0; rankTable[i][0] != -1; i++) {
                    if (rankTable[i][1] != 0) {
                        if ((this.cardCount >= rankTable[i][0]) && (this.cardCount <= rankTable[i][1])) {
                            break;
                        }
                    } else if (this.cardCount == rankTable[i][0]) {
                        break;
                    }
                }
                // no matching row falls back to the first one
                if (rankTable[i][0] == -1) {
                    i = 0;
                }
                // The index is capped at 12 so that i + 2 at 255 stays at most 14, the highest row
                // read here (see 292).
                if (i > 12) {
                    i = 12;
                }
                tempTableIndex = i;

                this.dropY[0] = this.betAmount * creditSteps[52];
                this.dropY[1] = this.betAmount * creditSteps[51];
                this.dropY[2] = this.betAmount * rankTable[(i + 2)][2];
                this.dropY[3] = this.betAmount * rankTable[(i + 1)][2];
                this.dropY[4] = this.betAmount * rankTable[i][2];
            } else {
                jsonState = this.cardCount;
                // The count is capped at 48 so that jsonState + 2 reaches at most creditSteps[50].
                // Entries 51 and 52 are read separately for dropY[0] and dropY[1].
                if (jsonState > 48)
                    jsonState = 48;

                // Each step above grid 2 adds 2000 to every creditSteps entry before it is
                // multiplied by the bet. For example, grid 4 adds 4000.
                this.dropY[0] = this.betAmount * (creditSteps[52] + (this.grid - 2) * 2000);
                this.dropY[1] = this.betAmount * (creditSteps[51] + (this.grid - 2) * 2000);
                this.dropY[2] = this.betAmount * (creditSteps[(jsonState + 2)] + (this.grid - 2) * 2000);
                this.dropY[3] = this.betAmount * (creditSteps[(jsonState + 1)] + (this.grid - 2) * 2000);
                this.dropY[4] = this.betAmount * (creditSteps[jsonState] + (this.grid - 2) * 2000);
            }
            // digits gets grid's decimal digits, least significant first, with unused places left
            // at -1. For example, grid 12 gives {2, 1, -1}, and grid 0 gives all -1.
            for (int i = 0; i < 3; i++) {
                this.digits[i] = -1;
            }
            int i = 0;
            for (int j = this.grid; j != 0; j /= 10) {
                this.digits[i] = (j % 10);
                i++;
            }

            int k1 = this.grid;
            if (k1 == 1) {
                // This is the next chain count to reach. For grid 1 it is the lower bound of the
                // next rank row, and it stays at 52 once the count is 51 or 52.
                k1 = this.cardCount == 51 ? 52 : this.cardCount == 52 ? 52 : rankTable[(tempTableIndex + 1)][0];
            } else {
                k1 = jsonState + 1;
            }
            c.setColor(BaseActivity.colorWhite);
            c.drawOutlinedString(formatMessage("連続<0>枚", k1), 180.0F, 19.0F, MenuUtil.makeColor(8, 80, 8), 2);

            int nextPayout;
            if (this.grid == 1) {
                // Counts of 51 and 52 use fixed rows 13 and 14 instead of the row after the
                // matched one.
                if (this.cardCount == 51) {
                    nextPayout = this.betAmount * rankTable[13][2];
                } else if (this.cardCount == 52) {
                    nextPayout = this.betAmount * rankTable[14][2];
                } else {
                    nextPayout = rankTable[(tempTableIndex + 1)][2] * this.betAmount;
                }
            } else {
                // Here the grid bonus is added after the multiplication by betAmount. In dropY
                // above it is added before the multiplication.
                nextPayout = creditSteps[(jsonState + 1)] * this.betAmount + (this.grid - 2) * 2000;
            }
            int labelWidth = Game.numberWidth((long) nextPayout) + 22;
            Game.images.drawFrameCentered(c, 180 - labelWidth / 2, 42.0F, 24, 33);
            Game.drawNumber(c, 5, nextPayout, labelWidth / 2 + 180, 39, 4);

            if (this.flyingCard != -1) {
                // Positions are fixed point with 4 fraction bits, so >> 4 converts to pixels. For
                // example, 800 becomes 50.
                drawCardFace(c, this.flyingPos[0] >> 4, this.flyingPos[1] >> 4, this.flyingCard);

                // The frame is hidden while flyingFrame is between 2 and 10 inclusive.
                if ((this.flyingFrame < 2) || (this.flyingFrame > 10)) {
                    Game.images.drawFrame(c, 200.0F, 150.0F, 2, 7);
                }
                Game.icons.drawIcon(c, 225.0F, 157.0F, 17);
                Game.drawCount(c, 5, (long) Game.inventory.itemStock, 228, 159);
            }

            if (actionId != 0) {
                drawScene(c);
            }

            if (showPopup) {
                // The popup grows to 1 + 0.2 of arcHeight's excess over 1, so arcHeight 2 gives a
                // zoom of 1.2. Subtracting half the growth keeps it centred. For example, a 100 px
                // wide popup becomes 120 px wide and shifts 10 px left.
                float zoom = (this.arcHeight - 1.0F) * 0.2F + 1.0F;

                int w = this.popupBitmap.getWidth();
                int h = this.popupBitmap.getHeight();
                int w2 = (int) (this.popupBitmap.getWidth() * zoom);
                int h2 = (int) (this.popupBitmap.getHeight() * zoom);

                c.setBlend(1, 128, 127);
                Bitmap2 tmp = Game.images.bitmaps[12];
                // The shadow image is drawn first, under the popup, and drifts 10 px further per
                // unit of arcHeight above 1.
                c.drawScaledImage(tmp, (int) this.popupX - (w * zoom - w) / 2.0F + 10.0F * (this.arcHeight - 1.0F), (int) this.popupY - (h * zoom - h) / 2.0F + 10.0F * (this.arcHeight - 1.0F), w2, h2, 0, 0, w, h);
                c.setBlend(0, 255, 0);

                c.drawScaledImage(this.popupBitmap, (int) this.popupX - (w * zoom - w) / 2.0F, (int) this.popupY - (h * zoom - h) / 2.0F, w2, h2, 0, 0, w, h);
            }
            if (dragging) {

                Bitmap2 slotBitmap = getCardBitmap(this.slots[this.cardStyle]);

                this.lastSlot = this.cardStyle;

                // While a card is held and not pulsing, blinkState falls by 5 down to 234 and the
                // scale grows by 0.03 up to 1.2, so the grow takes about 7 frames. The branch at
                // 413 reverses both on release.
                if (!inPulse) {
                    this.blinkState -= 5;
                    if (this.blinkState < 234) this.blinkState = 234;

                    this.pulseScale += 0.03F;
                    if (this.pulseScale > 1.2F) this.pulseScale = 1.2F;
                }

                if (inPulse) {
                    if (this.animTick4 % 2 == 0) {
                        this.blinkOn -= 0.1F;
                        if (this.blinkOn < 1.5F) {
                            this.blinkOn = 3.0F;
                            this.glowAlpha = 128;
                        }
                        this.glowAlpha += 20;
                    }
                    this.glowAlpha = (int) ((3.5F - this.blinkOn) * 128.0F + 64.0F);

                    int clipX = c.getOriginX();
                    int clipY = c.getOriginY();
                    int mode = c.getBlendMode();

                    // t steps 5, 4, ... 0, changing every 3 ticks, so one cycle is 18 ticks.
                    // Intensity is 255 - 7t, and the extra scale is t/40. The largest glow, 12.5%
                    // at t = 5, is therefore drawn at the lowest intensity, 220.
                    int t = 5 - this.glowTick / 3 % 6;
                    int intensity;
                    if (t == 0) {
                        intensity = 255;
                    } else if (t == 1) {
                        intensity = 248;
                    } else if (t == 2) {
                        intensity = 241;
                    } else if (t == 3) {
                        intensity = 234;
                    } else if (t == 4) {
                        intensity = 227;
                    } else {
                        intensity = 220;
                    }
                    intensity += 0;

                    c.setBlend(1, intensity, 255 - intensity);

                    float scale = t / 40.0F;
                    int w = slotBitmap.getWidth();
                    int h = slotBitmap.getHeight();
                    c.drawScaledImage(slotBitmap, 98.0F - (w * (1.0F + scale) - w) / 2.0F, 105.0F - (h * (1.0F + scale) - h) / 2.0F, (int) (slotBitmap.getWidth() * (1.0F + scale)), (int) (slotBitmap.getHeight() * (1.0F + scale)), 0, 0, w, h);
                    c.resetBlend();

                    this.glowTick += 1;
                    // Taking the value modulo Integer.MAX_VALUE turns it into 0 at the maximum, so
                    // the tick never goes negative in the % arithmetic above.
                    this.glowTick %= Integer.MAX_VALUE;

                    c.setBlendMode(mode);
                    c.setOrigin(clipX, clipY);
                }

                c.setBlend(1, 128, 127);

                int w = slotBitmap.getWidth();
                int h = slotBitmap.getHeight();
                int w2 = (int) (slotBitmap.getWidth() * this.pulseScale);
                int h2 = (int) (slotBitmap.getHeight() * this.pulseScale);

                Bitmap2 tmp = Game.images.bitmaps[12];
                // The shadow offset is 5 * (scale - 1) / 0.4, which gives 2.5 px at the 1.2
                // maximum scale.
                c.drawScaledImage(tmp, 5.0F * ((this.pulseScale - 1.0F) / 0.4F) + this.cardX, 5.0F * ((this.pulseScale - 1.0F) / 0.4F) + this.cardY, w2, h2, 0, 0, w, h);

                c.setBlend(1, this.blinkState, 255 - this.blinkState);

                c.drawScaledImage(slotBitmap, this.cardX - (w * this.pulseScale - w) / 2.0F, this.cardY - (h * this.pulseScale - h) / 2.0F, w2, h2, 0, 0, w, h);

                c.setBlend(0, 255, 0);
                if (holdTime > 10) {
                    Game.images.drawImage(c, 123.0F, 121.0F, 23);
                }

            } else {
                this.blinkState += 5;
                if (this.blinkState > 255) this.blinkState = 255;

                this.pulseScale -= 0.03F;
                if (this.pulseScale < 1.0F) this.pulseScale = 1.0F;
            }

            if (Game.debugMode == 1) {
                boardCanvas.setColorRGB(255, 0, 0);
                boardCanvas.setLineWidth(75.0F);
                boardCanvas.setLineWidth(60.0F);
            }

            if ((actionId != 0) && ((actionId >> 16 & 0xF) == 9)) {
                int clipX = c.getOriginX();
                int clipY = c.getOriginY();
                c.setOrigin(0, 0);
                c.setOrigin(clipX, clipY);
            }

            Game.drawOverlay(c, -c.getOriginY());
        } else if (this.mode == 2) {
            boardCanvas.setColorRGB(255, 105, 140);
            // This fills the band above the centred area, from -originY down to 0.
            boardCanvas.fillRect((0.0F), (-boardCanvas.getOriginY()), RandomSource.screenWidth(), boardCanvas.getOriginY());
            boardCanvas.setColorRGB(255, 251, 177);
            boardCanvas.fillRect((0.0F), 240.0F, RandomSource.screenWidth(), 110.0F);

            Game.images.drawFrame(boardCanvas, 0.0F, 0.0F, 0, 1);

            Game.drawLabeledNumber(boardCanvas, 3, "", this.betAmount, "", 120 - 56, 122 - 29, 4);
            Game.drawLabeledNumber(boardCanvas, 4, "", this.bonusScore, "", 120 - 56, 122 - 1, 4);
            Game.drawLabeledNumber(boardCanvas, 3, "", this.bestChain, "", 120 - 56, 122 + 27, 4);

            // saveData value 14 selects which double-up game is laid out: 0, 1 or 2.
            if (Game.saveData.values[14] == 0) {
                for (int i = 0; i < 2; i++) {
                    if (this.fieldCards[i][2] != -1) {
                        if ((i == 1) && ((this.fieldCards[1][2] >> 16 & 0xF) == 5)) {
                            // The second field card spins only while flipY equals 0x40008. At any
                            // other time its face is drawn.
                            if (this.flipY == 0x40008) {
                                drawSpinningCard(boardCanvas, this.fieldCards[i][0] >> 4, this.fieldCards[i][1] >> 4);
                            } else {
                                drawCardFace(boardCanvas, this.fieldCards[i][0] >> 4, this.fieldCards[i][1] >> 4, this.fieldCards[i][2]);
                            }
                        } else {
                            drawCardFace(boardCanvas, this.fieldCards[i][0] >> 4, this.fieldCards[i][1] >> 4, this.fieldCards[i][2]);
                        }
                    }
                }
                for (int i = 0; i < 5; i++) {
                    if (this.slots[i] != -1) {
                        drawCardFace(boardCanvas, i * 48 + 3, 172, this.slots[i]);
                    }
                }

                int clipX = this.actionFlag;

                c.drawImage(this.backBuffer, 0.0f, 0.0f);

                centerCanvas(c);
                c.setColor(Canvas2.rgb(102, 64, 0));
                // The text is drawn twice. The brown copy sits one pixel lower than the yellow one
                // and shows as its shadow.
                c.drawString("より強いカードを選んでください", 240 / 2, 82 / 2, 0x02);
                c.setColor(Canvas2.rgb(255, 248, 154));
                c.drawString("より強いカードを選んでください", 240 / 2, 81 / 2, 0x02);

                for (int i = 0; i < 5; i++) {
                    if ((this.slots[i] != -1) && (this.actionFlag == 1)) {
                        // Touch ids 0 to 4 are slot indices, and they are registered only while
                        // actionFlag is 1.
                        Sound.addTouchArea(c, 25, i * 48 + 3, 162, 42, 80, 0x0 | i);
                    }
                }
            } else if (Game.saveData.values[14] == 1) {
                int lowerIcon = 6;
                int startIndex = 0;
                for (int i = 0; i < 5; i++) {
                    if (this.backupSlots[i] != -1) {
                        drawCardFace(boardCanvas, 24 + i * 19, 172, this.backupSlots[i]);
                        // startIndex counts the drawn backup cards, so the marker at 519 follows
                        // the last one in the row. With none drawn it falls at x = 57.
                        startIndex++;
                    }
                }
                // Slots are drawn from right to left, so lower slots overlap higher ones. Slot 4
                // is at x = 175 and slot 0 at x = 99.
                for (int i = 4; i >= 0; i--) {
                    if (this.slots[i] != -1) {
                        if ((i == this.cardStyle) && ((this.slots[i] >> 16 & 0xF) == 5)) {
                            if (this.revealState == 0x40005) {
                                drawSpinningCard(boardCanvas, 175 - (4 - i) * 19, 172);
                            }
                        } else {
                            drawCardFace(boardCanvas, 175 - (4 - i) * 19, 172, this.slots[i]);
                        }
                    }
                }
                Game.images.drawFrame(boardCanvas, 173.0F, 112.0F, 10, 12);

                int iconId;
                // With bonusState 1, bonusStep 0 lights the upper choice and 1 lights the lower
                // one. The cursor and the two touch areas use the same 40 px spacing.
                if (this.bonusState == 1) {
                    if (this.bonusStep == 0) {
                        iconId = 4 + 1;
                    } else {
                        lowerIcon = 7;
                        iconId = 4;
                    }
                } else {
                    iconId = 4;
                }
                Game.images.drawFrame(boardCanvas, 70.0F, 89.0F, 10, iconId);
                Game.images.drawFrame(boardCanvas, 70.0F, 129.0F, 10, lowerIcon);

                if (this.actionFlag == 1) {
                    int iconId2 = this.bonusStep == 0 ? 17 : 18;
                    Game.images.drawFrame(boardCanvas, (startIndex - 1) * 19 + 4 + 72, 192.0F, 10, iconId2);
                }

                if (this.actionFlag == 1) {
                    Game.images.drawFrame(boardCanvas, this.cursorOffsetX + 150 + 16, this.bonusStep * 40 + 89 + 16, 2, 6);
                }

                c.drawImage(this.backBuffer, 0.0f, 0.0f);

                centerCanvas(c);
                if (this.winsNeeded > 0) {
                    c.setColor(Canvas2.rgb(102, 64, 0));
                    c.drawString("あと" + this.winsNeeded + "回勝てばダブルアップ成功だ！", 240 / 2, 82 / 2, 0x02);

                    c.setColor(Canvas2.rgb(255, 248, 154));
                    c.drawString("あと" + this.winsNeeded + "回勝てばダブルアップ成功だ！", 240 / 2, 81 / 2, 0x02);
                }

                for (int i = 4; i >= 0; i--) {
                    if ((this.slots[i] != -1) && (i == this.cardStyle) && ((this.slots[i] >> 16 & 0xF) == 5) && (this.revealState != 0x40005)) {
                        // Until revealState reaches 0x40005, the hidden kind 5 card is shown as a
                        // spinner drawn on c over the composited board.
                        drawSpinner(c, 175 - (4 - i) * 19, 172);
                    }
                }

                if (this.actionFlag == 1) {
                    for (int i = 0; i < 2; i++) {
                        Sound.addTouchArea(c, 11, 73, i * 40 + 89, 94, 37, 0xF0000 | i, View2.get(17));
                    }
                }
            } else if (Game.saveData.values[14] == 2) {
                int lowerIcon = 2;
                for (int i = 0; i < 5; i++) {
                    if (this.slots[i] != -1) {
                        if ((i == this.cardStyle) && ((this.slots[i] >> 16 & 0xF) == 5)) {
                            if (this.guessState == 0x40002) {
                                drawSpinningCard(boardCanvas, i * 48 + 3, 172);
                            } else {
                                drawSpinner(boardCanvas, i * 48 + 3, 171);
                            }
                        } else {
                            drawCardFace(boardCanvas, i * 48 + 3, 172, this.slots[i]);
                        }
                    }
                }
                Game.images.drawFrame(boardCanvas, 176.0F, 116.0F, 10, 13);

                int iconId;
                if (this.bonusState == 1) {
                    if (this.bonusStep == 0) {
                        iconId = 0 + 1;
                    } else {
                        lowerIcon = 3;
                        iconId = 0;
                    }
                } else {
                    iconId = 0;
                }
                Game.images.drawFrame(boardCanvas, 70.0F, 89.0F, 10, iconId);
                Game.images.drawFrame(boardCanvas, 70.0F, 129.0F, 10, lowerIcon);

                if (this.actionFlag == 1) {
                    Game.images.drawFrame(boardCanvas, this.cursorOffsetX + 150 + 16, this.bonusStep * 40 + 89 + 16, 2, 6);
                } else {
                    // Touch areas are dropped while input is not accepted.
                    Sound.resetAreas(2);
                }

                c.drawImage(this.backBuffer, 0.0f, 0.0f);

                centerCanvas(c);
                if (this.winsNeeded > 0) {
                    c.setColor(Canvas2.rgb(102, 64, 0));
                    c.drawString("あと" + this.winsNeeded + "回勝てばダブルアップ成功だ！", 240 / 2, 82 / 2, 0x02);

                    c.setColor(Canvas2.rgb(255, 248, 154));
                    c.drawString("あと" + this.winsNeeded + "回勝てばダブルアップ成功だ！", 240 / 2, 81 / 2, 0x02);
                } else {
                    c.setColor(Canvas2.rgb(102, 64, 0));
                    c.drawString("７より大きいか小さいかを選んでください", 240 / 2, 82 / 2, 0x02);

                    c.setColor(Canvas2.rgb(255, 248, 154));
                    c.drawString("７より大きいか小さいかを選んでください", 240 / 2, 81 / 2, 0x02);
                }

                for (int i = 0; i < 5; i++) {
                    if ((this.slots[i] != -1) && (i == this.cardStyle) && ((this.slots[i] >> 16 & 0xF) == 5) && (this.guessState != 0x40002)) {
                        drawSpinner(boardCanvas, i * 48 + 3, 172 + 1);
                    }
                }

                if (this.actionFlag == 1) {
                    for (int i = 0; i < 2; i++) {
                        Sound.addTouchArea(c, 11, 73, i * 40 + 89, 94, 37, 0xF0000 | i, View2.get(17));
                    }
                }
            } else {
                c.drawImage(this.backBuffer, 0.0f, 0.0f);
            }
            if (this.bonusPhase == 393218) {
                Sound.resetAreas(2);
                // Visibility flips on every frame in which animTick4 is a multiple of 10.
                this.blinkVisible = ((this.animTick4 % 10 == 0) ? !this.blinkVisible : this.blinkVisible);
                if (this.blinkVisible) {
                    Game.icons.sprites[10].draw(boardCanvas, 225.0F, RandomSource.screenHeight() - boardCanvas.getOriginY() - 4, Game.icons.frame);
                }
            }
            if (actionId != 0) {
                drawScene(c);
            }
        } else if (this.mode == 4) {

            boardCanvas.setColor(Canvas2.rgb(0, 40, 14));
            boardCanvas.fillRect((0.0F), (-boardCanvas.getOriginY()), RandomSource.screenWidth(), boardCanvas.getOriginY());

            Game.images.drawFrame(boardCanvas, 0.0F, 0.0F, 0, 2);

            this.drawScene(boardCanvas);

            c.drawImage(this.backBuffer, 0.0F, 0.0F);
            // The origin is reset so the hint window and button use screen coordinates centred on
            // the static w and h.
            c.setOrigin(0, 0);
            int windowW = 230;
            int windowX = w / 2 - (windowW / 2);

            // setFade and finish bracket the bordered window.
            MenuUtil.setFade(c, 224);
            MenuUtil.drawBorderedRect(c, windowX, 15, windowW, 55,
                MenuUtil.makeColor(43, 168, 156),
                MenuUtil.makeColor(255, 255, 255),
                MenuUtil.makeColor(56, 192, 184));
            MenuUtil.finish(c);

            c.setColorRGB(255, 252, 0x02);
            c.drawOutlinedString("ｹﾞｰﾑのﾋﾝﾄ", windowX + windowW / 2, 20, BaseActivity.colorDarkGray, 2);
            c.setColor(BaseActivity.colorWhite);
            // Each tip has two lines of text.
            String[] tipText = BaseActivity.tips[Game.tipIndex];
            c.drawOutlinedString(tipText[0], windowX + windowW / 2, 36, BaseActivity.colorDarkGray, 2);
            c.drawOutlinedString(tipText[1], windowX + windowW / 2, 52, BaseActivity.colorDarkGray, 2);

            int btn2W = 138;
            int btn2H = 32;
            int btn2X = w / 2 - (btn2W / 2);
            int btn2Y = h - 43;
            Game.images.drawImage(c, btn2X, btn2Y, 22);
            c.setColor(BaseActivity.colorDarkGray);

            c.drawOutlinedString("もう一度挑戦!", btn2X + btn2W / 2, btn2Y + btn2H / 2, BaseActivity.colorWhite, 0x02 | 0x20);

            // Id 0 is the retry button.
            Sound.addTouchArea(c, 2, btn2X, btn2Y, btn2W, btn2H, 0);
        }
    }
}
