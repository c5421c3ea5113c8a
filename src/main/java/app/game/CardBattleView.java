/*
 * Runs one card table from bet to payout. init picks an entry path from gameState.startMode. Mode
 * 3 takes a bet out of the coin balance, mode 1 deals from a 52-card deck and lets the player
 * throw slot cards onto the pile, and a finished round moves on to the double-up games of mode 2
 * or to the retry screen of mode 4. update() requests mode changes through nextMode and advances
 * the active state code, while render() reads the same fields to draw them and to register this
 * frame's touch areas. Timed effects are set up by applyAction, stepped by advance and drawn by
 * drawScene, and all three share the sprites and cardPos rows. saveState writes progress into
 * gameState.loadedData and loadState reads it back, so a later init can resume at the same step.
 */
package app.game;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import java.io.IOException;
import java.util.Random;

import app.menu.GameMenuScreen;
import app.state.PlayerResources;
import game.Sound;
import game.util.GameUtil;
import ralrarex.android.geom.Vector2;
import ralrarex.android.ui.Bitmap2;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.Dialogs;
import ralrarex.android.util.LocaleUtil;
import ralrarex.android.util.StringUtil;
import ralrarex.android.view.HitArea;
import ralrarex.android.view.InputEvent;
import ralrarex.app.config.GameConfig;

// Poker-style card game screen: the static hand and layout tables, the instance state,
// and the routines that set up and reset a round.
/**
 * This screen runs a double-up card game as nested state codes. doubleUpState is the top level,
 * and standardState, highLowState and bigState track the three modes. Bets and banked scores are
 * held at or below 999999999.
 *
 * Screen that plays timed card and sprite sequences. Positions in sprites and cardPos are in 1/16
 * pixel, as the comparisons against Dialogs.getDisplayHeight() << 4 and >> 4 show; field 3 of each row is
 * that row's state.
 *
 * This is the card battle screen. Each frame is drawn into an off-screen board buffer the size of
 * the screen and then copied onto the canvas passed in. mode selects which layout is drawn.
 *
 * This screen runs a card game played from five hand slots. A slot card can be thrown onto the
 * pile when it matches the pile's top card (pileCard) by kind or by rank. After each deal the five
 * slots are scored as a poker-style hand. update() drives everything as a state machine keyed on
 * mode and, in mode 1, on frame.
 */
public class CardBattleView extends BaseScreen implements GameActions {
	/**
	 * Landing height, in 1/16 px, for the kind 7 and kind 8 effects. applyAction sets it to 608
	 * (38 px) before advance reads it. Because it is static, every instance of the screen shares
	 * it.
	 */
	public static int effectFloorY;
	public static boolean hasHit;

	/**
	 * One row per mode 0 to 4, read by showSoftKeys. The two entries index
	 * GameMenuScreen.softKeyLabels for the left and right soft keys, so mode 1 shows labels 12 and
	 * 8 and mode 2 shows 0 and 8. A mode of 5 or more would index past the table.
	 */
	public static final int[][] softKeyRows = new int[][]{
			{0, 0},
			{12, 8},
			{0, 8},
			{0, 0},
			{0, 0}
	};
	/**
	 * Logical table size set by the static block. drawScene centres its banners on screenWidth /
	 * 2, which is 120.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Hits required before a high-low hit doubles the stake, indexed by the hit count values[15]
	 * (0 to 4). updateRound copies the entry into values[26] and hitsToDouble. Example: with no
	 * hits yet, entry 0 asks for 2 hits; after those 2 hits, entry 2 asks for 3 more.
	 */
	public static final int[] highLowHits;
	/**
	 * Same role as highLowHits for the big-small game. The zeros at hit counts 0 to 2 leave
	 * hitsToDouble at 0, so each of the first three hits doubles the stake at once. The fourth
	 * card needs 2 hits in a row and the fifth needs 1.
	 */
	public static final int[] bigSmallHits;
	/**
	 * Effect id started for each hand rank through applyAction(handEffects[pokerHand]). -1 starts
	 * nothing, because applyAction ignores ids of 0 or below. Ranks 1 and 2 use kind 0 with
	 * variants 1 and 2. 65537, 131073, 196609 and 262145 are (kind << 16) + 1 for kinds 1 to 4, so
	 * ranks 3 to 6 each get their own effect kind.
	 */
	public static final int[] handEffects;
	/**
	 * Text for pokerHand 1 to 6, used in the message of frame 262146. Entry 0 is never shown,
	 * because a rank of 0 skips that message.
	 */
	public static final String[] handLabels;
	/**
	 * Stage 1 chain payouts as {low, high, factor}. A combo count from low to high pays factor ×
	 * bet. A row whose high is 0 matches only low itself, and {-1, -1, -1} ends the table.
	 * Example: 30 cards fall in {27, 31, 3} and pay 3 × bet, while exactly 52 cards pay 100 × bet.
	 */
	public static final int[][] rankTable;
	/**
	 * Chain payout factor for stages above 1, indexed by comboCount 0 to 52. computeScore(2) adds
	 * (stageNumber - 2) × 2000 to the entry. Example: 10 cards at stage 2 give 200, and all 52
	 * cards at stage 2 give 2000.
	 */
	public static final int[] creditSteps;
	/**
	 * Payout factor per hand rank: a hand pays stageNumber × multipliers[rank] × bet.
	 * drawScoreboard lists bet × multipliers[6] at the top down to multipliers[1] at the bottom,
	 * so a bet of 10 shows 300 on the first line.
	 */
	public static final int[] multipliers;

	/**
	 * One shared generator for deck selection, both shuffles, the double-up deck and badge
	 * numbers.
	 */
	private static Random random;
	/**
	 * X positions of the combo count digits when the count has two digits. Index 0 places the ones
	 * digit at 179 and index 1 the tens digit at 155, matching the digits[0] and digits[1] order
	 * in drawHud.
	 */
	private static final int[] comboDigitX;
	/**
	 * Rows for the kind 0 hand effects (hand ranks 1 and 2), picked by (actionId & 15) - 1. [0] is
	 * where sprite 1 stops sliding and [1] its y. [2] is the start x of every cardPos row. [3] and
	 * [4] are the sheet arguments for sprite 1 and the cards, and [5] is the frame of sprite 0.
	 * [6] and [7] are the first and last card frame, and [8] is the frame drawn once effectSettled
	 * is 1.
	 */
	public static final int[][] layouts;
	/**
	 * Same columns for the kind 1 effect of hand rank 3. Its cards start at x [2], and [6] to [7]
	 * give the frame range 5 to 15, so eleven cardPos rows are used. Sprites 1 to 5 draw frames
	 * [4] + 0 to 4 of sheet [3].
	 */
	public static final int[] fullHouseLayout;
	/**
	 * Order in which sprites 1 to 5 are revealed during fullHousePhase 1, one every 4 ticks:
	 * sprite 3 first, then 4, 1, 2 and 5.
	 */
	public static final int[] fullHouseOrder;
	/**
	 * Same columns for the kind 2 effect of hand rank 4. Its card frames 5 to 17 make thirteen
	 * rows, which is every row of cardPos.
	 */
	public static final int[] fourKindLayout;
	/**
	 * Reveal order of sprites 1 to 5 for the kind 2 effect. After a skip, the same order sets each
	 * sprite back to state 0, and drawScene hides a sprite in state 0, so they vanish one by one.
	 */
	public static final int[] fourKindOrder;
	/**
	 * For the kind 3 effect of hand rank 5. [1] is sprite 2's y, and sprite 1 sits 240 (15 px)
	 * lower. [2] is the meeting line: the two cards stop 80 (5 px) to either side of it, at 128
	 * and -32.
	 */
	public static final int[] straightFlushLayout;
	/**
	 * For the kind 4 effect of hand rank 6. [0] is sprite 1's x and [1] the y where its drop from
	 * -3200 stops. [2] is the x where card row 0 stops sliding in. [6] and [7] are the frames 1 to
	 * 12 drawn by the twelve card rows.
	 */
	public static final int[] royalFlushLayout;
	public static final int defaultCount;
	/**
	 * Resting x, in 1/16 px, of the five sprites of the kind 10 stage-clear effect. Each starts
	 * 3856 (241 px) further right and moves in to its entry, for example 48 (3 px) for sprite 0.
	 */
	public static final int[] clearRowX;
	/**
	 * Rows for the kind 12 item effects 786433 to 786435, that is (12 << 16) + 1 to 3 for items 0
	 * to 2. A row is picked by the low nibble minus 1. The columns mean the same as in layouts,
	 * and [6] is the frame of the single card row.
	 */
	public static final int[][] itemLayouts;
	/**
	 * Six preset hands loaded by triggerPokerHand. Under the scoring in frame 262145 they rate as
	 * hand ranks 1, 2, 3, 4, 5 and 6 in row order. Example: row 2 has ranks 0, 0, 0, 1, 1, which
	 * is a triple and a pair, so rank 3. Row 5 sorts to 0, 9, 10, 11, 12 in a single suit, the
	 * ace-high case.
	 */
	private static final int[][] patternTable;
	/**
	 * One label per patternTable row, returned by pokerHandName for the row that cycleIndex
	 * selects.
	 */
	private static final String[] tagNames;
	public static boolean endlessJingle = false;

	static {
		CardBattleView.screenWidth = 240;
		CardBattleView.screenHeight = 216;
		highLowHits = new int[]{2, 1, 3, 2, 1};
		bigSmallHits = new int[]{0, 0, 0, 2, 1};
		handEffects = new int[]{-1, 1, 2, 65537, 131073, 196609, 262145};
		handLabels = new String[]{"", "\u30b9\u30c8\u30ec\u30fc\u30c8", "\u30d5\u30e9\u30c3\u30b7\u30e5", "\u30d5\u30eb\u30cf\u30a6\u30b9", "\u30d5\u30a9\u30fc\u30ab\u30fc\u30c9", "\u30b9\u30c8\u30ec\u30fc\u30c8\u30d5\u30e9\u30c3\u30b7\u30e5", "\u30ed\u30a4\u30e4\u30eb\u30d5\u30e9\u30c3\u30b7\u30e5"};
		rankTable = new int[][]{
				{1, 14, 0},
				{15, 21, 1},
				{22, 26, 2},
				{27, 31, 3},
				{32, 35, 4},
				{36, 39, 6},
				{40, 42, 8},
				{43, 44, 10},
				{45, 46, 15},
				{47, 0, 20},
				{48, 0, 25},
				{49, 0, 30},
				{50, 0, 40},
				{51, 0, 60},
				{52, 0, 100},
				{-1, -1, -1}
		};
		creditSteps = new int[]{0, 110, 120, 130, 140, 150, 160, 170, 180, 190, 200, 210, 220, 230, 240, 250, 260, 270, 280, 290, 300, 310, 320, 330, 340, 350, 360, 370, 380, 390, 400, 420, 440, 460, 480, 500, 520, 540, 560, 580, 600, 650, 700, 750, 800, 850, 900, 950, 1000, 1200, 1400, 1600, 2000};
		// There are seven entries, as in handLabels and handEffects, and index 0 holds 0.
		multipliers = new int[]{0, 2, 2, 3, 4, 8, 30};
		CardBattleView.random = new Random();
		comboDigitX = new int[]{179, 155};
		// In layouts, fullHouseLayout, fourKindLayout, straightFlushLayout, royalFlushLayout and
		// itemLayouts, the fourth entry of each nine-int row is a number from 0 to 8, with no repeats
		// across all these tables.
		layouts = new int[][]{{800, 160, 656, 0, 0, 0, 1, 9, 10}, {832, 160, 1088, 1, 0, 0, 1, 6, 7}};
		fullHouseLayout = new int[]{0, 0, 416, 2, 0, 0, 5, 15, 16};
		// fullHouseOrder and fourKindOrder each hold 1 to 5 exactly once, so each has one entry per
		// card of the five-card hand.
		fullHouseOrder = new int[]{3, 4, 1, 2, 5};
		fourKindLayout = new int[]{0, 0, 48, 3, 0, 0, 5, 17, 18};
		fourKindOrder = new int[]{1, 3, 4, 5, 2};
		straightFlushLayout = new int[]{192, 0, 48, 4, 0, 0, 2, 3, 4};
		royalFlushLayout = new int[]{416, -240, 192, 5, 0, 0, 1, 12, 13};
		// Copies effectFloorY during class initialization, before anything can have written it, so
		// this is 0. Later writes to effectFloorY never reach it.
		defaultCount = CardBattleView.effectFloorY;
		clearRowX = new int[]{48, 1168, 1904, 416, 1728};
		itemLayouts = new int[][]{{832, 160, 576, 6, 0, 1, 11, -1, 10}, {960, 160, 240, 7, 0, 1, 13, -1, 12}, {1184, 160, 560, 8, 0, 1, 11, -1, 10}};
		patternTable = new int[][]{{65536, 1, 2, 3, 4}, {0, 1, 3, 4, 5}, {0, 65536, 131072, 65537, 131073}, {0, 65536, 131072, 196608, 5}, {8, 9, 10, 11, 12}, {9, 10, 11, 12, 0}};
		tagNames = new String[]{"\uff7d\uff84\uff9a\uff70\uff84", "\uff8c\uff97\uff6f\uff7c\uff6d", "\uff8c\uff99\uff8a\uff73\uff7d", "\uff8c\uff6b\uff70\uff76\uff70\uff84\uff9e", "\uff7d\uff84\uff9a\uff70\uff84\uff8c\uff97\uff6f\uff7c\uff6d", "\uff9b\uff72\uff94\uff99\uff8c\uff97\uff6f\uff7c\uff6d"};
	}

	/**
	 * Sizes the per-instance work arrays. The hand-evaluation arrays have five entries, one per
	 * slot, and rankCounts has thirteen, one per rank 0 to 12.
	 */
	public CardBattleView() {
		super(2);
		this.fieldCards = new int[2][3];
		this.flightStep = new int[2];
		this.previewPos = new int[2];
		this.previewStep = new int[2];
		this.badges = new int[5];
		this.doubleCounts = new int[2];
		this.vertices = new Vector2[]{new Vector2(0f, 0f), new Vector2(240f, 0f), new Vector2(240f, 150f), new Vector2(195f, 175f), new Vector2(144f, 180f), new Vector2(100f, 180f), new Vector2(50f, 175f), new Vector2(0f, 150f)};
		this.throwDir = new Vector2();
		this.bandLeft = 120.0F;
		this.bandRight = 130.0F;
		this.bandTop = 55.0F;
		this.inDropZone = false;
		this.wasInDropZone = false;
		this.lastPointX = 0;
		this.lastPointY = 0;
		this.dealSoundPhase = 0;
		this.coinSoundPhase = 0;
		this.lastTick = System.nanoTime();
		this.coinSoundTime = 0L;
		this.flipFlags = new int[5];
		this.handRanks = new int[5];
		this.handKinds = new int[5];
		this.rankCounts = new int[13];
		this.digits = new int[3];
		this.dropY = new int[5];
		this.matrix = new Matrix();
		// A 42 by 60 scratch bitmap, one card face. buildFrame and renderCard redraw a card into
		// it through canvasBuffer, so each call overwrites the card drawn by the previous one.
		this.bitmapSource = Bitmap2.create(42, 60);
		this.canvasBuffer = this.bitmapSource.getCanvas();
		// Thirteen effect rows. advance and advanceFrames use column 2 as a velocity and column 3
		// as a state number stepped from 0 or 1 up to 5.
		this.cardPos = new int[13][4];
		// Six effect sprite rows of {x, y, velocity, state} in 1/16 px. What each row shows
		// depends on the effect kind that applyAction set up.
		this.sprites = new int[6][4];
		this.columnHeights = new int[12];
		// Upper limits for columnHeights, read by extendSequence at index idx - 1. Each limit is
		// how far a royal flush card row may spread from the row before it.
		this.columnLimits = new int[]{288, 352, 336, 336, 288, 288, 288, 336, 304, 304, 144, 144};
		this.cycleIndex = 0;
		this.nextSampleTime = 0L;
		this.framesThisSecond = 0;
		this.lastSecondFrames = 0;
		this.sampleIndex = 0;
		this.frameSamples = new int[5];
		this.lowFrameRate = false;
		this.averageFps = 0;
		this.frameTimer = 0;
		this.patternIndex = 0;
		this.stepPattern = new int[]{1};
	}

	/**
	 * The live coin balance. displayedCoins can lag behind it while a payout counts up on screen.
	 */
	private final long coins() {
		return gameState.loadedData.longValues[0];
	}

	/**
	 * Builds a fresh round. It takes one of the preset deck orders and shuffles it, turns every
	 * slot into a face-down placeholder, empties the pile, re-enables all three items and returns
	 * to stage 1. No effect may be running afterwards, so actionId and effectCountdown are cleared
	 * too.
	 */
	private void setupRound() {
		this.phase = 0;
		this.loadDeck();
		this.shuffleDeck();
		this.resetCounters();
		this.resetItemFlags();
		this.wildCardAllowed = 1;
		this.cardChangeAllowed = 1;
		this.nextCardAllowed = 1;
		this.pokerHand = 0;
		this.clearCardCounts();
		this.actionId = 0;
		this.effectCountdown = 0;
		// A fresh round restarts at stage 1; later stages come only from frame 0x30001 through
		// addStages.
		this.resetStage();
		this.actionFlag = 0;
		// -1 turns off the hint animation of every slot until frame 262145 flags the playable ones
		// again.
		for (int i = 0; i < 5; ++i) {
			this.handHints[i] = -1;
		}
		this.menuIndex = 0;
		this.hintTimer = 0;
	}

	/**
	 * Unlike setupRound, this neither reloads nor reshuffles the deck. It also leaves phase,
	 * effectCountdown and handHints untouched, so the current deck order carries into the next round.
	 */
	private final void clearForDoubleUp() {
		this.resetCounters();
		this.actionFlag = 0;
		this.guessShown = 0;
		this.resetAll();
	}

	/**
	 * Top-left of the dragged card in screen units, set by handleInput as the pointer position
	 * minus the grab offset. update tests its centre (offsetX + 21, offsetY + 30) against the drop
	 * circles.
	 */
	protected int offsetX;
	protected int offsetY;
	protected int lastOffsetX;
	protected int lastOffsetY;
	/**
	 * Copies of offsetX and offsetY from the last move event. prevPosX and prevPosY hold the
	 * values from the previous step, and updateDrag reads both pairs.
	 */
	protected int posX;
	protected int posY;
	protected int prevPosX;
	protected int prevPosY;
	protected Bitmap2 backBuffer;
	protected boolean finished;
	/**
	 * The continue page opened by the round-end states 655370 to 655372. While it is set, the next
	 * step reads its choice and clears it.
	 */
	protected SubForm activeDialog;

	/**
	 * Floor for the kind 11 drop. applyAction computes it as (100 - centerOffset()) << 4, which is
	 * 960 on a 320-wide display.
	 */
	public int landingY;
	/** 1 and 3: card field, 2: double-up game, 4: retry screen with a hint */
	public int mode;
	/**
	 * Cards played onto the pile in this stage, 0 to 52. It indexes rankTable and creditSteps and
	 * is saved as values[3]. A kind-4 card played onto the pile does not count.
	 */
	private int comboCount;
	/**
	 * Card on top of the pile, or -1 before the first play of a round. A slot card may follow it
	 * when its kind or rank matches.
	 */
	private int pileCard;
	/**
	 * Card shown as the next card of the deck, or -1 when none is shown. After loadState it may
	 * hold 1 only as a flag, until setupSlots swaps in deck[deckIndex].
	 */
	private int previewCard;
	/**
	 * Selected slot 0 to 4 in mode 1. In the double-up games it is the slot being played, and in
	 * high-low it also indexes backupSlots.
	 */
	private int currentSlot;
	/**
	 * The stake of the round. In mode 2 it is the amount being doubled, capped at 999999999
	 * wherever it is shifted left.
	 */
	private int betAmount;
	/**
	 * Stake at the start of the first double-up offer, put back when the player cancels the game
	 * choice.
	 */
	private int savedBet;
	/**
	 * Amount banked in double-up, including half banks. State 393217 counts it into
	 * displayedCoins, and it is saved as values[16].
	 */
	private int bonusScore;
	private long displayedCoins;
	/**
	 * Amount moved from bonusScore into displayedCoins on each payout step: a fifteenth of
	 * bonusScore, at least 1. With bonusScore 300 it is 20, and the count-up takes 15 steps.
	 */
	private int payoutStep;
	/**
	 * Sum of the hand payouts in this round. Together with chainWinnings it becomes the stake when
	 * double-up starts.
	 */
	private int handWinnings;
	/**
	 * Chain payout for the current combo count, computeScore(2) times the bet, capped at
	 * 999999999.
	 */
	private int chainWinnings;
	private int pokerHand;
	private boolean dirty;
	/**
	 * 1 while the player may act. render shows the cursor, the grid marker and the touch areas
	 * only then.
	 */
	private int actionFlag;
	/**
	 * actionFlag as it was when the game menu opened, put back on the step after.
	 */
	private int savedActionFlag;
	/**
	 * 1 from the first step of a new game until the deal reaches frame 262145. While it is 1, the
	 * menu command is ignored.
	 */
	private int clickLock;
	/**
	 * True when at least one slot may be played on the pile. Without a playable slot the round
	 * ends through finishGame.
	 */
	private boolean hasPlayable;
	/**
	 * 1 once item 0 has been used in this round. saveState packs the three item flags into
	 * values[6].
	 */
	private int wildCardUsed;
	/**
	 * Set when the item 0 effect reaches effectCountdown 30. The next deal then puts a kind-4 card
	 * into an empty slot instead of dealing from the deck.
	 */
	private int wildPending;
	/**
	 * 1 until the first card reaches the pile. While it is 1, item 1 replaces the whole hand.
	 */
	private int firstPlay;
	private int cardChangeUsed;
	private int nextCardUsed;
	/**
	 * 0 when an unused item 0 may still not be offered this turn. It is recomputed in frame
	 * 262145.
	 */
	private int wildCardAllowed;
	private int cardChangeAllowed;
	/**
	 * Bet form opened in mode 3. Its lastResult is read once and the field is cleared.
	 */
	private SubForm betScreen;
	/**
	 * Item choice form. The step after it opens passes its lastResult to handleAction.
	 */
	private SubForm choiceForm;
	private SubForm buttonC;
	private SubForm buttonD;
	/**
	 * Game menu form, created once in init and reopened by the menu command.
	 */
	private SubForm gameMenu;
	private int tickCount;
	/**
	 * 1 during the step after gameMenu was opened, so that step restores actionFlag.
	 */
	private int menuState;
	/**
	 * Index of the next card to deal, 0 to 52. At 52, dealNext hands out badges instead of cards.
	 */
	private int deckIndex;
	/**
	 * -1, or the mode to switch to at the top of the next update.
	 */
	public int nextMode;
	private int autoRepeatTimer;
	/**
	 * Counts 10 down to 1 once per frame. blinkState flips each time it wraps, and several blinks
	 * test blinkTimer % 10.
	 */
	private int blinkTimer;
	private int blinkState;
	/**
	 * Alpha of the dragged card, 234 to 255. It fades while the card is held outside the drop zone
	 * and recovers after release.
	 */
	private int alpha;
	private boolean blinkOn;
	private Bitmap2 bannerPanel;
	/**
	 * Scale of the dragged card, 1.0 to 1.2.
	 */
	private float pulseScale;
	private int gapX;
	private int dragOffsetX;
	private int dragOffsetY;
	/**
	 * Position of the thrown card in screen units, moved along throwDir on each step of a throw.
	 */
	private float flightX;
	private float flightY;
	/**
	 * Number of steps a throw takes, from centerDistance. throwCountdown counts it down, and the
	 * card lands when the countdown reaches 0.
	 */
	private int throwLength;
	private int throwCountdown;
	private int dragSteps;
	private int touchY;
	/**
	 * 1 to 2 during a throw. render turns it into a zoom of 1 to 1.2 and a shadow offset of up to
	 * 10 px.
	 */
	private float arcHeight;
	private float fadeLevel;
	/**
	 * Set when the current effect's sprite has fallen below the display. The mode 1 effect states
	 * wait for it before moving on.
	 */
	private boolean effectDone;
	private int nextCardAllowed;
	private int stage;
	private int level;
	private int round;
	private int turn;
	private int step;
	private int phase;
	/**
	 * Steps left before the state machine runs again. A step with waitFrames above 0 only
	 * decrements it.
	 */
	private int waitFrames;
	private int delay;
	/**
	 * 1 while the two guess choices are lit in render.
	 */
	private int guessShown;
	private int selectedCard;
	private int selectedSlot;
	/**
	 * Ticks left in the current effect, decremented once per advance call. Several effects hold it
	 * at a threshold until the key is pressed.
	 */
	private int effectCountdown;
	/**
	 * Current effect id: bits 16 to 19 hold the kind and the low nibble the variant. 0 means no
	 * effect, so drawScene and the effect states do nothing.
	 */
	private int actionId;
	private int payout;
	private int winnings;
	private int chips;
	private int totalBet;
	private int highScore;
	private int messageId;
	private int messageTimer;
	private int scrollX;
	private int scrollY;
	private int fourKindReveal;
	private int dealTimer;
	private int drawCount;
	private int holdCount;
	private int winCount;
	private int loseCount;
	private int playCount;
	private int effectX;
	private int effectY;
	private int effectTimer;
	private int effectType;
	/**
	 * Card shown by drawSpinningCard. startFlip sets it, and update swaps in deck[currentSlot]
	 * once the flip passes its halfway point.
	 */
	private int flipCard;
	private int maxFlipStep;
	/**
	 * Flip progress, from -45 up to maxFlipStep. While it is negative, drawSpinningCard draws the
	 * card flat.
	 */
	private int flipStep;
	private boolean flipping;
	private boolean prevHeld;
	private boolean wasTouching;
	private int speed;
	private Canvas2 workCanvas;
	private Bitmap2 workBitmap;
	private Canvas2 overlayCanvas;
	private int menuIndex;
	private int hintTimer;
	/**
	 * Number of slots item 1 turned face down. Frame 655364 refills one of them per pass.
	 */
	private int faceUpCount;
	/**
	 * State code of mode 1, written as (group << 16) + step. update dispatches on it, and render
	 * hides the match highlights in states 131074 and 655364.
	 */
	protected int frame;
	protected int layoutX;
	protected int layoutY;
	/**
	 * True from a press on a playable slot until release or landing.
	 */
	protected boolean touching;
	protected int touchAreaX;
	protected int touchAreaY;
	/**
	 * Steps since the press, counted while touching. Values above 10 show the hold hint in render,
	 * and updateDrag reads values below 20.
	 */
	protected int touchFrames;
	/**
	 * Offset from the card's top-left to the press point. After a throw started by the key, it
	 * holds the slot's card position instead.
	 */
	protected int grabX;
	protected int grabY;
	/**
	 * True while a card is in the air. cardFlying is set once a throw starts, and throwing while
	 * it is moving toward the pile.
	 */
	protected boolean cardFlying;
	protected boolean throwing;
	protected int pressY;
	/**
	 * True between press and release of a touch that started on a playable card.
	 */
	protected boolean fingerDown;
	/**
	 * Per-rank counts cleared at the start of each round. hasFour needs the rank's entry here to
	 * be 0.
	 */
	private int[] cardCounts = new int[13];
	// cards are encoded as (suit << 16) + rank
	private int[] deck = new int[208];
	/** card codes: kind in bits 16..19, value in bits 0..3 */
	private int[] slots = new int[5];
	/**
	 * 1 where the slot may be played on the current pile card, set in frame 262145 and cleared
	 * when the card is played.
	 */
	private int[] handFlags = new int[5];
	/**
	 * Per-slot hint animation frame: -1 when off, then 0, 1, 2, advancing once per update step and
	 * stopping at 2.
	 */
	private int[] handHints = new int[5];
	/**
	 * High-low row of earlier cards. backupSlots[i] is the card that slot i is compared with, and
	 * 0 holds the first reference card deck[13].
	 */
	private int[] backupSlots = new int[5];
	/**
	 * Two rows of {x, y, card}, with x and y in 1/16 px. In the standard double-up, row 0 is the
	 * dealer card and row 1 the player's pick.
	 */
	private int[][] fieldCards;
	/**
	 * Per-frame move of a field card in 1/16 px, from computeStep.
	 */
	private int[] flightStep;
	/**
	 * Preview card position in 1/16 px, moved by previewStep for previewSteps steps.
	 */
	private int[] previewPos;
	private int[] previewStep;
	private int[] badges;
	private int[] doubleCounts;
	private Vector2[] vertices;
	/**
	 * Unit vector from the card toward the pile point (99, 105). A throw moves along it.
	 */
	private Vector2 throwDir;
	private final float bandLeft;
	private final float bandRight;
	private final float bandTop;
	/**
	 * True while the centre of the dragged card is inside a drop circle. wasInDropZone keeps the
	 * previous step's value.
	 */
	private boolean inDropZone;
	private boolean wasInDropZone;
	private int lastPointX;
	private int lastPointY;
	/**
	 * Alternates 0 and 1 so that successive deals play sounds 1 and 2.
	 */
	private int dealSoundPhase;
	private int coinSoundPhase;
	private long lastTick;
	/**
	 * Earliest time, in ms, for the next coin sound.
	 */
	private long coinSoundTime;
	private int[] flipFlags;
	/**
	 * Slot ranks, sorted ascending in place during hand evaluation.
	 */
	private int[] handRanks;
	private int[] handKinds;
	/**
	 * How many slots hold each rank 0 to 12 in the hand being evaluated.
	 */
	private int[] rankCounts;
	/**
	 * Three-digit scratch for decimal digits: the combo count in drawHud, and the stage digits in
	 * drawHud and render.
	 */
	private int[] digits;
	private int[] dropY;
	private Matrix matrix;
	private Bitmap2 bitmapSource;
	private Canvas2 canvasBuffer;
	// each entry: x, y, z, active flag
	private int[][] cardPos;
	/**
	 * Ring buffer index and the per-second counters that feed frameSamples.
	 */
	private int[][] sprites;
	/**
	 * Spread of each royal flush card row from the row before it, grown 24 per tick by
	 * extendSequence.
	 */
	private int[] columnHeights;
	private int[] columnLimits;
	/**
	 * patternTable row chosen by changePokerHand, and the tagNames entry returned by
	 * pokerHandName.
	 */
	private int cycleIndex;
	/**
	 * Time, in ms, when the next per-second frame sample is taken.
	 */
	private long nextSampleTime;
	private int framesThisSecond;
	private int lastSecondFrames;
	private int sampleIndex;
	/**
	 * A ring of per-second frame counts. sampleIndex is the next write position, and a zero entry
	 * counts as no sample.
	 */
	private int[] frameSamples;
	/**
	 * True while the averaged frame rate is below 15.
	 */
	private boolean lowFrameRate;
	private int averageFps;
	private int frameTimer;
	/**
	 * Position in stepPattern, advanced once per frame.
	 */
	private int patternIndex;
	/**
	 * The number of logic steps to run per display frame, cycled by patternIndex. It must hold at
	 * least one entry before the first per-second sample is taken.
	 */
	private int[] stepPattern;
   protected int cardX;
   protected int cardY;
   protected int homeY;
   protected boolean dirty3;
   private int flightFrames;
   private float animTime;
   /**
    * Hits the guess games still required when the current game started or last continued. A value
    * of 1 or less makes the next hit double the stake.
    */
   private int hitsToDouble;
   /**
    * Top-level double-up state. 131073 to 131076 handle the offer and the game choice. 262145,
    * 262146 and 262147 run the standard, high-low and big-small games, each through its own state
    * field. 393217 to 393219 pay out, wait and end.
    */
   private int doubleUpState;
   /**
    * Sub-state of the standard game (doubleUpState 262145), with the same (group << 16) + step
    * form.
    */
   private int standardState;
   private int highLowState;
   private int bigState;
   /**
    * 0 or 1. In high-low, 0 bets on a higher card. In big-small, 0 bets on ranks 7 to 12.
    */
   private int guess;
   /**
    * 1 after loadState, so state 131073 keeps the loaded betAmount instead of rebuilding it from
    * the round's winnings.
    */
   private int resumed;
   /**
    * Mode 3 state: 131073 shows the intro dialog once or opens the bet form, and 131074 waits for
    * the bet form's result.
    */
   private int betMenuState;
   /**
    * Double-up offer form. State 131075 reads its lastResult once.
    */
   private SubForm activeSubForm;
   /**
    * Game choice form. State 131076 reads its lastResult once.
    */
   private SubForm choiceSubForm;
   protected Bitmap2 image;
   public int mode03_selectCard;
protected int status;
/**
 * Counter that drives the pulse of drawSpinner and of the drop-zone copy. It grows by one per draw
 * and wraps before Integer.MAX_VALUE.
 */
private int spinTick;
/**
 * Stage 1 to 999. Stage 1 pays from rankTable, and later stages pay from creditSteps plus 2000 for
 * each stage above 2.
 */
private int stageNumber;
/**
 * Steps left in the preview card's slide, or -1 when it is not moving.
 */
private int previewSteps;
/**
 * 0 or 1, flipped every 10 steps in mode 1. drawItems adds it to each item frame so the items
 * blink.
 */
private int itemBlink;
protected int subState;
protected int timer;
protected boolean running;
    /**
     * 1 once the main part of the effect has arrived. drawScene then adds the effect's final
     * frame.
     */
    private int effectSettled;
    /**
     * 1 once the key has skipped the current effect, so the skip check runs only once per effect.
     */
    private int skipPressed;
    /**
     * Tick delay between the stages of the kind 9 end banner.
     */
    private int endBannerTimer;
    /**
     * Step of the kind 1 effect: 1 reveals sprites, 2 holds, 3 flies them apart after a skip.
     */
    private int fullHousePhase;
    /**
     * Step of the kind 2 effect: 1 reveals, 2 slides sprite 2, 3 holds, 4 hides after a skip, 5
     * done.
     */
    private int fourKindPhase;
    private int fourKindTimer;
    private int bounceTimer;
    private int rowDelay;
    private int dropDelay;
    private int fullHouseTimer;
    /**
     * 1 when a secondary cue of the effect should be drawn: the kind 9 sprite 1 has landed, or the
     * last kind 10 sprite has stopped.
     */
    private int hasExtraCue;
    private int fullHouseReveal;
    private int royalFlushDelay;
    private int straightFlushDelay;
	protected int bonusCount;
	protected int count;
	protected int stateCode;
	protected int idleCount;
	public int selection;

	private SubForm menuForm;
	private int itemBlinkTimer;
	/**
	 * Canvas of backBuffer. render points gameState.canvas at it, so the board helpers draw into
	 * it.
	 */
	private Canvas2 boardBuffer;
    /**
     * Display width and height, written by render on every frame. The initial 240 and 216 hold
     * only until the first render.
     */
    public static int w = 240;
    public static int h = 216;
    private float glowPhase;
    private int glowAlpha;
    /**
     * Copy of itemBlink that alternates the badge frames drawn in render.
     */
    private int badgeOffset;
    private int lastSlot;
    /**
     * Display-size panel that render creates and disposes together with backBuffer.
     */
    private Bitmap2 cardPanel;
    private Canvas2 infoPanel;
    private Bitmap2 popupBitmap;
    /**
     * Set when the sorted ranks are 0, 9, 10, 11, 12. A straight flush with it set scores rank 6
     * instead of 5.
     */
    private boolean aceHigh;
    /**
     * While nonzero, frame 262145 skips hand evaluation and goes straight to 393217. Each update
     * step clears it after the state machine runs.
     */
    private int holdFlag;

   /**
    * Advances the game by one state step. It returns open's result when a form is opened and
    * true otherwise.
    */
   private boolean updateRound() throws IOException {
      // Runs one branch per call. In loadedData, values[13] holds the offer result and values[14]
      // the chosen game (-1 none, 0 standard, 1 high-low, 2 big-small). values[15] counts the hits
      // in this double-up run and values[26] the hits still needed, so a save made mid-game can
      // resume them.
      boolean result = true;
      int index = 0;
      if(this.doubleUpState == 131073) {
         this.actionFlag = 0;
         gameState.loadedData.values[15] = 0;
         gameState.loadedData.values[26] = 0;
         this.hitsToDouble = 0;
         gameState.loadedData.values[13] = 0;
         gameState.loadedData.values[14] = -1;
         // A fresh entry turns the round's winnings into the stake, capped, and zeroes them so
         // they are not paid twice. A resumed entry keeps the betAmount loadState read.
         if(this.resumed == 0) {
            this.betAmount = this.handWinnings + this.chainWinnings;
            if(this.handWinnings + this.chainWinnings > 999999999) {
               this.betAmount = 999999999;
            }

            this.chainWinnings = 0;
            this.handWinnings = 0;
            this.bonusScore = 0;
            gameState.loadedData.values[16] = 0;
         }

         // Kept so that cancelling the game choice can restore this stake.
         this.savedBet = this.betAmount;
         this.doubleUpState = 131075;
         this.activeSubForm = SubForm.createDoubleUpOffer(this.betAmount);
         result = this.open(this.activeSubForm);
      } else if(this.doubleUpState == 131074) {
         this.actionFlag = 0;
         this.doubleUpState = 131075;
         this.activeSubForm = SubForm.createDoubleUpOffer(this.betAmount);
         result = this.open(this.activeSubForm);
      } else if(this.doubleUpState == 131075) {
         if(this.activeSubForm != null) {
            gameState.loadedData.values[13] = this.activeSubForm.lastResult;
            this.activeSubForm = null;
            if(gameState.loadedData.values[13] == 0) {
               this.bonusScore += this.betAmount;
               if(this.bonusScore > 999999999) {
                  this.bonusScore = 999999999;
               }

               this.betAmount = 0;
               // A fifteenth of the banked amount per payout step, at least 1, so a bank of 10
               // pays 1 per step.
               this.payoutStep = this.bonusScore / 15;
               if(this.payoutStep <= 0) {
                  this.payoutStep = 1;
               }

               // awardScore(0) credits the whole bonusScore to the balance at once. State 393217
               // then only animates displayedCoins up to it.
               this.awardScore(0);
               gameState.save();
               this.waitFrames = 10;
               this.doubleUpState = 393217;
            } else {
               // each double-up (or half double) is one attempt of the statistics
               this.countDoubleUpTry();
               if(gameState.loadedData.values[13] == 2) {
                  // bank half of the bet, keep playing with the rest
                  int half = this.betAmount >> 1;
                  this.bonusScore += half;
                  if(this.bonusScore > 999999999) {
                     this.bonusScore = 999999999;
                  }

                  gameState.loadedData.values[16] = this.bonusScore;
                  // An odd stake rounds the kept part up. A stake of 101 banks 50 and plays on
                  // with 51, so the two parts still add up to the old stake.
                  if(this.betAmount % 2 == 0) {
                     this.betAmount = half;
                  } else {
                     this.betAmount = half + 1;
                  }
               }

               // values[14] still -1 means no game has been chosen in this double-up run, so the
               // choice form opens. Otherwise the game chosen earlier continues with the new
               // stake.
               if(gameState.loadedData.values[14] == -1) {
                  this.doubleUpState = 131076;
                  this.choiceSubForm = SubForm.createGameSelect();
                  result = this.open(this.choiceSubForm);
               } else {
                  this.drawBoard();
                  this.advanceAfterChoice();
               }
            }
         }
      } else if(this.doubleUpState == 131076) {
         if(this.choiceSubForm != null) {
            // A cancelled choice (-1) skips the board redraw, because the offer form is shown
            // again at once.
            if(this.choiceSubForm.lastResult != -1) {
               this.drawBoard();
            }

            gameState.loadedData.values[14] = this.choiceSubForm.lastResult;
            this.choiceSubForm = null;
            this.resetAll();
            if(gameState.loadedData.values[14] == 0) {
               this.doubleUpState = 262145;
               this.standardState = 131073;
            } else if(gameState.loadedData.values[14] == 1) {
               // Both hitsToDouble and values[26] take the target for the current hit count.
               // backupSlots are emptied because high-low fills them as it goes.
               this.hitsToDouble = gameState.loadedData.values[26] = highLowHits[gameState.loadedData.values[15]];

               for(; index < 5; ++index) {
                  this.backupSlots[index] = -1;
               }

               this.doubleUpState = 262146;
               this.highLowState = 131073;
               // Bit 1 of values[27] records that this game's intro dialog was shown, so it opens
               // only once per save.
               if((gameState.loadedData.values[27] & 1) == 0) {
                  gameState.loadedData.values[27] |= 1;
                  result = this.open(SubForm.createDialog("\u30cf\u30a4\u30a2\u30f3\u30c9\u30ed\u30fc\u306f\u3001\u307e\u305a 2\u9023\u7d9a\u3067\u5f53\u3066\u308c\u3070\u30c0\u30d6\u30eb\u30a2\u30c3\u30d7\u6210\u529f\u3067\u3059\u3002\n\n\t\u305d\u306e\u6b21\u306e\u30b2\u30fc\u30e0\u3067\u306f 3\u9023\u7d9a\u3067\u5f53\u3066\u308b\u3068\u6210\u529f\u306b\u306a\u308a\u307e\u3059\u3088\u3002<br>\u30c9\u30ad\u30c9\u30ad\u3057\u307e\u3059\u306d\u2026"));
               }
            } else if(gameState.loadedData.values[14] == 2) {
               this.hitsToDouble = gameState.loadedData.values[26] = bigSmallHits[gameState.loadedData.values[15]];
               this.doubleUpState = 262147;
               this.bigState = 131073;
               // Bit 2 of values[27] does the same for the big-small intro.
               if((gameState.loadedData.values[27] & 2) == 0) {
                  gameState.loadedData.values[27] |= 2;
                  result = this.open(SubForm.createDialog("\u30d3\u30c3\u30b0\u30aa\u30a2\u30b9\u30e2\u30fc\u30eb\u306f\u30013\u679a\u76ee\u307e\u3067\u306f 1\u56de\u5f53\u3066\u308b\u305f\u3073\u306b\u30c0\u30d6\u30eb\u30a2\u30c3\u30d7\u6210\u529f\u3067\u3059\u3002\n\n\t4\u679a\u76ee\u30685\u679a\u76ee\u306f\u9023\u7d9a\u3067\u5f53\u3066\u308b\u3068\u30c0\u30d6\u30eb\u30a2\u30c3\u30d7\u304c\u6210\u529f\u3057\u307e\u3059\u3002<br>\u7dca\u5f35\u3057\u307e\u3059\u306d\u2026"));
               }
            } else if(gameState.loadedData.values[14] == -1) {
               // Cancel: the offer result is cleared, the stake returns to savedBet, bonusScore
               // and its saved copy are zeroed, and the offer opens again.
               gameState.loadedData.values[13] = 0;
               gameState.loadedData.values[14] = -1;
               this.betAmount = this.savedBet;
               this.bonusScore = 0;
               gameState.loadedData.values[16] = 0;
               this.doubleUpState = 131075;
               this.activeSubForm = SubForm.createDoubleUpOffer(this.betAmount);
               result = this.open(this.activeSubForm);
            }
         }
      } else if(this.doubleUpState == 262145) {
         if(this.standardState == 131073) {
            this.actionFlag = 0;
            // Builds the 14 double-up cards (one per rank, plus a 14th that repeats a rank in
            // another suit) and mixes them before the deal.
            this.buildDoubleUpDeck();
            this.shuffleDoubleUpDeck();
            this.waitFrames = 8;
            this.standardState = 131074;
         } else if(this.standardState == 131074) {
            this.addCard();
            this.waitFrames = 4;
            // Once addCard has filled slot 4, the card in slot 0 flies to the dealer spot over 20
            // frames. computeStep gives (74 - 3) << 4 / 20 = 56 and (91 - 172) << 4 / 20 = -64 per
            // frame.
            if(this.slots[4] != -1) {
               this.fieldCards[0][0] = 48;
               this.fieldCards[0][1] = 2752;
               this.fieldCards[0][2] = this.slots[0];
               this.slots[0] = -1;
               this.flightFrames = 20;
               computeStep(this.flightStep, 3, 172, 74, 91, this.flightFrames);
               this.standardState = 262147;
            }
         } else if(this.standardState == 262147) {
            this.fieldCards[0][0] += this.flightStep[0];
            this.fieldCards[0][1] += this.flightStep[1];
            --this.flightFrames;
            if(this.flightFrames <= 0) {
               // The truncated steps fall short (56 × 20 is 1120, not 1136), so the end point (74,
               // 91) is written exactly.
               this.fieldCards[0][0] = 1184;
               this.fieldCards[0][1] = 1456;
               this.waitFrames = 4;
               this.standardState = 262148;
            }
         } else if(this.standardState == 262148) {
            this.playDealSound();
            // The dealer card is deck[0], and slot i later reveals deck[i]. Each slot therefore
            // stands for one fixed card of the shuffled 14.
            this.fieldCards[0][2] = this.deck[0];
            this.actionFlag = 1;
            this.currentSlot = 1;
            this.waitFrames = 4;
            this.standardState = 262149;
            this.phase = 6;
            this.saveState(2);
         } else if(this.standardState == 262149) {
            // Confirm picks the card under the cursor and flies it to the player spot at (124,
            // 91).
            if(uiManager.isPressed(1048576)) {
               // Slot x times 48, plus 3, gives the start column. fieldCards stores it shifted left
               // by 4, matching 48 = 3 << 4 for slot 0. For example, slot 1 gives 51, stored as
               // 816.
               int startX = this.currentSlot * 48 + 3;
               gameState.playSound(5);
               this.actionFlag = 0;
               this.fieldCards[1][0] = startX << 4;
               this.fieldCards[1][1] = 2752;
               this.fieldCards[1][2] = this.slots[this.currentSlot];
               this.slots[this.currentSlot] = -1;
               this.flightFrames = 20;
               computeStep(this.flightStep, startX, 172, 124, 91, this.flightFrames);
               this.waitFrames = 4;
               this.standardState = 262150;
            } else if(uiManager.isPressed(65536)) {
               // Slot 0 was emptied for the dealer card, so the cursor wraps between 1 and 4.
               // Moving left from 1 goes to 4, and moving right from 4 goes to 1.
               --this.currentSlot;
               if(this.currentSlot <= 0) {
                  this.currentSlot = 4;
               }
            } else if(uiManager.isPressed(262144)) {
               ++this.currentSlot;
               if(this.currentSlot > 4) {
                  this.currentSlot = 1;
               }
            }
         } else if(this.standardState == 262150) {
            this.fieldCards[1][0] += this.flightStep[0];
            this.fieldCards[1][1] += this.flightStep[1];
            --this.flightFrames;
            if(this.flightFrames <= 0) {
               // Snaps to 1984 and 1456, which are 124 and 91 px, as for the dealer card.
               this.fieldCards[1][0] = 1984;
               this.fieldCards[1][1] = 1456;
               this.waitFrames = 4;
               this.standardState = 262151;
            }
         } else if(this.standardState == 262151) {
            int[] suits = new int[]{0, 0};
            this.playDealSound();

            // reveal the first slot still marked with suit 5
            for(int slot = 0; slot < 5; ++slot) {
               // Suit 5 never comes out of buildDoubleUpDeck, which only makes suits 0 to 3, so a card
               // with suit 5 is a face-down placeholder; 327680 is 5 << 16 with rank 0. Each pass
               // turns over just one such slot, left to right.
               if((this.slots[slot] >> 16 & 15) == 5) {
                  this.slots[slot] = this.deck[slot];
                  break;
               }
            }

            this.waitFrames = 6;
            // An empty slot leaves its entry at 0, so only a placeholder still in slot 3 or 4
            // keeps this state going. Once both are revealed, the player's card starts its 30-step
            // flip.
            if(this.slots[3] != -1) {
               suits[0] = this.slots[3] >> 16 & 15;
            }

            if(this.slots[4] != -1) {
               suits[1] = this.slots[4] >> 16 & 15;
            }

            if(suits[0] != 5 && suits[1] != 5) {
               this.waitFrames = 30;
               this.standardState = 262152;
               this.startFlip(this.fieldCards[1][2]);
            }
         } else if(this.standardState == 262152) {
            this.playDealSound();
            // The player's card becomes deck[currentSlot], the card the flip has been showing
            // since its halfway point.
            this.fieldCards[1][2] = this.deck[this.currentSlot];
            this.waitFrames = 4;
            this.standardState = 393217;
            int outcome = this.compareSide();
            if(outcome == -1) {
               // A loss goes to phase 1 only when coins() is not positive and nothing is
               // banked. Otherwise awardScore(0) runs.
               if(this.coins() <= 0L && this.bonusScore <= 0) {
                  this.phase = 1;
                  this.saveState(1);
               } else {
                  this.awardScore(0);
               }
            } else if(outcome == 1) {
               ++gameState.loadedData.values[15];
               // A win raises the hit count and the success statistic before the stake is doubled.
               this.countDoubleUpWin();
               // The fifth hit ends the streak and doubles; awardScore(1) clamps the sum.
               if(gameState.loadedData.values[15] == 5) {
                  this.betAmount <<= 1;
                  this.awardScore(1);
               } else {
                  // Below five hits the doubled stake is capped and the run saves at phase 5,
                  // ready for the next offer.
                  this.betAmount <<= 1;
                  if(this.betAmount > 999999999) {
                     this.betAmount = 999999999;
                  }

                  this.phase = 5;
                  this.saveState(2);
               }
            }

            gameState.save();
         } else if(this.standardState == 393217) {
            int outcome = this.compareSide();
            if(outcome == 1) {
               this.applyAction(458753);
               this.standardState = 393218;
            } else if(outcome == -1) {
               this.applyAction(524289);
               this.standardState = 393219;
            } else {
               this.applyAction(524290);
               this.standardState = 393220;
            }
         } else if(this.standardState == 393218) {
            this.finishBetStep();
         } else if(this.standardState == 393219) {
            this.finishSkipStep();
         } else if(this.standardState == 393220) {
            // After a tie the effect runs out. The confirm key then redeals a fresh standard game
            // at 131073 with the same stake and an unchanged hit count.
            this.advance();
            if(this.effectCountdown <= 0) {
               this.effectCountdown = 0;
               if(uiManager.isPressed(1048576)) {
                  this.actionId = 0;
                  this.effectCountdown = 0;
                  this.resetAll();
                  this.standardState = 131073;
               }
            }
         }
      } else if(this.doubleUpState == 262146) {
         if(this.highLowState == 131073) {
            this.actionFlag = 0;
            this.buildDoubleUpDeck();
            this.shuffleDoubleUpDeck();
            this.waitFrames = 8;
            this.highLowState = 131074;
            this.doubleCounts[0] = 0;
            this.doubleCounts[1] = 0;
         } else if(this.highLowState == 131074) {
            this.playDealSound();
            // The first pass lays the face-down reference card in backupSlots[0]. Later passes
            // fill the slots from slot 4 leftward, and the deal ends when slot 0 holds a card.
            if(this.backupSlots[0] != -1) {
               for(int slot = 4; slot >= 0; --slot) {
                  if(this.slots[slot] == -1) {
                     this.slots[slot] = 327680;
                     break;
                  }
               }
            } else {
               this.backupSlots[0] = 327680;
            }

            this.waitFrames = 4;
            if(this.slots[0] != -1) {
               this.currentSlot = 0;
               this.waitFrames = 4;
               this.highLowState = 262145;
            }
         } else if(this.highLowState == 262145) {
            // The reference card is deck[13], the extra card whose rank repeats one of deck[0] to
            // deck[12] in another suit.
            this.backupSlots[0] = this.deck[13];
            this.waitFrames = 8;
            this.highLowState = 262147;
            this.phase = 6;
            this.saveState(2);
         } else if(this.highLowState == 262146) {
            this.playDealSound();
            // The current card moves to the next backup index, so after ++currentSlot compareCurrent
            // tests the new card against the one before it. For example, with currentSlot 0,
            // backupSlots[1] takes slots[0], then slots[1] is checked against backupSlots[1].
            this.backupSlots[this.currentSlot + 1] = this.slots[this.currentSlot];
            this.slots[this.currentSlot] = -1;
            ++this.currentSlot;
            this.waitFrames = 8;
            this.highLowState = 262147;
            this.phase = 6;
            this.saveState(2);
         } else if(this.highLowState == 262147) {
            // Lights the two choices with guess 0 (a higher card) preselected before input is
            // read.
            this.actionFlag = 1;
            this.guessShown = 1;
            this.guess = 0;
            this.highLowState = 262148;
         } else if(this.highLowState == 262148) {
            // Confirm starts the 30-step flip of the hidden card. Either toggle key switches the
            // guess between higher and lower.
            if(uiManager.isPressed(1048576)) {
               gameState.playSound(5);
               this.waitFrames = 30;
               this.highLowState = 262149;
               this.startFlip(this.slots[this.currentSlot]);
            } else if(uiManager.isPressed(131072) || uiManager.isPressed(524288)) {
               // Addition binds before &, so this flips guess between 0 and 1.
               this.guess = this.guess + 1 & 1;
            }
         } else if(this.highLowState == 262149) {
            this.animTime += 0.1F;
            this.doubleCounts[0] = 0;
            this.doubleCounts[1] = 0;
            this.playDealSound();
            // The hidden card becomes deck[currentSlot] and is compared with
            // backupSlots[currentSlot].
            this.slots[this.currentSlot] = this.deck[this.currentSlot];
            this.waitFrames = 4;
            this.highLowState = 262150;
            int outcome = this.compareCurrent();
            if(outcome == -1) {
               if(this.coins() <= 0L && this.bonusScore <= 0) {
                  this.phase = 1;
                  this.saveState(1);
               } else {
                  this.awardScore(0);
               }
            } else if(outcome == 1) {
               ++gameState.loadedData.values[15];
               // values[26] counts the hits still needed at this level. At zero the next level's
               // target is loaded, but only while the streak is below 5, since highLowHits has just
               // five entries and index 5 would throw.
               --gameState.loadedData.values[26];
               if(gameState.loadedData.values[26] <= 0) {
                  this.countDoubleUpWin();
                  if(gameState.loadedData.values[15] < 5) {
                     gameState.loadedData.values[26] = highLowHits[gameState.loadedData.values[15]];
                  }
               }

               if(gameState.loadedData.values[15] == 5) {
                  this.betAmount <<= 1;
                  this.awardScore(1);
               } else if(this.hitsToDouble <= 1) {
                  this.betAmount <<= 1;
                  if(this.betAmount > 999999999) {
                     this.betAmount = 999999999;
                  }

                  this.phase = 5;
                  this.saveState(2);
               } else {
                  this.phase = 6;
                  this.saveState(2);
               }
            }

            gameState.save();
         } else if(this.highLowState == 262150) {
            // compareCurrent returns only 1 or -1, so every non-hit, ties included, takes the loss
            // effect.
            if(this.compareCurrent() == 1) {
               this.applyAction(458753);
               this.highLowState = 393217;
            } else {
               this.applyAction(524289);
               this.highLowState = 393218;
            }
         } else if(this.highLowState == 393217) {
            this.finishBetStep();
         } else if(this.highLowState == 393218) {
            this.finishSkipStep();
         }
      } else if(this.doubleUpState == 262147) {
         if(this.bigState == 131073) {
            this.actionFlag = 0;
            this.buildDoubleUpDeck();
            this.shuffleDoubleUpDeck();
            this.waitFrames = 8;
            this.bigState = 131074;
            this.doubleCounts[0] = 0;
            this.doubleCounts[1] = 0;
         } else if(this.bigState == 131074) {
            // One placeholder per pass, left to right. The deal ends when slot 4 holds one.
            this.addCard();
            this.waitFrames = 4;
            if(this.slots[4] != -1) {
               this.currentSlot = 0;
               this.waitFrames = 8;
               this.bigState = 131075;
            }
         } else if(this.bigState == 131075) {
            // Lights the two choices with guess 0 (ranks 7 to 12) preselected and saves at phase
            // 6.
            this.actionFlag = 1;
            this.guessShown = 1;
            this.guess = 0;
            this.bigState = 262145;
            this.phase = 6;
            this.saveState(2);
         } else if(this.bigState == 262145) {
            // Confirm starts the flip of the current slot. doubleCounts ends with 1 on the guessed
            // side and 0 on the other until the next state clears both.
            if(uiManager.isPressed(1048576)) {
               gameState.playSound(5);
               this.waitFrames = 30;
               this.bigState = 262146;
               this.startFlip(this.slots[this.currentSlot]);
               this.doubleCounts[this.guess] = 0;
               ++this.doubleCounts[this.guess];
               this.doubleCounts[this.guess == 0 ? 1 : 0] = 0;
            } else if(uiManager.isPressed(131072) || uiManager.isPressed(524288)) {
               this.guess = this.guess + 1 & 1;
            }
         } else if(this.bigState == 262146) {
            this.doubleCounts[0] = 0;
            this.doubleCounts[1] = 0;
            this.playDealSound();
            // The hidden card becomes deck[currentSlot] and is judged alone by checkRange; there
            // is no earlier card to compare with.
            this.slots[this.currentSlot] = this.deck[this.currentSlot];
            this.waitFrames = 4;
            this.bigState = 262147;
            int outcome = this.checkRange();
            if(outcome == -1) {
               if(this.coins() <= 0L && this.bonusScore <= 0) {
                  this.phase = 1;
                  this.saveState(1);
               } else {
                  this.awardScore(0);
               }
            } else if(outcome == 1) {
               ++gameState.loadedData.values[15];
               --gameState.loadedData.values[26];
               if(gameState.loadedData.values[26] <= 0) {
                  this.countDoubleUpWin();
                  if(gameState.loadedData.values[15] < 5) {
                     // bigSmallHits is 0 at the first three levels, so the decrement drops straight to
                     // -1, and each hit both counts and doubles the bet.
                     gameState.loadedData.values[26] = bigSmallHits[gameState.loadedData.values[15]];
                  }
               }

               if(gameState.loadedData.values[15] == 5) {
                  this.betAmount <<= 1;
                  this.awardScore(1);
               } else if(this.hitsToDouble <= 1) {
                  this.betAmount <<= 1;
                  if(this.betAmount > 999999999) {
                     this.betAmount = 999999999;
                  }

                  this.phase = 5;
                  this.saveState(2);
               } else {
                  this.phase = 6;
                  this.saveState(2);
               }
            }

            gameState.save();
         } else if(this.bigState == 262147) {
            // checkRange also returns only 1 or -1, so anything but a hit shows the loss effect.
            if(this.checkRange() == 1) {
               this.applyAction(458753);
               this.bigState = 393217;
            } else {
               this.applyAction(524289);
               this.bigState = 393218;
            }
         } else if(this.bigState == 393217) {
            this.finishBetStep();
         } else if(this.bigState == 393218) {
            this.finishSkipStep();
         }
      } else if(this.doubleUpState == 393217) {
         // move the winnings into the total step by step
         this.playCoinSound();
         if(this.bonusScore > this.payoutStep) {
            this.bonusScore -= this.payoutStep;
            // displayedCoins is a long and the step is at most 999999999, so the sum cannot overflow
            // before the clamp.
            this.displayedCoins += this.payoutStep;
            if(this.displayedCoins > 999999999L) {
               this.displayedCoins = 999999999L;
            }
         } else {
            this.displayedCoins += this.bonusScore;
            if(this.displayedCoins > 999999999L) {
               this.displayedCoins = 999999999L;
            }

            this.bonusScore = 0;
            this.doubleUpState = 393218;
         }
      } else if(this.doubleUpState == 393218) {
         // Waits after a payout. With a balance of 0 the game ends after 10 steps. Otherwise the
         // confirm key returns to the bet menu through prepareNewGame.
         if(this.coins() <= 0L) {
            this.waitFrames = 10;
            this.doubleUpState = 393219;
         } else if(uiManager.isPressed(1048576)) {
            this.prepareNewGame();
            this.nextMode = 3;
            this.betMenuState = 131073;
         }
      } else if(this.doubleUpState == 393219) {
         gameState.playMusic(15);
         // 720897 is (11 << 16) + 1, the kind 11 drop effect of the end screen that mode 4 shows.
         this.applyAction(720897);
         this.nextMode = 4;
      }

      return result;
   }

   private void advanceAfterChoice() {
      // Continues the chosen game for the next stake. Standard redeals from scratch. High-low
      // resumes at 262146, which moves the last card into backupSlots. Big-small moves to the next
      // slot. hitsToDouble takes the target now held in values[26].
      if(gameState.loadedData.values[14] == 0) {
         this.resetAll();
         this.doubleUpState = 262145;
         this.standardState = 131073;
      } else if(gameState.loadedData.values[14] == 1) {
         this.hitsToDouble = gameState.loadedData.values[26];
         this.actionFlag = 0;
         this.guessShown = 0;
         this.doubleUpState = 262146;
         this.waitFrames = 8;
         this.highLowState = 262146;
      } else {
         this.hitsToDouble = gameState.loadedData.values[26];
         this.actionFlag = 0;
         this.guessShown = 0;
         ++this.currentSlot;
         this.doubleUpState = 262147;
         this.waitFrames = 8;
         this.bigState = 131075;
      }

   }

   // rank 0 counts as 13
   private final int compareSide() {
      // Compares the player's card (row 1) with the dealer's card (row 0) by rank: 1 if higher, 0
      // if equal, -1 if lower. With rank 0 raised to 13, the order runs 1 < 2 < ... < 12 < 0.
      int playerRank = this.fieldCards[1][2] & 15;
      int dealerRank = this.fieldCards[0][2] & 15;
      if(playerRank == 0) {
         playerRank = 13;
      }

      if(dealerRank == 0) {
         dealerRank = 13;
      }

      if(playerRank > dealerRank) {
         return 1;
      } else {
         return playerRank >= dealerRank?0:-1;
      }
   }

   /**
    * With guess 0 the new card must be higher, and with 1 it must be lower. Equal ranks lose
    * in both cases.
    */
   private final int compareCurrent() {
      int currentRank = this.slots[this.currentSlot] & 15;
      int previousRank = this.backupSlots[this.currentSlot] & 15;
      if(currentRank == 0) {
         currentRank = 13;
      }

      if(previousRank == 0) {
         previousRank = 13;
      }

      return this.guess == 0?(currentRank > previousRank?1:-1):(currentRank < previousRank?1:-1);
   }

   /**
    * With guess 0, ranks 7 to 12 win, and with 1, ranks 0 to 5 win, so rank 6 always loses.
    * Unlike the compare methods, rank 0 is not raised to 13 here, so it counts as low.
    */
   private final int checkRange() {
      // ranges is rebuilt on each call. guess must be 0 or 1 to index it, which setGuess and the
      // toggle keys keep.
      int[][] ranges = new int[][]{{7, 12}, {0, 5}};
      int rank = this.slots[this.currentSlot] & 15;
      return rank >= ranges[this.guess][0] && rank <= ranges[this.guess][1]?1:-1;
   }

   /**
    * Plays the win effect, then waits for the confirm key. After a doubling it either offers again
    * (fewer than five hits) or banks and pays out (five hits). A hit that has not yet reached the
    * target continues the same game.
    */
   private final void finishBetStep() throws IOException {
      // Music starts only on the frame where effectCountdown is exactly 30. The track depends on whether
      // the bet is under 10000.
      if(this.effectCountdown == 30) {
         if(this.betAmount < 10000) {
            gameState.playMusic(10);
         } else {
            gameState.playMusic(11);
         }
      }

      this.advance();
      if(this.effectCountdown <= 0) {
         this.effectCountdown = 0;
         if(uiManager.isPressed(1048576)) {
            this.actionId = 0;
            this.effectCountdown = 0;
            // Reaching here with hitsToDouble at 1 or less means the stake was just doubled in
            // updateRound.
            if(this.hitsToDouble <= 1) {
               if(gameState.loadedData.values[15] < 5) {
                  this.nextMode = 2;
                  this.doubleUpState = 131074;
                  return;
               }

               // After the fifth hit the doubled stake is banked into bonusScore and counted up to
               // the displayed balance.
               this.bonusScore += this.betAmount;
               if(this.bonusScore > 999999999) {
                  this.bonusScore = 999999999;
               }

               this.betAmount = 0;
               this.payoutStep = this.bonusScore / 15;
               if(this.payoutStep <= 0) {
                  this.payoutStep = 1;
               }

               this.waitFrames = 10;
               this.doubleUpState = 393217;
               return;
            }

            // A hit that did not complete the target continues the same game without a new offer.
            this.advanceAfterChoice();
         }
      }

   }

   /**
    * Plays the loss effect with track 12 when effectCountdown is exactly 30. Once the countdown
    * runs out, the confirm key chooses what follows.
    */
   private final void finishSkipStep() throws IOException {
      if(this.effectCountdown == 30) {
         gameState.playMusic(12);
      }

      this.advance();
      if(this.effectCountdown <= 0) {
         this.effectCountdown = 0;
         if(uiManager.isPressed(1048576)) {
            this.actionId = 0;
            this.effectCountdown = 0;
            // The order is: pay out anything banked, then end when coins() is not positive,
            // otherwise start a new game.
            if(this.bonusScore > 0) {
               this.payoutStep = this.bonusScore / 15;
               if(this.payoutStep <= 0) {
                  this.payoutStep = 1;
               }

               this.waitFrames = 10;
               this.nextMode = 2;
               this.doubleUpState = 393217;
            } else if(this.coins() <= 0L) {
               this.nextMode = 2;
               this.doubleUpState = 393219;
            } else {
               this.prepareNewGame();
               this.nextMode = 3;
               this.betMenuState = 131073;
            }

         }
      }
   }

   /**
    * Returns to the bet menu with a rank-major sorted deck, where index i × 4 + s holds rank i of
    * suit s (deck[5] is 65537). The deck is reloaded and shuffled later, when frame 131073 runs
    * setupRound.
    */
   private final void prepareNewGame() {
      this.resetCounters();

      // suit in the upper 16 bits, rank in the lower
      for(int i = 0; i < 13; ++i) {
         for(int s = 0; s < 4; ++s) {
            this.deck[i * 4 + s] = (s << 16) + i;
         }
      }

      this.resetItemFlags();
      this.resetStage();
      // Clears the flag that lets the best-record mark and dialog appear once per game.
      gameState.loadedData.values[12] = 0;
      this.drawBoard();
      this.drawItems();
   }

/**
 * Ends a mode 1 round. It records the score, clears the soft keys, saves, and starts the end
 * banner: 589826 when winnings wait for double-up, otherwise 589825.
 */
private final void finishGame() throws IOException {
   this.finalizeScore();
   this.clearSoftKeys();
   // The order matters because pending hand or chain winnings win over the coin check, and an
   // empty coin balance wins over the normal end.
   if(this.handWinnings > 0 || this.chainWinnings > 0) {
      this.phase = 4;
      this.saveState(2);
      gameState.save();
      this.applyAction(589826);
      // frame chooses the continue page that follows the banner: 655370 leads to double-up, 655371
      // back to the bet menu and 655372 to the end screen.
      frame = 655370;
   } else if(this.coins() <= 0L) {
      this.phase = 1;
      this.saveState(this.phase);
      gameState.save();
      this.applyAction(589825);
      frame = 655372;
   } else {
      this.phase = 2;
      this.saveState(this.phase);
      gameState.save();
      this.applyAction(589825);
      frame = 655371;
   }

}

private final void finalizeScore() {
   int extraRounds = 0;
   // values[2] is the stage reached, and each finished stage before it counts as 52 cards.
   if(gameState.loadedData.values[2] > 1) {
      extraRounds = gameState.loadedData.values[2] - 1;
      gameState.saveData.longValues[2] = gameState.saveData.longValues[2] + extraRounds * 52;
   }

   // saveData.longValues[2] keeps a running total of cards played over all games. values[11] is
   // ten times that total divided by the number of games counted in settings[10].
   gameState.saveData.longValues[2] = gameState.saveData.longValues[2] + gameState.loadedData.values[3];
   // Each round after the first counts as 52. For example, values[2] = 3 and values[3] = 10
   // add 114. The division throws when settings[10] is 0.
   gameState.loadedData.values[11] = (int)(gameState.saveData.longValues[2] * 10L / gameState.saveData.settings[10]);
   // The best total is raised only when values[28] is 0 and the resume count (multiplier) is 0,
   // and it never goes down.
   if(gameState.loadedData.values[28] == 0 && gameState.playerResources.multiplier <= 0) {
      int total = extraRounds * 52 + gameState.loadedData.values[3];
      if(gameState.saveData.settings[11] < total) {
         gameState.saveData.settings[11] = total;
      }
   }

}

private final void clearSoftKeys() {
   setSoftKeys("", "");
}

private final void restoreSoftKeys() {
   this.showSoftKeys(this.mode);
}

private final void loadDeck() {
   // Copies one of 16 preset orders from gameState.deckTable, each 52 bytes long. The & 15 keeps
   // the table number in 0 to 15 for any int. Each byte holds the suit in its high nibble and the
   // rank in its low, so 0x2B becomes suit 2 rank 11, which is 131083.
   int offset = (Math.abs(random.nextInt()) & 15) * 52;

   for(int i = 0; i < 52; ++i) {
      int suit = gameState.deckTable[offset + i] >> 4 & 15;
      int rank = gameState.deckTable[offset + i] & 15;
      deck[i] = (suit << 16) + rank;
   }

}

private final void buildDoubleUpDeck() {
   // Builds one card per rank 0 to 12, with suits cycling from a random starting suit.
   int suit = Math.abs(random.nextInt());

   int i;
   for(i = 0; i < 13; ++i) {
      ++suit;
      suit %= 4;
      deck[i] = (suit << 16) + i;
   }

   // deck[13] copies a random card of the 13 and moves it to a suit 1 to 3 steps away, so it
   // always differs. Picked suit 3 plus 2 gives suit 1.
   int pick = Math.abs(random.nextInt()) % 13;
   this.deck[13] = this.deck[pick];
   int pickedSuit = this.deck[13] >> 16 & 15;
   int rank = this.deck[13] & 15;
   int newSuit = (pickedSuit + (Math.abs(random.nextInt()) % 3 + 1)) % 4;
   this.deck[13] = (newSuit << 16) + rank;
}

private final void resetCounters() {
   // Start-of-round slot state: every slot becomes the face-down placeholder 327680 (5 << 16), and
   // the flags and badges are cleared. The pile and the preview are also emptied.
   for(int i = 0; i < 5; ++i) {
      this.slots[i] = 327680;
      this.handFlags[i] = 0;
      this.badges[i] = 0;
   }

   this.deckIndex = 0;
   this.comboCount = 0;
   this.pileCard = -1;
   this.previewCard = -1;
   this.previewSteps = -1;
   this.currentSlot = 0;
}

/**
 * Unlike resetCounters, this marks slots -1 and leaves pileCard unchanged.
 */
private final void resetAll() {
   for(int i = 0; i < 5; ++i) {
      this.slots[i] = -1;
      this.badges[i] = 0;
   }

   for(int row = 0; row < 2; ++row) {
      this.fieldCards[row][0] = 0;
      this.fieldCards[row][1] = 0;
      this.fieldCards[row][2] = -1;
   }

   this.deckIndex = 0;
   this.comboCount = 0;
   this.previewCard = -1;
   this.previewSteps = -1;
   this.currentSlot = 0;
}

private final void playDealSound() {
   // The phase alternates 0 and 1, so the sound alternates between 1 and 2.
   this.dealSoundPhase = this.dealSoundPhase + 1 & 1;
   GameMenuScreen.playSound(this.dealSoundPhase + 1);
}

private final void playCoinSound() {
   if(System.currentTimeMillis() - this.coinSoundTime >= 0L) {
      // Since no delay is added, the sound alternates between 3 and 4 on every call.
      this.coinSoundTime = System.currentTimeMillis() + 0L;
      GameMenuScreen.playSound(this.coinSoundPhase + 3);
      this.coinSoundPhase = this.coinSoundPhase + 1 & 1;
   }

}

private final void shuffleDeck() {
   // 52 random pair swaps. When both picks coincide, the second moves half the deck away, so 10
   // and 10 become 10 and 36 and each swap exchanges two different cards.
   for(int i = 0; i < 52; ++i) {
      int first = Math.abs(random.nextInt()) % 52;
      int second = Math.abs(random.nextInt()) % 52;
      if(first == second) {
         second += 26;
         second %= 52;
      }

      int swap = this.deck[first];
      this.deck[first] = this.deck[second];
      this.deck[second] = swap;
   }

}

private final void shuffleDoubleUpDeck() {
   // Four passes over the 14 double-up cards, each index swapped with a random one. A self-pick
   // moves 7 places, so 9 becomes 2.
   for(int pass = 4; pass > 0; --pass) {
      for(int i = 0; i < 14; ++i) {
         int other = Math.abs(random.nextInt()) % 14;
         if(i == other) {
            other += 7;
            other %= 14;
         }

         int swap = this.deck[i];
         this.deck[i] = this.deck[other];
         this.deck[other] = swap;
      }
   }

}

private final void clearCardCounts() {
   for(int i = 0; i < 13; ++i) {
      this.cardCounts[i] = 0;
   }

}

private final void dealNext() {
   // Fills the first slot that is empty (-1) or a placeholder (kind 5) with deck[deckIndex]. Once
   // all 52 cards are dealt, it instead gives the first such slot without a badge a random badge 1
   // to 5, which render draws on that slot.
   this.playDealSound();
   int slot;
   int value;
   if(this.deckIndex >= 52) {
      this.deckIndex = 52;

      for(slot = 0; slot < 5; ++slot) {
         value = this.slots[slot] >> 16;
         if((value & 15) == 5 || this.slots[slot] == -1) {
            if(this.badges[slot] == 0) {
               value = Math.abs(random.nextInt()) % 5;
               this.badges[slot] = value + 1;
               break;
            }
         }
      }
   } else {
      for(slot = 0; slot < 5; ++slot) {
         value = this.slots[slot] >> 16;
         if((value & 15) == 5 || this.slots[slot] == -1) {
            this.slots[slot] = this.deck[this.deckIndex];
            ++this.deckIndex;
            break;
         }
      }
   }

}

/**
 * This is the distance from (99, 105), the point where drawHud draws the pile card, divided using
 * integer division. divisor must not be 0.
 */
private static int centerDistance(int x, int y, int divisor) {
    long dx = 99 - x;
    long dy = 105 - y;
    long dist = dx * dx + dy * dy;
    return (int) Math.sqrt(dist) / divisor;
}

/**
 * Each row is read as {?, y, velocity, state}, with positions in quarter units (22 << 2 = 88 and
 * 748 << 2 = 2992). State 1 rises until velocity turns negative, state 2 falls to the floor and
 * bounces at half speed, state 3 stops on the next floor contact, and state 4 is finished. Row 0
 * holds glyph from, row 1 the next, up to glyph to; at most (halfCount >> 1) + 1 rows are stepped.
 * It returns 1 only when the row of glyph to has just left state 1.
 */
private static int advanceFrames(int[][] frames, int from, int to, int halfCount) {
    int fillCount = 0;
    int index = 0;
    // Rows join one every two ticks: with halfCount 7, rows 0 to 3 are stepped.
    int hType = halfCount >> 1;
    while (from <= to && index <= hType) {
        // Rows at rest still take their index, so row numbers stay aligned with the glyph range.
        if (frames[index][3] == 4) {
            index++;
            from++;
        } else {
            boolean moving;
            if (frames[index][3] == 1) {
                moving = frames[index][2] >= 0;
            } else if (frames[index][3] == 5) {
                // State 5, set by the skip paths, drops a row straight down by 88 per tick with no
                // floor, moving it off the screen.
                frames[index][1] += 22 << 2;
                index++;
                from++;
                continue;
            } else {
                moving = false;
            }
            // Velocity loses 88 per tick only while y is below 3856, so a row placed lower keeps
            // its speed.
            if (frames[index][1] < 964 << 2) {
                frames[index][2] -= 22 << 2;
            }
            frames[index][1] -= frames[index][2];
            if (frames[index][3] == 1) {
                if (moving && frames[index][2] < 0) {
                    frames[index][3]++;
                    if (fillCount == 0 && from == to) {
                        fillCount = 1;
                    }
                }
            } else if (frames[index][3] == 2) {
                if (frames[index][1] >= 748 << 2) {
                    frames[index][3]++;
                    frames[index][2] = -(frames[index][2] >> 1);
                    frames[index][1] = 748 << 2;
                }
            } else if (frames[index][3] == 3 && frames[index][1] >= 748 << 2) {
                frames[index][3]++;
                frames[index][2] = 0;
                frames[index][1] = 748 << 2;
            }
            index++;
            from++;
        }
    }
    return fillCount;
}

/**
 * Draws the current slot's card with a pulse. step cycles 5 down to 0, once every 3 spinTick,
 * brightening the blend from 207 to 255 and enlarging the card by step / 70 about its centre; step
 * 5 draws it about 7% larger. spinTick advances only on even blinkTimer values, which halves the
 * pulse rate.
 */
private void drawSpinner(Canvas2 canvas, int x, int y) {
    // The origin stays: x and y are the card's place on the centred table, and the touch areas
    // registered after this call are placed by the same origin.
    canvas.resetClip();
    int alpha = canvas.getBlendMode();
    int step = 5 - (spinTick / 3) % 6;
    int bright;
    if (step == 0) {
        bright = 255;
    } else if (step == 1) {
        bright = 247;
    } else if (step == 2) {
        bright = 231;
    } else if (step == 3) {
        bright = 223;
    } else if (step == 4) {
        bright = 215;
    } else {
        bright = 207;
    }
    canvas.setBlend(1, bright, 255 - bright);
    Bitmap2 sprite = buildFrame(slots[currentSlot]);
    float scale = 1.0F + step / 70.0F;
    int origW = sprite.getWidth();
    int origH = sprite.getHeight();
    canvas.drawScaledImage(sprite, x - (scale * origW - origW) / 2.0F, y - (scale * origH - origH) / 2.0F, (int) (sprite.getWidth() * scale), (int) (sprite.getHeight() * scale), 0, 0,
            origW, origH);
    canvas.setBlend(0, 255, 0);
    if (blinkTimer % 2 == 0) {
        spinTick = (spinTick + 1) % Integer.MAX_VALUE;
    }
    canvas.setBlendMode(alpha);
}

private final void drawCardFace(Canvas2 canvas, int x, int y, int card) {
   int type = card >> 16 & 15;
   int rank = card & 15;
   // Suits 0..3 are real cards, with ranks 10..12 using picture sprites. Suit 4 picks its back by
   // values[32], and suit 5 is the empty placeholder.
   switch(type) {
   default:
      gameState.uiSheet.draw(canvas, x, y, 17, type);
      // Suit 0 rank 0 has its own large picture, frame 37.
      if(type == 0 && rank == 0) {
         gameState.uiSheet.draw(canvas, x + 12, y + 23, 1, 37);
      } else if(rank >= 10) {
         // Ranks 10 to 12 pick a picture per rank and suit: rank 11 of suit 2 uses frame 38 + 4 +
         // 2 = 44.
         gameState.uiSheet.draw(canvas, x + 12, y + 23, 1, 38 + (rank - 10) * 4 + type);
      } else {
         gameState.uiSheet.draw(canvas, x + 14, y + 27, 16, 4 + type);
      }

      // The corner index runs suit by suit, so suit 2 rank 11 uses frame 2 × 13 + 11 = 37.
      gameState.uiSheet.draw(canvas, x + 3, y + 2, 15, type * 13 + rank);
      gameState.uiSheet.draw(canvas, x + 3, y + 19, 16, type);
      break;
   case 4:
      if(gameState.loadedData.values[32] != 0) {
         gameState.uiSheet.draw(canvas, x, y, 17, 6);
      } else {
         gameState.uiSheet.draw(canvas, x, y, 17, 5);
      }
      break;
   case 5:
      gameState.uiSheet.draw(canvas, x, y, 17, 4);
   }

}

private static void drawNativeBitmap(Canvas2 canvas, Bitmap bitmap, Matrix matrix) {
    // The matrix carries the scale and position, and the null Paint draws the bitmap with default
    // settings.
    canvas.getNativeCanvas().drawBitmap(bitmap, matrix, null);
}

private static void computeStep(int[] step, int x1, int y1, int x2, int y2, int snapshotLen) {
    // Per-frame step in 1/16 px to go from (x1, y1) to (x2, y2) in snapshotLen frames. The shift
    // binds after the subtraction, so 71 px over 20 frames gives 1136 / 20 = 56. The remainder is
    // lost, so callers snap to the end point.
    step[0] = (x2 - x1 << 4) / snapshotLen;
    step[1] = (y2 - y1 << 4) / snapshotLen;
}

private final void extendSequence(int[][] seq, int idx) {
   // Grows row idx's offset from the row before it by 24 per call, up to columnLimits[idx - 1].
   // Row 1 of the royal flush effect stops 288 (18 px) right of row 0. idx must be at least 1.
   int base = seq[idx - 1][0];
   this.columnHeights[idx] += 24;
   if(this.columnHeights[idx] > this.columnLimits[idx - 1]) {
      this.columnHeights[idx] = this.columnLimits[idx - 1];
   }

   seq[idx][0] = base + this.columnHeights[idx];
}

private final boolean hasFour(int[] states) {
   // True when some rank appears four times in the hand and that rank's cardCounts entry is 0.
   boolean found = false;

   for(int i = 0; i < 13; ++i) {
      if(states[i] == 4 && this.cardCounts[i] == 0) {
         found = true;
         break;
      }
   }

   return found;
}

private final void addCard() {
   // Turns the first empty slot into the face-down placeholder, one per call. Callers repeat it
   // each pass until slot 4 is filled.
   this.playDealSound();

   for(int i = 0; i < 5; ++i) {
      if(this.slots[i] == -1) {
         this.slots[i] = 327680;
         break;
      }
   }

}

private void resetItemFlags() {
   // Marks all three items unused and offerable. firstPlay is set so that item 1 changes the whole
   // hand until a card is played.
   this.wildCardUsed = 0;
   this.nextCardUsed = 0;
   this.cardChangeUsed = 0;
   this.wildPending = 0;
   this.firstPlay = 1;
   this.wildCardAllowed = 1;
   this.cardChangeAllowed = 1;
   this.nextCardAllowed = 1;
}

private final void countDoubleUpTry() {
   // values[24] counts double-up attempts and values[25] successes, each capped at 999999999.
   ++gameState.loadedData.values[24];
   if(gameState.loadedData.values[24] > 999999999) {
      gameState.loadedData.values[24] = 999999999;
   }

}

private final void countDoubleUpWin() {
   ++gameState.loadedData.values[25];
   if(gameState.loadedData.values[25] > 999999999) {
      gameState.loadedData.values[25] = 999999999;
   }

}

private final void drawBoard() {
   // Redraws every board panel into gameState.canvas, which during render is the board buffer.
   this.drawScoreboard();
   this.drawStock();
   this.drawPiles();
   this.drawHud();
   this.drawTableau();
   this.drawItems();
}

private final void drawPiles() {
   // Clears all five slot cells, then draws the hint overlay on the playable slots. Unlike the
   // hint loop in render, slots are picked by handFlags rather than handHints.
   int i;
   for(i = 0; i < 5; ++i) {
      this.clearSlot(i);
   }

   for(i = 0; i < 5; ++i) {
      if(this.handFlags[i] == 1) {
         int hint = this.handHints[i];
         if(this.pileCard != -1) {
            int pileSuit = this.pileCard >> 16 & 15;
            int pileRank = this.pileCard & 15;
            int slotSuit = this.slots[i] >> 16 & 15;
            int slotRank = this.slots[i] & 15;
            if(pileSuit == slotSuit) {
               hint += 13;
            } else if(pileRank == slotRank) {
               hint += 10;
            }
         }

         gameState.uiSheet.draw(gameState.canvas, i * 48 + 3, 172.0F, 2, hint);
      }
   }

}

private final void drawHud() {
   int digitCount = 0;
   // The pile panel at (99, 105) is 42 by 60, the size of one card. The panel at (150, 102) holds
   // the combo and stage numbers.
   gameState.canvas.setViewport(99.0F, 105.0F, 42.0F, 60.0F);
   gameState.uiSheet.draw(gameState.canvas, 0.0F, 0.0F, 0, 0);
   gameState.canvas.setViewport(150.0F, 102.0F, 59.0F, 41.0F);
   gameState.uiSheet.draw(gameState.canvas, 0.0F, 0.0F, 0, 0);
   gameState.canvas.resetViewport();
   if(this.pileCard != -1) {
      this.drawCardFace(gameState.canvas, 99, 105, this.pileCard);
   }

   // comboCount is at most 52, so two digits are enough. A single digit is drawn alone at x 168.
   this.digits[0] = this.comboCount % 10;
   this.digits[1] = this.comboCount / 10;
   if(this.digits[1] == 0) {
      gameState.uiSheet.draw(gameState.canvas, 168.0F, 106.0F, 7, this.digits[0]);
   } else {
      for(int k = 0; k < 2; ++k) {
         gameState.uiSheet.draw(gameState.canvas, comboDigitX[k], 106.0F, 7, this.digits[k]);
      }
   }

   if(this.stageNumber > 1) {
      int value = this.stageNumber;

      while(value != 0) {
         this.digits[digitCount] = value % 10;
         value /= 10;
         ++digitCount;
      }

      Canvas2 canvas = gameState.canvas;
      int rank = this.stageNumber;
      // The value is right-aligned: stage 12 puts its last digit at x 166, with the suffix 1 px to
      // its left.
      int x = 158 + 8 * (digitCount - 1);
      gameState.drawValue(canvas, 6, "", rank, "", x, 102, 4);
      // ordinal suffix: 11th, 12th and 13th always take the last one
      if(rank / 10 % 10 != 1) {
         switch(rank % 10) {
         case 1:
            gameState.uiSheet.draw(canvas, x - 1, 102.0F, 6, 11);
            break;
         case 2:
            gameState.uiSheet.draw(canvas, x - 1, 102.0F, 6, 12);
            break;
         case 3:
            gameState.uiSheet.draw(canvas, x - 1, 102.0F, 6, 13);
            break;
         default:
            gameState.uiSheet.draw(canvas, x - 1, 102.0F, 6, 14);
         }
      } else {
         gameState.uiSheet.draw(canvas, x - 1, 102.0F, 6, 14);
      }
   }

   // The record mark shows only after the first game (settings[10] above 1), once values[12] has
   // been set by a new best total.
   if(gameState.saveData.settings[10] > 1 && gameState.loadedData.values[12] == 1) {
      gameState.uiSheet.draw(gameState.canvas, 175.0F, 136.0F, 7, 10);
   }

}

private final void drawStock() {
   // Redraws the right-hand panel from the sheet. setBet calls it whenever the stake changes.
   gameState.canvas.setViewport(120.0F, 0.0F, 120.0F, 54.0F);
   gameState.uiSheet.draw(gameState.canvas, 0.0F, 0.0F, 0, 0);
   gameState.canvas.resetViewport();
}

private final void drawScoreboard() {
   // Payouts per hand at the current bet, best hand on top, 10 px apart. A bet of 10 shows 300,
   // 80, 40, 30, 20 and 20.
   gameState.canvas.setViewport(0.0F, 0.0F, 120.0F, 64.0F);
   gameState.uiSheet.draw(gameState.canvas, 0.0F, 0.0F, 0, 0);
   gameState.canvas.resetViewport();
   gameState.drawValue(gameState.canvas, 5, "", this.betAmount * multipliers[6], "", 116, 3, 4);
   gameState.drawValue(gameState.canvas, 5, "", this.betAmount * multipliers[5], "", 116, 13, 4);
   gameState.drawValue(gameState.canvas, 5, "", this.betAmount * multipliers[4], "", 116, 23, 4);
   gameState.drawValue(gameState.canvas, 5, "", this.betAmount * multipliers[3], "", 116, 33, 4);
   gameState.drawValue(gameState.canvas, 5, "", this.betAmount * multipliers[2], "", 116, 43, 4);
   gameState.drawValue(gameState.canvas, 5, "", this.betAmount * multipliers[1], "", 116, 53, 4);
}

private final void drawTableau() {
   // Card grid with one row per suit (y 57 + suit × 11) and one column per rank (x 134 + rank ×
   // 8), redrawn from the current deck, pile and hand.
   int slot = 0;
   gameState.canvas.setViewport(121.0F, 56.0F, 118.0F, 45.0F);
   gameState.uiSheet.draw(gameState.canvas, 0.0F, 0.0F, 0, 0);
   gameState.canvas.resetViewport();
   int suit = this.pileCard >> 16 & 15;
   int rank = this.pileCard & 15;
   // pileCard -1 has kind 15 and fails the first test. Kind 4 and kind 5 cards are skipped, as in
   // drawIcon.
   if(this.pileCard != -1 && suit != 4 && suit != 5) {
      gameState.uiSheet.draw(gameState.canvas, 134.0F, 57 + suit * 11, 8, 52);
      gameState.uiSheet.draw(gameState.canvas, 134 + rank * 8, 57.0F, 8, 53);
      this.drawIcon(this.pileCard, 39);
   }

   int index;
   // Undealt cards use frame offset 0.
   for(index = this.deckIndex; index < 52; ++index) {
      this.drawIcon(this.deck[index], 0);
   }

   while(slot < 5) {
      if(this.slots[slot] != -1) {
         int suitBits = this.slots[slot] >> 16;
         index = suitBits & 15;
         // Hand cards use offset 13 for even suits and 26 for odd ones.
         if((index & 1) == 0) {
            this.drawIcon(this.slots[slot], 13);
         } else {
            this.drawIcon(this.slots[slot], 26);
         }
      }

      ++slot;
   }

}

private void drawItems() {
      // Each of the three items shows one of three looks: spent (used this round, or none left),
      // offerable, or held back (unused but not allowed this turn). itemBlink alternates between
      // paired frames.
      gameState.uiSheet.draw(gameState.canvas, 1.0F, 64.0F, 13, this.itemBlink + 0);
      if(this.wildCardUsed != 0 || gameState.playerResources.getSlot(0) <= 0) {
         gameState.uiSheet.draw(gameState.canvas, 28.0F, 73.0F, 13, this.itemBlink + 16);
      } else if(this.wildCardAllowed == 1) {
         gameState.uiSheet.draw(gameState.canvas, 5.0F, 65.0F, 13, this.itemBlink + 2);
         gameState.uiSheet.draw(gameState.canvas, 28.0F, 73.0F, 13, this.itemBlink + 14);
      } else {
         gameState.uiSheet.draw(gameState.canvas, 5.0F, 65.0F, 13, this.itemBlink + 4);
         gameState.uiSheet.draw(gameState.canvas, 28.0F, 73.0F, 13, this.itemBlink + 14);
      }

      if(this.cardChangeUsed != 0 || gameState.playerResources.getSlot(1) <= 0) {
         gameState.uiSheet.draw(gameState.canvas, 64.0F, 73.0F, 13, this.itemBlink + 20);
      } else if(this.cardChangeAllowed == 1) {
         gameState.uiSheet.draw(gameState.canvas, 39.0F, 65.0F, 13, this.itemBlink + 6);
         gameState.uiSheet.draw(gameState.canvas, 64.0F, 73.0F, 13, this.itemBlink + 18);
      } else {
         gameState.uiSheet.draw(gameState.canvas, 39.0F, 65.0F, 13, this.itemBlink + 8);
         gameState.uiSheet.draw(gameState.canvas, 64.0F, 73.0F, 13, this.itemBlink + 18);
      }

      if(this.nextCardUsed != 0 || gameState.playerResources.getSlot(2) <= 0) {
         gameState.uiSheet.draw(gameState.canvas, 101.0F, 73.0F, 13, this.itemBlink + 24);
      } else if(this.nextCardAllowed == 1) {
         gameState.uiSheet.draw(gameState.canvas, 77.0F, 65.0F, 13, this.itemBlink + 10);
         gameState.uiSheet.draw(gameState.canvas, 101.0F, 73.0F, 13, this.itemBlink + 22);
      } else {
         gameState.uiSheet.draw(gameState.canvas, 77.0F, 65.0F, 13, this.itemBlink + 12);
         gameState.uiSheet.draw(gameState.canvas, 101.0F, 73.0F, 13, this.itemBlink + 22);
      }

      for(int i = 0; i < 3; ++i) {
         // Each item box is 40 px wide. The count is drawn under the icon, with a marker when none
         // are left.
         int x = i * 40 + 1;
         int count = gameState.playerResources.getSlot(i);
         gameState.spriteSheet.draw(gameState.canvas, x + 10 - i * 3, 82.0F, 17);
         gameState.drawNumber(gameState.canvas, 5, count, x + 13 - i * 3 + 3, 84, 2);
         if(count <= 0) {
            // itemBlink % 2 shifts the marker down by 0 or 1px.
            gameState.spriteSheet.drawCellCentered(gameState.canvas, x + 7 - i * 3, this.itemBlink % 2 + 89, 18, 32);
         }
      }
}

private int centerOffset() {
   // Half of the display width beyond 240, which is 40 on a 320-wide display.
   return (Dialogs.getDisplayWidth() - 240) / 2;
}

    // Advances the current sequence by one tick; bits 16-19 of actionId select the sequence.
    private final void advance() {
        int startIdx;
        int endIdx;
        int p;
        int t;
        int frame;
        if (actionId > 0) {
            // The key 1048576 (bit 20) skips a waiting sequence the same way in every case. Once
            // effectCountdown drops to its threshold and skipPressed is still 0, a frame with no press resets
            // effectCountdown to threshold+1. The decrement at the end then puts it back on the
            // threshold, so the timer t stops until the key is pressed. A press sets skipPressed = 1, so
            // this check runs only once per sequence.
            switch((actionId >> 16)&15){
                // End banner. Sprite 0 waits 10 ticks above the screen, then snaps to y 2960 (185
                // px) with sound 13 for 589826 or 14 otherwise, and waits 8 more ticks.
                case 9:
                    if (sprites[0][3] == 1) {
                        endBannerTimer--;
                        if (endBannerTimer <= 0) {
                            sprites[0][3]++;
                            sprites[0][1] = 2960;
                            effectSettled = 1;
                            endBannerTimer = 8;
                            if (actionId != 589826)
                                GameMenuScreen.playSound(14);
                            else {
                                GameMenuScreen.playSound(13);
                            }
                        }
                    } else if (sprites[0][3] == 2) {
                        endBannerTimer--;
                        if (endBannerTimer <= 0) {
                            sprites[0][3]++;
                        }
                    }

                    // Only 589826 uses sprite 1. It rises once the banner has settled, waits 8
                    // ticks, then falls and stops at 2160 (135 px) on its way down.
                    if(actionId == 589826){
                        if (sprites[1][3] == 1) {
                            if (sprites[0][3] == 3) {
                                sprites[1][3]++;
                                endBannerTimer = 8;
                            }
                        } else if (sprites[1][3] == 2) {
                            endBannerTimer--;
                            if (endBannerTimer <= 0) {
                                sprites[1][3]++;
                            }
                        } else if (sprites[1][3] == 3) {
                            if (sprites[1][1] < Dialogs.getDisplayHeight() << 4) {
                                sprites[1][2] -= 88;
                            }
                            sprites[1][1] -= sprites[1][2];
                            if (sprites[1][2] < 0 && sprites[1][1] >= 2160) {
                                sprites[1][3]++;
                                sprites[1][1] = 2160;
                                hasExtraCue = 1;
                            }
                        }
                    }
                    break;
                // Kinds 5 and 6 have no motion here; only the countdown runs.
                case 5:
                case 6:
                    break;
                case 11: {
                    // dropDelay is shared by all three sprites. A sprite leaving state 1 bumps
                    // the next sprite's state and restarts the count at 10, so they drop one after
                    // another. Only the third landing sets effectSettled.
                    for(p=0; p<3;p++) {
                        if (sprites[p+0][3] != 3) {
                            if (sprites[p+0][3] == 2) {
                                sprites[p+0][2] += 88;
                                sprites[p+0][1] += sprites[p+0][2];
                                // Falling sprites stop at landingY, so landingY must be a y in the
                                // same 1/16 px units.
                                if (sprites[p+0][1] >= landingY) {
                                    sprites[p+0][3]++;
                                    sprites[p+0][1] = landingY;
                                    if(p+0 == 2)
                                        effectSettled = 1;
                                }
                            } else if (sprites[p+0][3] == 1) {
                                dropDelay--;
                                if (dropDelay <= 0) {
                                    sprites[p+0][3]++;
                                    if (p+0 < 2) {
                                        sprites[p+0+1][3]++;
                                        dropDelay = 10;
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
                        // The sprite rises at its own speed until it reaches effectFloorY, which is
                        // also in 1/16 px. It is clamped there, and effectSettled marks the end.
                        if (sprites[0][1] >= effectFloorY) {
                            sprites[0][3]++;
                            sprites[0][1] = effectFloorY;
                            effectSettled = 1;
                        }
                    }
                    break;
                // Sprites 0 to 2 move together. They rise from 3856 to 3040, then bob: 15 ticks of
                // rest at 3040, a hop with velocity 24 that loses 2 per tick, then rest again.
                case 7:
                    if (sprites[0][3] == 3) {
                        sprites[0][1] -= sprites[0][2];
                        sprites[0][2] -= 2;
                        if (sprites[0][1] >= 3040) {
                            sprites[0][3]--;
                            sprites[0][1] = 3040;
                            bounceTimer = 15;
                        }
                    } else if (sprites[0][3] == 2) {
                        bounceTimer--;
                        if (bounceTimer <= 0) {
                            sprites[0][3]++;
                            sprites[0][2] = 24;
                        }
                    } else if (sprites[0][3] == 1) {
                        sprites[0][1] -= sprites[0][2];
                        if (sprites[0][1] <= 3040) {
                            sprites[0][3]++;
                            sprites[0][1] = 3040;
                            bounceTimer = 15;
                        }
                    }

                    // Sprites 1 and 2 copy sprite 0's height each tick, so the three stay level.
                    sprites[1][1] = sprites[0][1];
                    sprites[2][1] = sprites[0][1];
                    // Sprite 3 leaves from the display bottom with velocity 864. Gravity starts
                    // once it is above the bottom edge.
                    if (sprites[3][3] != 3) {
                        if (sprites[3][1] < Dialogs.getDisplayHeight() << 4) {
                            sprites[3][2] -= 88;
                        }
                        sprites[3][1] -= sprites[3][2];
                        if (sprites[3][3] == 1) {
                            // effectSettled is set at the top of the arc, when velocity turns
                            // negative, not when the sprite lands.
                            if (sprites[3][2] < 0) {
                                sprites[3][3]++;
                                effectSettled = 1;
                            }
                        } else if(sprites[3][3]==2) {
                            // The fall ends below effectFloorY, and y is clamped to it.
                            if (sprites[3][1] > effectFloorY) {
                                sprites[3][3]++;
                                sprites[3][1] = effectFloorY;
                            }
                        }
                    }
                    break;
                case 12:
                    t = 30-effectCountdown;
                    if(skipPressed == 0) {
                        if (effectCountdown <= 14) {
                            if (uiManager.isPressed(1048576)) {
                                skipPressed = 1;
                                effectSettled = 0;
                                sprites[1][3] = 3;
                                sprites[0][3] = 4;
                                cardPos[0][3] = 5;
                            } else {
                                effectCountdown = 15;
                            }
                        }
                    }

                    // Sprite 1 slides left at its set velocity to itemLayouts[variant][0] and is
                    // clamped there. After a skip it keeps moving left with no clamp.
                    if(sprites[1][3] == 3){
                        sprites[1][0] -= sprites[1][2];
                    }else{
                        if(sprites[1][3] == 2){
                        }else if(sprites[1][3] == 1){
                            sprites[1][0] -= sprites[1][2];
                            if(sprites[1][0] <= itemLayouts[(actionId&15)-1][0]){
                                sprites[1][3]++;
                                sprites[1][0] = itemLayouts[(actionId&15)-1][0];
                            }
                        }
                    }
                    // A card row at state 3 is put to rest at once instead of waiting for the
                    // floor.
                    if(cardPos[0][3] == 3) {
                        cardPos[0][3] = 4;
                    }

                    stepAnimation(sprites[0]);

                    // t = 30 - effectCountdown counts up by one per tick because effectCountdown falls by one
                    // each tick.
                    if(advanceFrames(cardPos, itemLayouts[(actionId&15)-1][6], itemLayouts[(actionId&15)-1][6], t)==1) {
                        effectSettled = 1;
                    }
                    break;
                case 10: {
                    if(skipPressed == 0) {
                        // At stageNumber >= 999 only sprite 0 is used, and input is taken only
                        // after it has settled in state 3. The countdown is then reset to 40.
                        if(stageNumber >= 999){
                            if (sprites[0][3] == 3) {
                                if (uiManager.isPressed(1048576)) {
                                    skipPressed = 1;
                                    effectCountdown = 40;
                                    rowDelay = 6;
                                    effectSettled = 0;
                                    hasExtraCue = 0;
                                    sprites[0][3] = 4;
                                }else {
                                    if(effectCountdown <= 40)
                                        effectCountdown = 41;
                                }
                            }
                        }else {
                            if (effectCountdown <= 40) {
                                if (uiManager.isPressed(1048576)) {
                                    skipPressed = 1;
                                    rowDelay = 6;
                                    effectSettled = 0;
                                    hasExtraCue = 0;
                                    sprites[0][3] = 4;
                                    sprites[0][2] = 160;
                                } else {
                                    effectCountdown = 41;
                                }
                            }
                        }
                    }

                    // Sprite 0 states: 1 slides in, 2 waits rowDelay, 3 holds, 4 starts the exit
                    // and releases sprite 1, 5 accelerates left, 6 rests at -3840 (-240 px).
                    if(sprites[0][3] == 6){
                    }else if(sprites[0][3] == 5){
                        sprites[0][2] += 88;
                        sprites[0][0] -= sprites[0][2];
                        if(sprites[0][0] <= -3840){
                            sprites[0][3]++;
                            sprites[0][0] = -3840;
                        }
                    }else if(sprites[0][3] == 4){
                        rowDelay--;
                        if(rowDelay < 0){
                            rowDelay = 6;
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
                        rowDelay--;
                        if(rowDelay <= 0){
                            sprites[0][3]++;
                            sprites[1][3]++;
                        }
                    }else if(sprites[0][3]==1){
                        sprites[0][0] -= sprites[0][2];
                        // Slides left at a fixed speed to clearRowX[0] (48). It then waits
                        // rowDelay = 10 ticks in state 2 before releasing sprite 1.
                        if(sprites[0][0] <= clearRowX[0]){
                            sprites[0][3]++;
                            sprites[0][0] = clearRowX[0];
                            effectSettled = 1;
                            rowDelay = 10;
                        }
                    }

                    if(stageNumber < 999){
                        // Sprites 1..4 share rowDelay with sprite 0, so the exit chain stays at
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
                                rowDelay--;
                                if (rowDelay < 0) {
                                    sprites[p+1][3]++;
                                    rowDelay = 6;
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
                                // until it reaches its clearRowX slot and is clamped.
                                sprites[p+1][2] -= 88;
                                sprites[p+1][0] -= sprites[p+1][2];
                                if (sprites[p+1][0] >= clearRowX[p+1]) {
                                    sprites[p+1][3]++;
                                    sprites[p+1][0] = clearRowX[p+1];
                                }
                            } else if (sprites[p+1][3] == 1) {
                                // Sprites 1 to 4 start with velocity 912 that loses 88 per tick.
                                // They pass their resting x going left, turn back once the
                                // velocity reaches 0, and the next sprite starts at that moment.
                                sprites[p+1][2] -= 88;
                                sprites[p+1][0] -= sprites[p+1][2];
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
                    startIdx = fullHouseLayout[6];
                    endIdx = fullHouseLayout[7];

                    // Same wait-for-key pattern with a 15-tick threshold. t = 70 - effectCountdown is the
                    // frame timer passed to advanceFrames.
                    t = 70-effectCountdown;
                    if(skipPressed == 0) {
                        if (effectCountdown <= 15) {
                            if (uiManager.isPressed(1048576)) {
                                skipPressed = 1;
                                effectSettled = 0;
                                fullHousePhase = 3;
                                sprites[0][3] = 4;
                                {
                                    p = 0;
                                    for (frame = startIdx; frame <= endIdx; frame++) {
                                        cardPos[p][3] = 5;
                                        p++;
                                    }
                                }
                            } else {
                                effectCountdown = 16;
                            }
                        }
                    }

                    // After a skip, sprites 1 to 5 fly outward every tick: 1 up and left, 2 up and
                    // right, 3 left, 4 right, 5 up.
                    if(fullHousePhase == 3){
                        sprites[1][0] -= sprites[1][2];
                        sprites[1][1] -= sprites[1][2];
                        sprites[2][0] += sprites[2][2];
                        sprites[2][1] -= sprites[2][2];
                        sprites[3][0] -= sprites[3][2];
                        sprites[4][0] += sprites[4][2];
                        sprites[5][1] -= sprites[5][2];
                    }else{
                        if(fullHousePhase == 2){
                        }else if(fullHousePhase == 1){
                            fullHouseTimer--;
                            if(fullHouseTimer <= 0){
                                fullHouseTimer = 4;
                                // fullHouseReveal indexes fullHouseOrder, so it must be 0 on entry. At 5 the
                                // reveal is done and fullHousePhase 2 holds.
                                sprites[fullHouseOrder[fullHouseReveal]][3]++;
                                fullHouseReveal++;
                                if(fullHouseReveal >= 5) {
                                    fullHousePhase++;
                                }
                            }
                        }
                    }
                    stepAnimation(sprites[0]);

                    if(advanceFrames(cardPos, fullHouseLayout[6], fullHouseLayout[7], t)==1) {
                        effectSettled = 1;
                    }
                    break;
                case 4:{
                    startIdx = royalFlushLayout[6];
                    endIdx = royalFlushLayout[7];
                    if(skipPressed == 0) {
                        if (effectCountdown <= 20) {
                            if (uiManager.isPressed(1048576)) {
                                skipPressed = 1;
                                effectSettled = 0;
                                cardPos[0][3] = 4;
                                sprites[0][3] = 4;
                                sprites[1][3] = 3;
                            } else {
                                effectCountdown = 21;
                            }
                        }
                    }
                    // Card row 0 states: 1 slides left with row 5 kept 1664 to its right, 2 waits,
                    // 3 fans rows 1 to 4 out from row 0 and rows 6 to 11 from row 5, 4 falls after
                    // a skip, 5 is gone.
                    if(cardPos[0][3] == 5){
                    }else if(cardPos[0][3] == 4){
                        cardPos[0][1] += 80;
                        if((cardPos[0][1] >> 4) > (Dialogs.getDisplayHeight()))
                            cardPos[0][3]++;
                        // the following cards share the first card's y
                        p=1;
                        for(t=startIdx+1;t<=endIdx;t++) {
                            cardPos[p][1] = cardPos[0][1];
                            p++;
                        }
                    }else if(cardPos[0][3] == 3){
                        for(p=1;p<5;p++) {
                            extendSequence(cardPos, p);
                        }
                        // Rows 6 to 11 chain from row 5, so the second group spreads from its own
                        // lead card.
                        for(p=6;p<12;p++) {
                            extendSequence(cardPos, p);
                        }
                    }else if(cardPos[0][3] == 2){
                        // royalFlushDelay delays the spread by 8 ticks after cardPos[0] stops.
                        royalFlushDelay--;
                        if(royalFlushDelay <= 0){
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
                        cardPos[5][0] = 1664+cardPos[0][0];
                        if(cardPos[0][0] <= royalFlushLayout[2]){
                            cardPos[0][3]++;
                            cardPos[0][0] = royalFlushLayout[2];
                            cardPos[5][0] = 1664+royalFlushLayout[2];
                            royalFlushDelay = 8;
                        }
                    }
                    // After a skip, sprite 1 keeps rising 160 per tick. In state 1 it drops from
                    // -3200 by 76 per tick until royalFlushLayout[1].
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
                        if (sprites[1][1] > royalFlushLayout[1]) {
                            sprites[1][3]++;
                            sprites[1][1] = royalFlushLayout[1];
                            effectSettled = 1;
                        }
                    }

                    if(sprites[0][3] == 5){
                    }else if(sprites[0][3] == 4){
                        sprites[0][1] += 80;
                        // effectDone is set once sprite 0 has left the bottom of the screen in the
                        // skip path.
                        if((sprites[0][1] >> 4) > (Dialogs.getDisplayHeight())) {
                            sprites[0][3]++;
                            effectDone = true;
                        }
                    }else{
                        stepAnimation(sprites[0]);
                    }
                }
                break;
                case 3:
                    if(skipPressed == 0) {
                        if (effectCountdown <= 20) {
                            if (uiManager.isPressed(1048576)) {
                                skipPressed = 1;
                                effectSettled = 0;
                                cardPos[0][3] = 4;
                                cardPos[1][3] = 4;
                                sprites[0][3] = 4;
                            } else {
                                effectCountdown = 21;
                            }
                        }
                    }
                    // The left card (row 0) moves left by 384 per tick. The right card (row 1)
                    // waits in state 1 until the left one reaches state 3.
                    if(cardPos[0][3] == 4){
                        cardPos[0][0] -= cardPos[0][2];
                    }else if(cardPos[0][3] == 2){
                        straightFlushDelay--;
                        if(straightFlushDelay <= 0){
                            cardPos[0][3]++;
                        }
                    }else if(cardPos[0][3] == 1){
                        cardPos[0][0] -= cardPos[0][2];
                        // The left half slides in to 128 and waits straightFlushDelay = 8 ticks. Only then,
                        // in state 3, does the right half start moving.
                        if(cardPos[0][0] <= straightFlushLayout[2]+80){
                            cardPos[0][3]++;
                            cardPos[0][0] = straightFlushLayout[2]+80;
                            straightFlushDelay = 8;
                        }
                    }
                    if(cardPos[1][3] == 4){
                        cardPos[1][0] += cardPos[1][2];
                    }else if(cardPos[1][3] == 2){
                        cardPos[1][0] += cardPos[1][2];
                        if(cardPos[1][0] >= straightFlushLayout[2]-80){
                            cardPos[1][3]++;
                            cardPos[1][0] = straightFlushLayout[2]-80;
                            // effectSettled comes when the right half reaches -32. After the skip both
                            // halves keep moving apart with no clamp.
                            effectSettled = 1;
                        }
                    }else if(cardPos[1][3] == 1 && cardPos[0][3] == 3){
                        cardPos[1][3]++;
                    }
                    // Sprites 1 and 2 ride on the two cards at fixed offsets of 64 and 1488 (4 and
                    // 93 px).
                    sprites[1][0] = cardPos[0][0]+64;
                    sprites[2][0] = cardPos[1][0]+1488;
                    stepAnimation(sprites[0]);
                    break;
                case 2:{
                    startIdx = fourKindLayout[6];
                    endIdx = fourKindLayout[7];
                    t = 70-effectCountdown;
                    if(skipPressed == 0) {
                        if (effectCountdown <= 17) {
                            if (uiManager.isPressed(1048576)) {
                                skipPressed = 1;
                                effectSettled = 0;
                                {
                                    p = 0;
                                    for (frame = startIdx; frame <= endIdx; frame++) {
                                        cardPos[p][3] = 5;
                                        p++;
                                    }
                                }
                                fourKindPhase = 4;
                                fourKindReveal = 0;
                                // fourKindTimer 0 makes the first step fire on the first tick (0 - 1
                                // <= 0), then every 4 ticks after that.
                                fourKindTimer = 0;
                                sprites[0][3] = 4;
                            } else {
                                effectCountdown = 18;
                            }
                        }
                    }

                    if(fourKindPhase == 5){
                    }else{
                        if(fourKindPhase == 4){
                            fourKindTimer--;
                            if(fourKindTimer <= 0){
                                fourKindTimer = 4;
                                // On skip, each fourKindOrder sprite in turn has its state set to 0
                                // rather than advanced. fourKindPhase 5 then ends the stepping.
                                sprites[fourKindOrder[fourKindReveal]][3] = 0;
                                fourKindReveal++;
                                if(fourKindReveal >= 5) {
                                    fourKindPhase++;
                                }
                            }
                        }else{
                            if(fourKindPhase == 3){
                            }else if(fourKindPhase == 2){
                                // Sprite 2 moves 40 per tick from 1360, so it takes 13 ticks to
                                // reach 848.
                                sprites[2][0] -= sprites[2][2];
                                // Sprite 2 slides in to 848 (53 px) and is clamped. fourKindPhase 3
                                // then holds until the skip.
                                if(sprites[2][0] <= 848){
                                    fourKindPhase++;
                                    sprites[2][0] = 848;
                                }
                            }else if(fourKindPhase == 1){
                                fourKindTimer--;
                                if(fourKindTimer <= 0){
                                    fourKindTimer = 4;
                                    sprites[fourKindOrder[fourKindReveal]][3]++;
                                    fourKindReveal++;
                                    if(fourKindReveal >= 5) {
                                        fourKindPhase++;
                                    }
                                }
                            }
                        }
                    }
                    stepAnimation(sprites[0]);

                    if(advanceFrames(cardPos, fourKindLayout[6], fourKindLayout[7], t)==1) {
                        effectSettled = 1;
                    }
                }
                break;
                case 0:
                    startIdx = layouts[(actionId&15)-1][6];
                    endIdx = layouts[(actionId&15)-1][7];

                    t = 50-effectCountdown;
                    if(skipPressed == 0) {
                        if (effectCountdown <= 15) {
                            if (uiManager.isPressed(1048576)) {
                                skipPressed = 1;
                                effectSettled = 0;
                                sprites[1][3] = 3;
                                sprites[0][3] = 4;
                                p = 0;
                                for (frame = startIdx; frame <= endIdx; frame++) {
                                    cardPos[p][3] = 5;
                                    p++;
                                }
                                // On skip, effectCountdown goes back to 50, so after this tick's
                                // decrement t = 50 - 49 restarts at 1.
                                effectCountdown = 50;
                            } else {
                                effectCountdown = 16;
                            }
                        }
                    }
                    // Sprite 1 slides to layouts[variant][0] in about 14 ticks and is clamped.
                    // After a skip it keeps moving left.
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
                        effectSettled = 1;
                    }
                    break;
            }
            // One tick per call for every kind, including kinds that hold the countdown at a
            // threshold.
            effectCountdown--;
        }
    }

	// packs each card's high and low nibble into one byte of the save data
	private void saveDeck() {
		// Card (3 << 16) + 12 packs to byte 0x3C. Suit 5 placeholders pack to 0x5n, which stays
		// positive.
		for (int i = 0; i < 52; i++) {
			byte b = (byte) ((((deck[i] >> 16) & 0xf) << 4) | (deck[i] & 0xf));
			gameState.loadedData.bytes[0][i] = b;
		}
	}
	
	private void setupSlots() {
		// Derives deckIndex as comboCount + 5, capped at 52, so 12 cards played gives 17.
		deckIndex = comboCount + 5;
		if (deckIndex > 52) deckIndex = 52;
		
		// loadState leaves previewCard at -1 unless flag bit 16 is set. Only then is it replaced by
		// the card at deckIndex.
		if (previewCard != -1) {
			previewCard = deck[deckIndex];
			previewPos[0] = 3840;
			previewPos[1] = 1760;
			previewSteps = 20;
			computeStep(previewStep, 240, 110, 214, 110, 20);
		}
		
		// startMode 5 resumes the standard game after its dealer and player cards have landed, so
		// both are put back at their final spots.
		if (gameState.startMode == 5) {
			if (gameState.loadedData.values[14] == 0) {
				fieldCards[0][0] = 1184;
				fieldCards[0][1] = 1456;				
				fieldCards[1][0] = 1984;
				fieldCards[1][1] = 1456;
			}			
		}
		else
			if (gameState.startMode == 6) {
			// startMode 6 resumes a standard game before the pick. The player card is cleared and
			// slots 1 to 4 go back to face-down placeholders.
			if (gameState.loadedData.values[14] == 0) {
				fieldCards[0][0] = 1184;
				fieldCards[0][1] = 1456;
				fieldCards[1][0] = -1;
				fieldCards[1][1] = -1;
				fieldCards[1][2] = -1;
				
				for (int i = 1; i < 5; i++) slots[i] = 5 << 16;				
			}
		}		
	}
	
	private void loadState() {
		// Reads what saveState wrote, in the same value and byte positions, and marks the screen
		// as resumed.
		resumed = 1;
		stageNumber = gameState.loadedData.values[2];
		comboCount = gameState.loadedData.values[3];
		currentSlot = gameState.loadedData.values[4];
		displayedCoins = gameState.loadedData.longValues[0];
		betAmount = gameState.loadedData.values[7];
		handWinnings = gameState.loadedData.values[8];
		chainWinnings = gameState.loadedData.values[9];
		bonusScore = gameState.loadedData.values[16];
		pileCard = gameState.loadedData.values[5];
		
		for (int i = 0; i < 52; i++) {
			byte b = gameState.loadedData.bytes[0][i];
			deck[i] = (((b >> 4) & 0xf) << 16) + (b & 0xf);
		}
		
		
		for (int i = 0; i < 5; i++) {
			byte b = gameState.loadedData.bytes[1][i];
			// saveState packs -1 as 0xFF, which reads back as byte -1, so empty slots survive the
			// round trip.
			if (b == -1) slots[i] = -1;
			else slots[i] = (((b >> 4) & 0xf) << 16) + (b & 0xf);
		}
		for (int i = 0; i < 5; i++) {
			byte b = gameState.loadedData.bytes[1][i + 5];
			if (b == -1) backupSlots[i] = -1;
			else backupSlots[i] = (((b >> 4) & 0xf) << 16) + (b & 0xf);
		}
		
		for (int i = 0; i < 5; i++) {
			byte b = gameState.loadedData.bytes[1][i + 10];
			// Badges are stored as raw bytes 0 to 5.
			badges[i] = b;
		}
		
		for (int i = 0; i < 2; i++) {
			byte b = gameState.loadedData.bytes[1][i + 15];
			if (b == -1) fieldCards[i][2] = -1;
			else fieldCards[i][2] = (((b >> 4) & 0xf) << 16) + (b & 0xf);
		}
		
		wildCardUsed = 0;
		cardChangeUsed = 0;
		nextCardUsed = 0;
		wildPending = 0;
		previewCard = -1;
		firstPlay = 0;
		// The item flag bits are turned back into the use flags. Bit 16 only marks that a preview
		// card was shown.
		int flags = gameState.loadedData.values[6];
		if ((flags & 1) != 0) wildCardUsed = 1;
		if ((flags & 2) != 0) cardChangeUsed = 1;
		if ((flags & 4) != 0) nextCardUsed  = 1;
		if ((flags & 8) != 0) wildPending  = 1;
		if ((flags & 16) != 0) previewCard = 1;
		if ((flags & 32) != 0) firstPlay = 1;
		
	}
	
	
	private void resumeGame() {
		// Continues a finished round. One more continue is counted in playerResources.multiplier,
		// which keeps finalizeScore from raising the best total. The pile becomes a kind-4 card (1
		// << 18 is 4 << 16), so every card matches it. The game returns to frame 393218, which
		// deals the next card.
		gameState.playerResources.multiplier += 1;
		pileCard = 1 << 18;
		frame = (6 << 16) + 2;
		restoreSoftKeys();
		// values[32] 1 makes drawCardFace use the other back for kind-4 cards until the next card
		// is played.
		gameState.loadedData.values[32] = 1;
	}
	
	
	
	
	
	private boolean hasWinnings() {
		return handWinnings > 0 || chainWinnings > 0;
	}
	
	
	private void drawSpinningCard(Canvas2 g, int x, int y) {
		// A negative flipStep means no flip is running, and the card is drawn flat at (x, y).
		if(flipStep<0){
			int card = flipCard;
			matrix.reset();
			matrix.postTranslate(x, y);
			drawNativeBitmap(g, renderCard(card, 255), matrix);			
		}
		else{
			// The sine runs 0 to 1 to 0 as flipStep goes from 0 to maxFlipStep. At flipStep =
			// maxFlipStep / 2, sx = 0 and sy = 1.1, so the card is edge-on and 10% taller.
			double rad = (double)flipStep /maxFlipStep*Math.PI;
			float sx = 1 - (float)Math.sin(rad) * 1.0F;
			float sy = 1 + (float)Math.sin(rad) * 0.1F;
			
			matrix.reset();
			matrix.setScale(sx, sy);
			matrix.postTranslate(
				(int)(x + (1 - sx) * 10) - (sx * 42 - 42) / 2, 
				(int)(y + (sy - 1) * 10) - (int)((sy - 1) * 30) - (sy * 60 - 60) / 2
				);
			// The first bitmap is a plain card shape. It is filled, outlined, has its alpha cut to
			// at most 128 by the 0x80FFFFFF mask and its four corners cleared. It is drawn up to
			// 10 px off the face as a shadow before the face itself.
			canvasBuffer.resetColor();
			
			canvasBuffer.fillRect(0, 0, 42, 60);
			canvasBuffer.setColorRgb(0, 0, 0);
			canvasBuffer.drawLine(1.0F,  0,   41, 0);
			canvasBuffer.drawRect(0,  1, 42, 58);
			canvasBuffer.drawLine(1.0F,  60-0, 41, 60-0);
			
			Bitmap bm = bitmapSource.getBitmap();
			for(int yy=0; yy<60; ++yy ) {
				for(int xx=0; xx<42; ++xx ) {
					bm.setPixel(xx, yy, bm.getPixel(xx, yy)&0x80FFFFFF);
				}
			}
			bm.setPixel(0, 0, 0);
			bm.setPixel(41, 0, 0);
			bm.setPixel(0, 59, 0);
			bm.setPixel(41, 59, 0);
			drawNativeBitmap(g, bm, matrix);

			
			int card = flipCard;
			matrix.reset();
			matrix.setScale(sx, sy);
			// The vertical terms add up to y - 60 × (sy - 1), so the bottom edge stays at y + 60
			// and the card grows upward by 6 px at sy 1.1. It stays centred horizontally.
			matrix.postTranslate(x - (sx * 42 - 42) / 2, y - (int)((sy - 1) * 30) - (sy * 60 - 60) / 2);
			
			drawNativeBitmap(g, renderCard(card, 255), matrix);
		}
		
		
	}
	
	
	
	
	
	private final void stepAnimation(int[] anim) {
		// Motion of an effect's sprite 0. States 1 and 2 fall under 88 per tick of gravity: state
		// 1 ends when the velocity turns negative and state 2 at y 152 px. State 3 rests, and
		// state 4 (after a skip) drops 88 per tick until it leaves the display.
		if (anim[3] == 3) {
			return;
		}
		if (anim[3] == 4) {
			anim[1] += 88;
			if (anim[1] >> 4 > Dialogs.getDisplayHeight()) effectDone = true;				
		}
		else {
			anim[2] -= 88;
			anim[1] = anim[1] - anim[2];
			
			if (anim[3] == 1) {
				if (anim[2] < 0) anim[3]++;
			}
			else if (anim[3] == 2) {
				if (anim[1] > 152 << 4) {
					anim[3]++;
					anim[1] = 152 << 4;
				}
			}			
		}
	}
	
	private Bitmap renderCard(int card, int alpha) {
		// Draws card into the shared 42 by 60 bitmap and returns its Bitmap. The next call
		// overwrites it, so it must be drawn first.
		canvasBuffer.clear();
		drawCardFace(canvasBuffer, 0, 0, card);
		Bitmap bm = bitmapSource.getBitmap();
		for(int yy=0; yy<60; ++yy ) {
			for(int xx=0; xx<42; ++xx ) {
				bm.setPixel(xx, yy, bm.getPixel(xx, yy) & ~0);
			}
		}		
		return bm;
	}
	
	
	
	private void centerCanvas(Canvas2 g) {
		// Centres the 240 by 240 table on the display. A 480 by 800 display gives origin (120,
		// 280).
		g.setOrigin((Dialogs.getDisplayWidth() - 240) / 2, (Dialogs.getDisplayHeight() - 240) / 2);
	}
	
	private final void drawIcon(int card, int frameOffset) {
		// Marks one card in the tableau grid. Kinds 4 and 5 have no cell there and are skipped.
		int i = (card >> 16) & 15;
		int j = card & 15;
		if ((i == 4) || (i == 5)) {
			return;
		}
		gameState.uiSheet.draw(gameState.canvas, j * 8 + 134, i * 11 + 57, 8, j + frameOffset);
	}
	
	private final void drawScene(Canvas2 g) {
		// Draws the active effect from sprites and cardPos, each value shifted right by 4 from
		// 1/16 px. Kinds 0 to 4 share a frame (sprite 0) with their own cards, while kinds 7 to 12
		// use the ui sheet or the item layouts.
		if (actionId > 0) {
			int kind = actionId >> 16 & 15;
			

			if (kind <= 8) {
				if (kind == 0) {
					int variant = ((actionId & 0xF) - 1);
					
					gameState.cards.draw(g, 1.0F, sprites[0][1] >> 4, 9, layouts[variant][5]);
					gameState.cards.draw(g, sprites[1][0] >> 4, sprites[1][1] >> 4, layouts[variant][3], layouts[variant][4]);
					// Runs layouts[variant][7] - layouts[variant][6] + 1 times. Row 0 covers frames 9..10,
					// so two cards, with cardPos[i] paired with frame 9 + i.
					for (int i = 0, cell = layouts[variant][6]; cell <= layouts[variant][7]; i++) {
						if ((cardPos[i][1] >> 4) < Dialogs.getDisplayHeight()) {
							gameState.cards.draw(g, cardPos[i][0] >> 4, cardPos[i][1] >> 4, layouts[variant][3], layouts[variant][6] + i);
						}
						
						cell++;
					}
					if (effectSettled == 1) gameState.cards.draw(g, 120.0F, 218.0F, layouts[variant][3], layouts[variant][8]);
					Sound.setMode(2);
				}
				else if (kind == 1) {
					gameState.cards.draw(g, 1.0F, sprites[0][1] >> 4, 9, 0);
					// Sprites 1 to 5 appear only once revealed, that is, when their state is no
					// longer 0.
					for (int i = 0, j = 1; j <= 5; i++) {
						if (sprites[j][3] != 0) {
							gameState.cards.draw(g, sprites[j][0] >> 4, sprites[j][1] >> 4, fullHouseLayout[3], 
									fullHouseLayout[4] + i);
						}
						
						j++;
					}
					// Eleven card rows for frames 5 to 15, each drawn while still above the bottom
					// of the display.
					for (int i = 0, j = 5; j <= 15; i++) {
						if ((cardPos[i][1] >> 4) < Dialogs.getDisplayHeight()) {
							gameState.cards.draw(g, cardPos[i][0] >> 4, cardPos[i][1] >> 4, 2, 5 + i);
						}
						
						j++;
					}
					if (effectSettled == 1) gameState.cards.draw(g, 120.0F, 218.0F, 2, 16);
					Sound.setMode(2);
				}
				else if (kind == 2) {
					gameState.cards.draw(g, 1.0F, sprites[0][1] >> 4, 9, 0);
					for (int i = 0, j = 1; j <= 5; i++) {
						if (sprites[j][3] != 0) {
							gameState.cards.draw(g, sprites[j][0] >> 4, sprites[j][1] >> 4, fourKindLayout[3], 
									fourKindLayout[4] + i);
						}
						
						j++;
					}
					for (int i = 0, j = 5; j <= 17; i++) {
						if ((cardPos[i][1] >> 4) < Dialogs.getDisplayHeight()) {
							gameState.cards.draw(g, cardPos[i][0] >> 4, cardPos[i][1] >> 4, 3, 5 + i);
						}
						
						j++;
					}
					if (effectSettled == 1) gameState.cards.draw(g, 120.0F, 218.0F, 3, 18);
					Sound.setMode(2);
				}
				else if (kind == 3) {
					gameState.cards.draw(g, 1.0F, sprites[0][1] >> 4, 9, 0);
					gameState.cards.draw(g, sprites[2][0] >> 4, sprites[2][1] >> 4, straightFlushLayout[3], 
							straightFlushLayout[4] + 1);
					gameState.cards.draw(g, sprites[1][0] >> 4, sprites[1][1] >> 4, straightFlushLayout[3], 
							straightFlushLayout[4]);
					gameState.cards.draw(g, cardPos[1][0] >> 4, cardPos[1][1] >> 4, 
							4, 3);
					gameState.cards.draw(g, cardPos[0][0] >> 4, cardPos[0][1] >> 4, 
							4, 2);
					if (effectSettled == 1) {
						gameState.cards.draw(g, 120.0F, 221.0F, 4, 4);
					}
					Sound.setMode(2);
				}
				else if (kind == 4) {
					gameState.cards.draw(g, 1.0F, sprites[0][1] >> 4, 9, 0);
					gameState.cards.draw(g, sprites[1][0] >> 4, sprites[1][1] >> 4, royalFlushLayout[3], royalFlushLayout[4]);
					// Rows are drawn from last to first, so row 0 lands on top, and only rows past
					// state 0.
					for (int i = royalFlushLayout[7] - royalFlushLayout[6]; i >= 0; i--) {
						if (cardPos[i][3] > 0) {
							gameState.cards.draw(g, cardPos[i][0] >> 4, cardPos[i][1] >> 4, royalFlushLayout[3], 
									royalFlushLayout[6] + i);
						}
					}
					if (effectSettled == 1) gameState.cards.draw(g, 120.0F, 218.0F, 5, 13);
					Sound.setMode(2);
				}
				if (kind == 7) {
					// Sprites 0 to 2 are drawn with the origin at the display bottom. A sprite at
					// y 190 px appears 47 px above that edge.
					int originX = g.getOriginX();
					int originY = g.getOriginY();
					g.setOrigin(0, Dialogs.getDisplayHeight());
					for (int i = 0; i < 3; i++) {
						gameState.uiSheet.draw(g, sprites[(i + 0)][0] >> 4, (
								(sprites[(i + 0)][1] >> 4) - 57 - 185 + 5), 10, 14 + i);
					}
					g.setOrigin(originX, originY);
					gameState.uiSheet.draw(g, sprites[3][0] >> 4, sprites[3][1] >> 4, 11, 0);
					if (effectSettled == 1) gameState.uiSheet.draw(g, 170.0F, 70.0F, 12, 0);
					Sound.setMode(2);
					
					// blinkOn flips on each draw where blinkTimer is a multiple of 10.
					blinkOn = blinkTimer % 10 == 0 ? !blinkOn : blinkOn;
					if (blinkOn) {
						gameState.spriteSheet.anims[10].draw(g, 240.0F - 15.0F, Dialogs.getDisplayHeight() - g.getOriginY() - 4, gameState.spriteSheet.image);
					}
				}
				else if (kind == 8) {
					int variant = ((actionId & 0xF) - 1);
					
					gameState.uiSheet.draw(g, sprites[0][0] >> 4, sprites[0][1] >> 4, 11, variant + 1);
					
					if (effectSettled == 1) gameState.uiSheet.draw(g, sprites[1][0] >> 4, sprites[1][1] >> 4, 12, variant + 1);
					Sound.setMode(2);
					
					blinkOn = blinkTimer % 10 == 0 ? !blinkOn : blinkOn;
					if (blinkOn) {
						gameState.spriteSheet.anims[10].draw(g, 240.0F - 15.0F, Dialogs.getDisplayHeight() - g.getOriginY() - 4, gameState.spriteSheet.image);
					}
				}
			}
			else if (kind == 9) {
				// The banner is centred on x 120. The extra sprite and its cue show only for
				// 589826.
				gameState.uiSheet.drawCellCentered(g, screenWidth / 2, sprites[0][1] >> 4, 20, 2);
				Sound.setMode(2);
				if (actionId == 589826) {
					gameState.uiSheet.draw(g, sprites[1][0] >> 4, sprites[1][1] >> 4, 11, 0);
					if (hasExtraCue == 1) gameState.uiSheet.draw(g, 169.0F, 162.0F, 12, 0);
				}
			}
			else if (kind == 10) {
				gameState.uiSheet.draw(g, sprites[0][0] >> 4, sprites[0][1] >> 4, 11, 10);
				// Sprites 1 to 4 use frames 6 to 9, after sprite 0's frame 10.
				for (int i = 0; i < 4; i++) {
					if (sprites[(i + 1)][0] != 0) {
						gameState.uiSheet.draw(g, sprites[(i + 1)][0] >> 4, sprites[(i + 1)][1] >> 4, 
								11, 6 + i);
					}
				}
				if (effectSettled == 1) {
					gameState.uiSheet.draw(g, 83.0F, 113.0F, 12, 5);
				}
				if (hasExtraCue == 1) {
					gameState.uiSheet.draw(g, 42.0F, 215.0F, 12, 4);
				}
				Sound.setMode(2);
			}
			else if (kind == 11) {
				gameState.uiSheet.drawCellCentered(g, screenWidth / 2, sprites[0][1] >> 4, 21, 2);
			}
			else if (kind == 12) {
				// Variant 1..3 selects a row of itemLayouts.
				int variant = ((actionId & 0xF) - 1);
				gameState.cards.draw(g, 1.0F, sprites[0][1] >> 4, 9, itemLayouts[variant][5]);
				gameState.cards.draw(g, sprites[1][0] >> 4, sprites[1][1] >> 4, itemLayouts[variant][3], 
						itemLayouts[variant][4]);
				gameState.cards.draw(g, cardPos[0][0] >> 4, cardPos[0][1] >> 4, itemLayouts[variant][3], 
						itemLayouts[variant][6]);
				if (effectSettled == 1) {
					gameState.cards.draw(g, 120.0F, 218.0F, itemLayouts[variant][3], itemLayouts[variant][8]);
				}
				Sound.setMode(2);
			}
			
			g.popState();
		}
	}
	
	public static void onExit2() {}
	
	public static void onReset() {}
	
	public static void onResume() {}
	
	/**
	 * Keeps stageNumber within 1..999.
	 */
	private void addStages(int amount) {
		stageNumber += amount;
		if (stageNumber <= 0) {
			stageNumber = 1;
		}
		if (stageNumber > 999) {
			stageNumber = 999;
		}
	}
	
	public static void onClear() {}
	
	private final void awardScore(int type) {
		// Type 0 credits the banked amount. Type 1 credits the banked amount plus the stake,
		// capped at 999999999.
		int i = 0;
		if (type == 0) {
			i = bonusScore;
		}
		else {
			i = (int) Math.min((long) bonusScore + betAmount, 999999999L);
		}
		if (i > 999999999) {
			i = 999999999;
		}
		// The banked copy is cleared because it is now part of the balance.
		gameState.loadedData.values[16] = 0;
		gameState.loadedData.longValues[0] += i;
		if (gameState.loadedData.longValues[0] > 999999999L) {
			gameState.loadedData.longValues[0] = 999999999L;
		}
		long best = gameState.saveData.longValues[0];
		long balance = coins();
		// Keeps the largest coin balance seen as the record.
		if (best < balance) {
			gameState.saveData.longValues[0] = balance;
		}
		// values[23] keeps the largest single payout.
		if (gameState.loadedData.values[23] < i) {
			gameState.loadedData.values[23] = i;
		}
		phase = 2;
		saveState(2);
	}
	
	public static void onEnter() {}
	
	private final void setNextMode(int nextMode) {
		this.nextMode = nextMode;
	}
	
	private void switchMode(int newMode) {
		// The soft keys are set from newMode before mode changes.
		showSoftKeys(newMode);
		mode = newMode;
	}
	
	private void showSoftKeys(int forMode) {
		// Sets the two soft key labels for a mode from softKeyRows.
		int[] labels = softKeyRows[forMode];
		if (labels == null) {
			return;
		}
		int left = labels[0];
		int right = labels[1];
		setSoftKeys(GameMenuScreen.softKeyLabels[left], GameMenuScreen.softKeyLabels[right]);
	}
	
	private final void setFrame(int state) {
		frame = state;
	}
	
	private final void setBetMenuState(int state) {
		betMenuState = state;
	}
	
	public static void onDestroy() {}
	
	private final void startMatch(int code) {
		// Puts the double-up machine at its entry state 131073, where the stake is gathered from
		// the round's winnings.
		doubleUpState = 131073;
	}
	
	/**
	 * Rank (bits 0 to 3) and kind (bits 16 to 19) of a card code. -1 gives 15 for both.
	 */
	private static int lowNibble(int value) {return value & 0xF;}
	
	public static void onTick() {}
	
	private static int highNibble(int value) {return (value >> 16) & 0xF;}
	
	private final int computeScore(int kind) {
		// Kind 1 is the hand payout per unit of stake and kind 2 the chain payout per unit of
		// stake.
		int result = 0;
		if (kind == 1) {
			// pokerHand indexes multipliers (0..6). At pokerHand 6 and stageNumber 999 the result is 999 * 30 =
			// 29970.
			int multiplier = multipliers[pokerHand];
			result = stageNumber * multiplier;
		}
		else if (kind == 2) {
			// Stage 1 looks comboCount up in rankTable. A count of 0 matches no row and gives 0.
			if (stageNumber == 1) {
				int i = 0;
				while (rankTable[i][0] != -1) {
					if (rankTable[i][1] != 0) {
						if ((comboCount >= rankTable[i][0]) && 
								(comboCount <= rankTable[i][1])) {
							return rankTable[i][2];
						}						
					}
					else if (comboCount == rankTable[i][0]) {
						return rankTable[i][2];
					}
					
					i++;
				}
			}
			else {
				int base = creditSteps[comboCount];
				// For stageNumber 3 this is 2000 + creditSteps[comboCount]. Any kind other than 1
				// or 2 returns 0.
				result = (stageNumber - 2) * 2000 + base;
			}
		}
		
		return result;
	}

	private Bitmap2 buildFrame(int index)
	{
		// Draws the card into the shared scratch bitmap and returns it. Because the same Bitmap2
		// is reused, a later call overwrites the card.
		canvasBuffer.clear();
		drawCardFace(canvasBuffer, 0, 0, index);
		return bitmapSource;
	}

	private final void clearSlot(int slot)
	{
		// each slot is a 48-pixel cell and the clip is inset 1 pixel on both sides; slot 2 clips x
		// 97 to 143.
		gameState.canvas.setClip(slot * 48 + 1, 170.0F, 46.0F, 70.0F);
		gameState.uiSheet.draw(gameState.canvas, 0.0F, 0.0F, 0, 0);
		gameState.canvas.resetClip();
	}

	/**
	 * Starts an effect by resetting effectCountdown and the sprites and cardPos rows for its kind.
	 * advance then steps it and drawScene draws it. The countdown is 30 for kinds 7, 8, 9 and 12,
	 * 50 for kind 0 and for 589826, 60 for kind 11, 70 for kinds 1 and 2, 80 for kinds 3 and 4 and
	 * 110 for kind 10.
	 */
	private final void applyAction(int actionId)
	{
		// zero and negative ids, including the -1 in handEffects, leave the current effect
		// untouched.
		if (actionId <= 0)
		{
			return;
		}
		int code;

		// the kind of effect is held in bits 16-19
		code = (actionId >> 16) & 0xf;

		this.actionId = actionId;
		effectDone = false;
		if (code > 8)
		{
			// End banner: sprite 0 starts above the table. Only 589826 sends sprite 1 up from the
			// display bottom with velocity 704.
			if (code == 9)
			{
				effectCountdown = 30;
				if (this.actionId == 589826)
				{
					effectCountdown = 50;
				}
				int y = Dialogs.getDisplayHeight() << 4;
				effectSettled = 0;
				hasExtraCue = 0;
				endBannerTimer = 10;
				sprites[0][0] = 288;
				sprites[0][1] = (-49 - centerOffset()) << 4;
				sprites[0][2] = 0;
				sprites[0][3] = 1;
				if (this.actionId == 589826)
				{
					sprites[1][0] = 1120;
					sprites[1][1] = y;
					sprites[1][2] = 704;
					sprites[1][3] = 1;
				}
			}
			else if (code == 10)
			{
				// Stage clear: each of the five sprites starts 3856 right of its resting x. Only
				// sprite 0 moves at first; the others stay at state 0 until the chain reaches
				// them.
				effectCountdown = 110;
				skipPressed = 0;
				effectSettled = 0;
				hasExtraCue = 0;
				rowDelay = 0;
				sprites[0][0] = clearRowX[0] + 3856;
				sprites[0][1] = 1280;
				sprites[0][2] = 320;
				sprites[0][3] = 1;
				sprites[1][0] = clearRowX[1] + 3856;
				sprites[1][1] = 2368;
				sprites[1][2] = 912;
				sprites[1][3] = 0;
				sprites[2][0] = clearRowX[2] + 3856;
				sprites[2][1] = 2368;
				sprites[2][2] = 912;
				sprites[2][3] = 0;
				sprites[3][0] = clearRowX[3] + 3856;
				sprites[3][1] = 2912;
				sprites[3][2] = 912;
				sprites[3][3] = 0;
				sprites[4][0] = clearRowX[4] + 3856;
				sprites[4][1] = 2912;
				sprites[4][2] = 912;
				sprites[4][3] = 0;
			}
			else if (code == 11)
			{
				// Three drop sprites. The first waits dropDelay 20 ticks, and each of the other
				// two follows 10 ticks after the one before.
				effectCountdown = 60;
				dropDelay = 20;
				effectSettled = 0;
				landingY = (100 - centerOffset()) << 4;
				sprites[0][0] = 288;
				sprites[0][1] = (-85 - centerOffset()) << 4;
				sprites[0][2] = 240;
				sprites[0][3] = 1;
				sprites[1][0] = 288;
				sprites[1][1] = (-35 - centerOffset()) << 4;
				sprites[1][2] = 240;
				sprites[1][3] = 0;
				sprites[2][0] = 288;
				sprites[2][1] = (-35 - centerOffset()) << 4;
				sprites[2][2] = 240;
				sprites[2][3] = 0;
			}
			else if (code == 12)
			{
				effectCountdown = 30;
				// the low nibble must be 1 to 3 to index itemLayouts; 0 gives index -1 and
				// throws.
				int i = (this.actionId & 0xf) - 1;
				skipPressed = 0;
				effectSettled = 0;
				sprites[1][0] = 3856;
				sprites[1][1] = itemLayouts[i][1];
				// The velocity covers the distance in about 14 ticks: row 0 gives (3856 - 832) /
				// 14 = 216.
				sprites[1][2] = (3856 - itemLayouts[i][0]) / 14;
				sprites[1][3] = 1;
				sprites[0][1] = 3856;
				sprites[0][2] = 576;
				sprites[0][3] = 1;
				cardPos[0][0] = 1920;
				cardPos[0][1] = 3856;
				cardPos[0][2] = 576;
				cardPos[0][3] = 1;
			}
		}
		else if (code == 0)
		{
			effectCountdown = 50;
			int i = (this.actionId & 0xf) - 1;
			skipPressed = 0;
			effectSettled = 0;
			sprites[1][0] = 3856;
			sprites[1][1] = layouts[i][1];
			sprites[1][2] = (3856 - layouts[i][0]) / 14;
			sprites[1][3] = 1;
			sprites[0][1] = 3856;
			sprites[0][2] = 576;
			sprites[0][3] = 1;
			// All 13 card rows start at the display bottom with velocity 576. Which of them rise
			// is decided by advanceFrames.
			for (int k = 0; k < 13; k++)
			{
				cardPos[k][0] = layouts[i][2];
				cardPos[k][1] = Dialogs.getDisplayHeight() << 4;
				cardPos[k][2] = 576;
				cardPos[k][3] = 1;
			}
		}
		else if (code == 1)
		{
			// Full house: five sprites are placed around the table at state 0, and fullHouseOrder
			// reveals them.
			effectCountdown = 70;
			fullHousePhase = 1;
			fullHouseTimer = 4;
			fullHouseReveal = 0;
			skipPressed = 0;
			effectSettled = 0;
			sprites[0][1] = 3856;
			sprites[0][2] = 576;
			sprites[0][3] = 1;
			for (int idx = 0; idx < 13; idx++)
			{
				cardPos[idx][0] = fullHouseLayout[2];
				cardPos[idx][1] = Dialogs.getDisplayHeight() << 4;
				cardPos[idx][2] = 576;
				cardPos[idx][3] = 1;
			}
			sprites[1][0] = 320;
			sprites[1][1] = 128;
			sprites[1][2] = 288;
			sprites[1][3] = 0;
			sprites[2][0] = 2352;
			sprites[2][1] = 128;
			sprites[2][2] = 288;
			sprites[2][3] = 0;
			sprites[3][0] = 240;
			sprites[3][1] = 1504;
			sprites[3][2] = 288;
			sprites[3][3] = 0;
			sprites[4][0] = 2368;
			sprites[4][1] = 1504;
			sprites[4][2] = 288;
			sprites[4][3] = 0;
			sprites[5][0] = 864;
			sprites[5][1] = 304;
			sprites[5][2] = 288;
			sprites[5][3] = 0;
		}
		else if (code == 2)
		{
			// Four of a kind: sprites 1 to 5 wait at state 0, and only sprite 2 carries a velocity
			// for its later slide.
			effectCountdown = 70;
			skipPressed = 0;
			effectSettled = 0;
			fourKindPhase = 1;
			fourKindTimer = 4;
			fourKindReveal = 0;
			sprites[0][1] = 3856;
			sprites[0][2] = 576;
			sprites[0][3] = 1;
			for (int idx = 0; idx < 13; idx++)
			{
				cardPos[idx][0] = fourKindLayout[2];
				cardPos[idx][1] = Dialogs.getDisplayHeight() << 4;
				cardPos[idx][2] = 576;
				cardPos[idx][3] = 1;
			}
			sprites[1][0] = 112;
			sprites[1][1] = 1296;
			sprites[1][2] = 0;
			sprites[1][3] = 0;
			sprites[2][0] = 1360;
			sprites[2][1] = 2064;
			sprites[2][2] = 40;
			sprites[2][3] = 0;
			sprites[3][0] = 304;
			sprites[3][1] = 64;
			sprites[3][2] = 0;
			sprites[3][3] = 0;
			sprites[4][0] = 1232;
			sprites[4][1] = 624;
			sprites[4][2] = 0;
			sprites[4][3] = 0;
			sprites[5][0] = 1984;
			sprites[5][1] = 80;
			sprites[5][2] = 0;
			sprites[5][3] = 0;
		}
		else if (code == 3)
		{
			// Straight flush: row 0 enters from the right at 3856 and row 1 from the left at
			// -3760, each with velocity 384.
			effectCountdown = 80;
			skipPressed = 0;
			effectSettled = 0;
			straightFlushDelay = 0;
			sprites[0][1] = 3856;
			sprites[0][2] = 576;
			sprites[0][3] = 1;
			cardPos[0][0] = 3856;
			cardPos[0][1] = 2672;
			cardPos[0][2] = 384;
			cardPos[0][3] = 1;
			cardPos[1][0] = -3760;
			cardPos[1][1] = 3152;
			cardPos[1][2] = 384;
			cardPos[1][3] = 1;
			sprites[1][0] = cardPos[0][0] + 64;
			sprites[1][1] = straightFlushLayout[1] + 240;
			sprites[1][3] = 1;
			sprites[2][0] = cardPos[1][0] + 1488;
			sprites[2][1] = straightFlushLayout[1];
			sprites[2][3] = 1;
		}
		else if (code == 4)
		{
			// Royal flush: rows 0 to 4 start at 3856 and rows 5 to 11 at 5520 (345 px). Only rows
			// 0 and 5 move at first.
			effectCountdown = 80;
			skipPressed = 0;
			effectSettled = 0;
			sprites[0][1] = 3856;
			sprites[0][2] = 576;
			sprites[0][3] = 1;
			sprites[1][0] = royalFlushLayout[0];
			sprites[1][1] = -3200;
			sprites[1][2] = 76;
			sprites[1][3] = 1;
			for (int idx = 0; idx < 5; idx++)
			{
				cardPos[idx][0] = 3856;
				cardPos[idx][1] = 2992;
				cardPos[idx][2] = 224;
				cardPos[idx][3] = 0;
			}
			for (int idx = 5; idx < 12; idx++)
			{
				cardPos[idx][0] = 5520;
				cardPos[idx][1] = 2992;
				cardPos[idx][2] = 224;
				cardPos[idx][3] = 0;
			}
			for (int idx = 0; idx < 12; idx++)
			{
				columnHeights[idx] = 0;
			}
			cardPos[0][3] = 1;
			cardPos[5][3] = 1;
		}
		else if (code == 7)
		{
			// Sprites 0 to 2 start 72 px apart from x 24 at the display bottom, and sprite 3
			// launches with velocity 864.
			effectCountdown = 30;
			effectSettled = 0;
			for (int idx = 0; idx < 3; idx++)
			{
				sprites[idx + 0][0] = (idx * 72 + 24) << 4;
				sprites[idx + 0][1] = 3856;
				sprites[idx + 0][2] = 128;
				sprites[idx + 0][3] = 1;
			}
			sprites[3][0] = 1120;
			sprites[3][1] = Dialogs.getDisplayHeight() << 4;
			sprites[3][2] = 864;
			sprites[3][3] = 1;
			effectFloorY = 608;
		}
		else if (code == 8)
		{
			// 524289 and 524290 start sprite 0 at different heights above the table. Both fall at
			// 160 per tick to effectFloorY.
			effectCountdown = 30;
			effectSettled = 0;
			if (this.actionId == 524289)
			{
				sprites[0][0] = 1024;
				sprites[0][1] = (-48 - centerOffset()) << 4;
				sprites[0][2] = 160;
				sprites[0][3] = 1;
				sprites[1][0] = 2816;
				sprites[1][1] = 1120;
			}
			else if (this.actionId == 524290)
			{
				sprites[0][0] = 1200;
				sprites[0][1] = (-34 - centerOffset()) << 4;
				sprites[0][2] = 160;
				sprites[0][3] = 1;
				sprites[1][0] = 1440;
				sprites[1][1] = 1120;
			}
			effectFloorY = 608;
		}
	}

	private void setPhase(int value)
	{
		this.phase = value;
	}

	private final void resetStage()
	{
		// stageNumber returns to 1.
		stageNumber = 1;
		if (stageNumber >= 999)
		{
			stageNumber = 999;
		}
	}

	/**
	 * writes nothing when there is no game. Layout of bytes[1]: 0-4 slots, 5-9 backupSlots, 10-14
	 * badges, 15-16 the third column of fieldCards rows 0 and 1.
	 */
	private void saveState(int value)
	{
		if (gameState.loadedData == null)
		{
			return;
		}
		// values[10] receives the phase given by the caller, which later picks the resume path.
		int flags = 0;
		gameState.loadedData.values[2] = stageNumber;
		gameState.loadedData.values[3] = comboCount;
		gameState.loadedData.values[4] = currentSlot;
		gameState.loadedData.values[7] = betAmount;
		gameState.loadedData.values[8] = handWinnings;
		gameState.loadedData.values[9] = chainWinnings;
		gameState.loadedData.values[5] = pileCard;
		gameState.loadedData.values[10] = value;
		// each card code is packed as its high nibble (bits 16-19) and low nibble into one byte
		for (int k = 0; k < 5; k++)
		{
			// The placeholder 327680 packs to 0x50, and an empty slot packs to 0xFF.
			byte packed = (byte) (((slots[k] >> 16) & 0xF) << 4 | (slots[k] & 0xF));
			gameState.loadedData.bytes[1][k] = packed;
		}
		for (int k = 0; k < 5; k++)
		{
			byte packed = (byte) (((backupSlots[k] >> 16) & 0xF) << 4 | (backupSlots[k] & 0xF));
			gameState.loadedData.bytes[1][k + 5] = packed;
		}
		for (int k = 0; k < 5; k++)
		{
			byte packed = (byte) badges[k];
			gameState.loadedData.bytes[1][k + 10] = packed;
		}
		for (int k = 0; k < 2; k++)
		{
			byte packed = (byte) (((fieldCards[k][2] >> 16) & 0xF) << 4 | (fieldCards[k][2] & 0xF));
			gameState.loadedData.bytes[1][k + 15] = packed;
		}
		// the bits of values[6] are: 1 wildCardUsed, 2 cardChangeUsed, 4 nextCardUsed, 8 wildPending, 0x10 a
		// preview card is set, 0x20 firstPlay.
		if (wildCardUsed == 1)
		{
			flags = 1;
		}
		if (cardChangeUsed == 1)
		{
			flags |= 2;
		}
		if (nextCardUsed == 1)
		{
			flags |= 4;
		}
		if (wildPending == 1)
		{
			flags |= 8;
		}
		if (previewCard != -1)
		{
			flags |= 0x10;
		}
		if (firstPlay == 1)
		{
			flags |= 0x20;
		}
		gameState.loadedData.values[6] = flags;
	}

	private void startFlip(int card)
	{
		// flipStep -45 keeps the card flat for 15 update steps at 3 per step, then it turns over
		// in 10 steps up to maxFlipStep 30.
		this.flipCard = card;
		this.maxFlipStep = 30;
		this.flipStep = -45;
		this.flipping = true;
	}

	private boolean isItemUsable(int index)
	{
		// Uses the same 0/1/2 values as the item choice form: an unused item whose allowed flag is
		// 0 counts as 2, and only 0 means usable. Indexes outside 0 to 2 return true.
		int flagA = wildCardUsed;
		int flagD = cardChangeUsed;
		int flagX = nextCardUsed;
		if (flagA == 0 && wildCardAllowed == 0)
		{
			flagA = 2;
		}
		if (flagD == 0 && cardChangeAllowed == 0)
		{
			flagD = 2;
		}
		if (flagX == 0 && nextCardAllowed == 0)
		{
			flagX = 2;
		}
		if (index == 0)
		{
			return flagA == 0;
		}
		if (index == 1)
		{
			return flagD == 0;
		}
		if (index == 2)
		{
			return flagX == 0;
		}
		return true;
	}

	public final void setBet(int value)
	{
		// Sets the stake and redraws the two panels whose numbers depend on it.
		betAmount = value;
		drawStock();
		drawScoreboard();
		playCoinSound();
	}

	public final void setCoins(long value)
	{
		this.displayedCoins = value;
	}


	/**
	 * Sets the screen up for each visit. It rebuilds the 240 by 240 work image as
	 * gameState.canvas, draws the board, then branches on gameState.startMode to a fresh game, the
	 * bet menu or one of the resume points.
	 */
	@Override
	public final boolean init() throws IOException
	{
		super.init();
		resumed = 0;
		autoRepeatTimer = 100;
		setupRound();
		// A work image left by an earlier visit is released before the new one is made.
		if (gameState.workImage != null)
		{
			gameState.workImage.recycle();
		}
		if (gameState.canvas != null)
		{
			gameState.canvas.dispose();
		}
		gameState.workImage = null;
		gameState.canvas = null;
		boardBuffer = null;
		backBuffer = null;
		gameState.workImage = Bitmap2.create(240, 240);
		gameState.canvas = gameState.workImage.getCanvas();
		gameState.uiSheet.draw(gameState.canvas, 0.0F, 0.0F, 0, 0);
		drawBoard();
		gameMenu = new SubForm(13, (byte) 0);
		menuState = 0;
		// New game: the balance starts at 50 coins, and the bet menu opens first.
		if (gameState.startMode == 1)
		{
			gameState.loadedData.longValues[0] = 50L;
			if (gameState.loadedData.longValues[0] > 999999999L)
			{
				gameState.loadedData.longValues[0] = 999999999L;
			}
			displayedCoins = gameState.loadedData.longValues[0];
			// values[1] is the bet proposed on the bet screen, starting at 1.
			gameState.loadedData.values[1] = 1;
			nextMode = 3;
			betMenuState = 131073;
		}
		else if (gameState.startMode == 2)
		{
			// Resume to the bet menu: the state is loaded, but the slots and items start over.
			loadState();
			setupSlots();
			resumed = 0;
			resetCounters();
			resetItemFlags();
			nextMode = 3;
			betMenuState = 131073;
		}
		else if (gameState.startMode == 3)
		{
			// Resume in mid-round at frame 262145, which re-checks which slots can be played.
			actionFlag = 1;
			loadState();
			setupSlots();
			drawHud();
			drawStock();
			drawScoreboard();
			nextMode = 1;
			frame = 262145;
		}
		else if (gameState.startMode == 4)
		{
			// Resume at the double-up entry with a loaded stake. resumed stays 1, so state 131073
			// keeps betAmount.
			resetAll();
			guessShown = 0;
			loadState();
			setupSlots();
			nextMode = 2;
			this.doubleUpState = 131073;
		}
		else if (gameState.startMode == 5)
		{
			// Resume at the re-offer after a doubling.
			guessShown = 0;
			loadState();
			setupSlots();
			nextMode = 2;
			this.doubleUpState = 131074;
		}
		else if (gameState.startMode == 6)
		{
			// Resume inside a chosen game, at the point where the player's input is expected.
			loadState();
			setupSlots();
			if (gameState.loadedData.values[14] == 0)
			{
				actionFlag = 1;
				nextMode = 2;
				this.doubleUpState = 262145;
				this.standardState = 262149;
			}
			if (gameState.loadedData.values[14] == 1)
			{
				hitsToDouble = gameState.loadedData.values[26];
				if (currentSlot < gameState.loadedData.values[15])
				{
					// currentSlot must be 3 or less here, since backupSlots has five entries and
					// currentSlot + 1 is used as an index.
					backupSlots[currentSlot + 1] = slots[currentSlot];
					slots[currentSlot] = -1;
					currentSlot = gameState.loadedData.values[15];
				}
				nextMode = 2;
				this.doubleUpState = 262146;
				this.highLowState = 262147;
			}
			if (gameState.loadedData.values[14] == 2)
			{
				hitsToDouble = gameState.loadedData.values[26];
				// In big-small the saved slot's card is revealed and the cursor jumps to the hit
				// count.
				if (currentSlot < gameState.loadedData.values[15])
				{
					slots[currentSlot] = deck[currentSlot];
					currentSlot = gameState.loadedData.values[15];
				}
				actionFlag = 1;
				guessShown = 1;
				guess = 0;
				nextMode = 2;
				this.doubleUpState = 262147;
				this.bigState = 262145;
			}
		}
		// phase records the entry path until a state sets it.
		phase = gameState.startMode;
		itemBlinkTimer = 10;
		itemBlink = 0;
		drawItems();
		blinkTimer = 0;
		blinkState = 0;
		doubleCounts[0] = 0;
		doubleCounts[1] = 0;
		alpha = 255;
		bannerPanel = gameState.images[11];
		finished = false;
		return true;
	}

	protected final void setCurrentSlot(int slot)
	{
		// 0-4 matches the five entries of slots.
		if (slot > 4 || slot < 0)
		{
			throw new IllegalArgumentException();
		}
		currentSlot = slot;
	}


    /**
     * Draws one frame for the current mode. Board parts go into boardBuffer with the table
     * centred, the buffer is copied to c, and labels, effect scenes and the dragged card are drawn
     * on c over it. Touch areas are registered here through Sound.addArea, so a tap works only on
     * what the last render showed.
     */
    @Override
    public final void render(Canvas2 c) throws Exception {
        super.render(c);

        Canvas2 boardCanvas;
        int width = Dialogs.getDisplayWidth();
        int height = Dialogs.getDisplayHeight();
        // The buffers are rebuilt on the first frame, when the screen size changes, or when
        // gameState.canvas is null. It is set again below on every frame, so a null here forces
        // a fresh pair of buffers.
        if ((gameState.canvas == null) || (this.backBuffer == null) || (this.backBuffer.getWidth() != width) || (this.backBuffer.getHeight() != height)) {
            // The old pair of buffers is disposed before new display-size ones are made.
            if (this.backBuffer != null) {
                this.infoPanel.dispose();
                this.cardPanel.recycle();
                this.boardBuffer.dispose();
                this.backBuffer.recycle();
            }
            this.cardPanel = Bitmap2.create(width, height);
            this.infoPanel = this.cardPanel.getCanvas();
            this.infoPanel.setColorRgb(0, 0, 0);
            this.infoPanel.fillRect(0.0F, 0.0F, width, height);

            this.backBuffer = Bitmap2.create(width, height);
            this.boardBuffer = this.backBuffer.getCanvas();
            this.boardBuffer.setColorRgb(0, 0, 0);
            this.boardBuffer.fillRect(0.0F, 0.0F, width, height);
        }

        boardCanvas = this.boardBuffer;
        // Board helpers draw through gameState.canvas, so it is pointed at the board buffer on
        // every frame.
        gameState.canvas = this.boardBuffer;

        centerCanvas(boardCanvas);
        w = Dialogs.getDisplayWidth();
        h = Dialogs.getDisplayHeight();

        if ((this.mode == 1) || (this.mode == 3)) {
            gameState.uiSheet.draw(boardCanvas, 0.0F, 0.0F, 0, 0);
            drawBoard();

            // These hold the origin that centerCanvas set. The HUD below is drawn at
            // (0,0), and the origin is put back after it.
            int boardOriginX = boardCanvas.getOriginX();
            int boardOriginY = boardCanvas.getOriginY();

            boardCanvas.setOrigin(0, 0);
            gameState.uiSheet.draw(boardCanvas, 0.0F, 0.0F, 14, 0);
            gameState.spriteSheet.draw(boardCanvas, 1.0F, 1.0F, 14);
            gameState.drawNumber(boardCanvas, 4, gameState.playerResources.getEnergy(), 45 + 1, 6 + 1, 4);
            gameState.uiSheet.draw(boardCanvas, 0.0F, 0.0F, 14, 1);
            gameState.spriteSheet.draw(boardCanvas, w - 50, 3 + 1, 15);
            gameState.drawNumber(boardCanvas, 4, gameState.playerResources.getStamina(), w - 3, 6 + 1, 4);

            boardCanvas.setOrigin(boardOriginX, boardOriginY);
            // Only while waiting for a play (frame 393217) are the item boxes (tag 1000 + i) and
            // the playable slots (tag = slot) touchable.
            if (this.frame == 393217) {
                int m = boardOriginY + 64;
                for (int i = 0; i < 3; i++) {
                    int count = gameState.playerResources.getSlot(i);
                    if (isItemUsable(i) || count <= 0) {
                        int type = (count > 0) ? 20 : 4;
                        // The item boxes start 64 px down, matching the row drawn by drawItems.
                        Sound.addAreaWithEffect(c, 10, i * 40 + 1 + boardOriginX, m, 40, 37, i + 1000, HitArea.create(type).margin(0, 0, 0, 0));
                    }
                }
                for (int i = 0; i < 5; i++) {
                    if (handFlags[i] == 1) {
                        Sound.addArea(c, 25, i * 48 + 3 + boardOriginX, boardOriginY + 172, 42, 60, i);
                    }
                }
            }

            // The held card is drawn at half alpha while it is touched and not yet thrown, and a
            // card in flight is left out here.
            for (int i = 0; i < 5; i++) {
                if (slots[i] != -1) {
                    if (i == currentSlot) {
                        if (touching && !cardFlying && !throwing) {
                            boardCanvas.setBlend(1, 128, 127);
                            drawCardFace(boardCanvas, i * 48 + 3, 172, slots[i]);
                            boardCanvas.resetBlend();
                        } else if (!cardFlying) {
                            drawCardFace(boardCanvas, i * 48 + 3, 172, slots[i]);
                            // The highlight is skipped for flagged cards, for kind 5 cards and in
                            // states 0x20002 and 0xA0004. The marker under the card shows only
                            // while hintTimer is below 30. This test is repeated below for the
                            // cards that are not selected.
                            if ((this.pileCard != -1) && (this.frame != 131074) && (this.frame != 655364) && (this.handFlags[i] != 1) && ((slots[i] >> 16 & 0xF) != 5)) {
                                boardCanvas.setBlend(0, 192, 255);
                                drawCardFace(boardCanvas, i * 48 + 3, 172, slots[i]);
                                boardCanvas.resetBlend();
                                if (this.hintTimer < 30) {
                                    gameState.uiSheet.drawCellCentered(boardCanvas, i * 48 + 3 + 20 + 1, 213.0F, 18, 2);
                                }
                            }
                        }
                    } else {
                        drawCardFace(boardCanvas, i * 48 + 3, 172, slots[i]);
                        if ((this.pileCard != -1) && (this.frame != 131074) && (this.frame != 655364) && (this.handFlags[i] != 1) && ((slots[i] >> 16 & 0xF) != 5)) {
                            boardCanvas.setBlend(0, 192, 255);
                            drawCardFace(boardCanvas, i * 48 + 3, 172, slots[i]);
                            boardCanvas.resetBlend();
                            if (this.hintTimer < 30) {
                                gameState.uiSheet.drawCellCentered(boardCanvas, i * 48 + 3 + 20 + 1, 213.0F, 18, 2);
                            }
                        }
                    }
                }
            }
            // The cursor frame sits on the selected slot only while that slot is playable and no
            // throw is under way.
            if ((this.actionFlag == 1) && (this.handFlags[currentSlot] == 1) && (!throwing) && (!cardFlying)) {
                gameState.uiSheet.draw(boardCanvas, currentSlot * 48 + 3, 172.0F, 2, 3);
            }

            for (int i = 0; i < 5; i++) {
                // A hint of -1 or 2 draws nothing. A hint card that matches pileCard by kind uses
                // frame hint + 13, and one that matches only by value uses frame hint + 10; kind
                // is tested first.
                if ((this.handHints[i] != -1) && (this.handHints[i] != 2)) {
                    int type = this.handHints[i];
                    if (this.pileCard != -1) {
                        int kindA = this.pileCard >> 16 & 0xF;
                        int valueA = this.pileCard & 0xF;
                        int kindB = slots[i] >> 16 & 0xF;
                        int valueB = slots[i] & 0xF;
                        if (kindA == kindB) {
                            type += 13;
                        } else if (valueA == valueB) {
                            type += 10;
                        }
                    }
                    gameState.uiSheet.draw(boardCanvas, i * 48 + 3, 172.0F, 2, type);
                }
            }
            // Marks the selected card's cell in the grid with frame 54.
            if ((this.actionFlag == 1) && (slots[currentSlot] != -1)) {
                int kind = slots[currentSlot] >> 16 & 0xF;
                int value = slots[currentSlot] & 0xF;
                if ((kind != 4) && (kind != 5)) {
                    gameState.uiSheet.draw(boardCanvas, value * 8 + 134, kind * 11 + 57, 8, 54);
                }
            }

            // Badge frames alternate through badgeOffset, so each badge blinks with the items.
            for (int i = 0; i < 5; i++) {
                if (this.badges[i] != 0) {
                    int badgeIndex = this.badges[i] - 1;
                    gameState.uiSheet.draw(boardCanvas, i * 48 + 3 + 8, 189.0F, 2, badgeIndex * 2 + 0 + this.badgeOffset);
                }
            }
            int displayScore = this.handWinnings + this.chainWinnings;
            if (displayScore > 999999999) {
                displayScore = 999999999;
            }
            gameState.drawValue(boardCanvas, 3, "", this.betAmount, "", 80 + 8, 106 + 8, 4);
            gameState.drawValue(boardCanvas, 4, "", displayScore, "", 80 + 8, 125 + 8, 4);
            gameState.drawValue(boardCanvas, 3, "", this.displayedCoins, "", 80 + 8, 144 + 8, 4);
            c.drawImage(this.backBuffer, 0.0F, 0.0F);

            int stepIndex = 0;
            int rankRow = 0;

            // From here on, drawing goes straight to c with the table centred, above the copied
            // board.
            centerCanvas(c);
            if (this.stageNumber == 1) {
                int i;
                for (i = 0; rankTable[i][0] != -1; i++) {
                    if (rankTable[i][1] != 0) {
                        if ((this.comboCount >= rankTable[i][0]) && (this.comboCount <= rankTable[i][1])) {
                            break;
                        }
                    } else if (this.comboCount == rankTable[i][0]) {
                        break;
                    }
                }
                // no matching row falls back to the first one
                if (rankTable[i][0] == -1) {
                    i = 0;
                }
                // The index is capped at 12 so that i + 2 below stays at most 14, the highest row
                // read here.
                if (i > 12) {
                    i = 12;
                }
                rankRow = i;

                this.dropY[0] = this.betAmount * creditSteps[52];
                this.dropY[1] = this.betAmount * creditSteps[51];
                this.dropY[2] = this.betAmount * rankTable[(i + 2)][2];
                this.dropY[3] = this.betAmount * rankTable[(i + 1)][2];
                this.dropY[4] = this.betAmount * rankTable[i][2];
            } else {
                stepIndex = this.comboCount;
                // The count is capped at 48 so that stepIndex + 2 reaches at most creditSteps[50].
                // Entries 51 and 52 are read separately for dropY[0] and dropY[1].
                if (stepIndex > 48)
                    stepIndex = 48;

                // Each step above stage 2 adds 2000 to every creditSteps entry before it is
                // multiplied by the bet. For example, stage 4 adds 4000.
                this.dropY[0] = this.betAmount * (creditSteps[52] + (this.stageNumber - 2) * 2000);
                this.dropY[1] = this.betAmount * (creditSteps[51] + (this.stageNumber - 2) * 2000);
                this.dropY[2] = this.betAmount * (creditSteps[(stepIndex + 2)] + (this.stageNumber - 2) * 2000);
                this.dropY[3] = this.betAmount * (creditSteps[(stepIndex + 1)] + (this.stageNumber - 2) * 2000);
                this.dropY[4] = this.betAmount * (creditSteps[stepIndex] + (this.stageNumber - 2) * 2000);
            }
            // digits gets stageNumber's decimal digits, least significant first, with unused places left
            // at -1. For example, stage 12 gives {2, 1, -1}, and stage 0 gives all -1.
            for (int i = 0; i < 3; i++) {
                this.digits[i] = -1;
            }
            int i = 0;
            for (int j = this.stageNumber; j != 0; j /= 10) {
                this.digits[i] = (j % 10);
                i++;
            }

            int nextTarget = this.stageNumber;
            if (nextTarget == 1) {
                // This is the next chain count to reach. For stage 1 it is the lower bound of the
                // next rank row, and it stays at 52 once the count is 51 or 52.
                nextTarget = this.comboCount == 51 ? 52 : this.comboCount == 52 ? 52 : rankTable[(rankRow + 1)][0];
            } else {
                nextTarget = stepIndex + 1;
            }
            c.setColor(GameMenuScreen.colorText);
            // The label template takes nextTarget in place of <0>.
            c.drawStringOutlined(formatIndexed("連続<0>枚", nextTarget), 180.0F, 19.0F, GameUtil.color(8, 80, 8), 2);

            int nextPayout;
            if (this.stageNumber == 1) {
                // Counts of 51 and 52 both show row 14, the payout for 52, the next target.
                if (this.comboCount == 51) {
                    nextPayout = this.betAmount * rankTable[14][2];
                } else if (this.comboCount == 52) {
                    nextPayout = this.betAmount * rankTable[14][2];
                } else {
                    nextPayout = rankTable[(rankRow + 1)][2] * this.betAmount;
                }
            } else {
                // As in dropY above and in computeScore(2), the stage bonus is added before the
                // multiplication by betAmount.
                nextPayout = ((this.stageNumber - 2) * 2000 + creditSteps[(stepIndex + 1)]) * this.betAmount;
            }
            // Centres the payout label and number as one block on x 180.
            int labelWidth = gameState.numberWidth(nextPayout) + 22;
            gameState.uiSheet.drawCellCentered(c, 180 - labelWidth / 2, 42.0F, 24, 33);
            gameState.drawNumber(c, 5, nextPayout, labelWidth / 2 + 180, 39, 4);

            // The preview card slides in from the right edge, and the streak count beside it shows
            // how many deals it still lasts.
            if (this.previewCard != -1) {
                drawCardFace(c, this.previewPos[0] >> 4, this.previewPos[1] >> 4, this.previewCard);

                // The frame is hidden while previewSteps is between 2 and 10 inclusive.
                if ((this.previewSteps < 2) || (this.previewSteps > 10)) {
                    gameState.uiSheet.draw(c, 200.0F, 150.0F, 2, 7);
                }
                gameState.spriteSheet.draw(c, 225.0F, 157.0F, 17);
                gameState.drawNumber(c, 5, gameState.playerResources.streak, 228, 159);
            }

            if (actionId != 0) {
                drawScene(c);
            }

            if (cardFlying) {
                // Zoom goes from 1 to 1.2 as arcHeight peaks, and the shadow shifts by up to 10 px
                // at the same time.
                float zoom = (this.arcHeight - 1.0F) * 0.2F + 1.0F;

                this.popupBitmap = buildFrame(this.slots[this.currentSlot]);
                int w = this.popupBitmap.getWidth();
                int h = this.popupBitmap.getHeight();
                int w2 = (int) (this.popupBitmap.getWidth() * zoom);
                int h2 = (int) (this.popupBitmap.getHeight() * zoom);

                c.setBlend(1, 128, 127);
                Bitmap2 shadow = gameState.images[12];
                c.drawScaledImage(shadow, (int) this.flightX - (w * zoom - w) / 2.0F + 10.0F * (this.arcHeight - 1.0F), (int) this.flightY - (h * zoom - h) / 2.0F + 10.0F * (this.arcHeight - 1.0F), w2, h2, 0, 0, w, h);
                c.setBlend(0, 255, 0);

                c.drawScaledImage(this.popupBitmap, (int) this.flightX - (w * zoom - w) / 2.0F, (int) this.flightY - (h * zoom - h) / 2.0F, w2, h2, 0, 0, w, h);
            }
            if (touching) {

                // The dragged card is drawn from a fresh face of the selected slot.
                Bitmap2 slotBitmap = buildFrame(this.slots[this.currentSlot]);

                this.lastSlot = this.currentSlot;

                // While a card is held outside the drop zone, alpha falls by 5 down to 234 and the
                // scale grows by 0.03 up to 1.2, so the grow takes about 7 frames. The else branch
                // below reverses both on release.
                if (!inDropZone) {
                    this.alpha -= 5;
                    if (this.alpha < 234) this.alpha = 234;

                    this.pulseScale += 0.03F;
                    if (this.pulseScale > 1.2F) this.pulseScale = 1.2F;
                }

                if (inDropZone) {
                    if (this.blinkTimer % 2 == 0) {
                        this.glowPhase -= 0.1F;
                        if (this.glowPhase < 1.5F) {
                            this.glowPhase = 3.0F;
                            this.glowAlpha = 128;
                        }
                        this.glowAlpha += 20;
                    }
                    this.glowAlpha = (int) ((3.5F - this.glowPhase) * 128.0F + 64.0F);

                    int originX = c.getOriginX();
                    int originY = c.getOriginY();
                    int mode = c.getBlendMode();

                    // Inside the drop zone a pulsing copy of the card is drawn over the pile at
                    // (98, 105), with the same step cycle as drawSpinner.
                    int t = 5 - this.spinTick / 3 % 6;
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

                    c.setBlend(1, intensity, 255 - intensity);

                    float scale = t / 40.0F;
                    int w = slotBitmap.getWidth();
                    int h = slotBitmap.getHeight();
                    c.drawScaledImage(slotBitmap, 98.0F - (w * (1.0F + scale) - w) / 2.0F, 105.0F - (h * (1.0F + scale) - h) / 2.0F, (int) (slotBitmap.getWidth() * (1.0F + scale)), (int) (slotBitmap.getHeight() * (1.0F + scale)), 0, 0, w, h);
                    c.resetBlend();

                    this.spinTick += 1;
                    this.spinTick %= Integer.MAX_VALUE;

                    c.setBlendMode(mode);
                    c.setOrigin(originX, originY);
                }

                c.setBlend(1, 128, 127);

                int w = slotBitmap.getWidth();
                int h = slotBitmap.getHeight();
                int w2 = (int) (slotBitmap.getWidth() * this.pulseScale);
                int h2 = (int) (slotBitmap.getHeight() * this.pulseScale);

                Bitmap2 shadow = gameState.images[12];
                // The shadow shifts down and right by up to 2.5 px as the card grows to 1.2.
                c.drawScaledImage(shadow, 5.0F * ((this.pulseScale - 1.0F) / 0.4F) + this.cardX, 5.0F * ((this.pulseScale - 1.0F) / 0.4F) + this.cardY, w2, h2, 0, 0, w, h);

                c.setBlend(1, this.alpha, 255 - this.alpha);

                c.drawScaledImage(slotBitmap, this.cardX - (w * this.pulseScale - w) / 2.0F, this.cardY - (h * this.pulseScale - h) / 2.0F, w2, h2, 0, 0, w, h);

                c.setBlend(0, 255, 0);
                // After 10 touch steps a hold hint appears at (123, 121).
                if (touchFrames > 10) {
                    gameState.uiSheet.draw(c, 123.0F, 121.0F, 23);
                }

            } else {
                this.alpha += 5;
                if (this.alpha > 255) this.alpha = 255;

                this.pulseScale -= 0.03F;
                if (this.pulseScale < 1.0F) this.pulseScale = 1.0F;
            }

            if (GameConfig.debugMode) {
                boardCanvas.setColorRgb(255, 0, 0);
                boardCanvas.setLineWidth(75.0F);
                boardCanvas.setLineWidth(60.0F);
            }

            if ((actionId != 0) && ((actionId >> 16 & 0xF) == 9)) {
                int originX = c.getOriginX();
                int originY = c.getOriginY();
                c.setOrigin(0, 0);
                c.setOrigin(originX, originY);
            }

            gameState.drawOverlay(c, -c.getOriginY());
        } else if (this.mode == 2) {
            // Colour bands above and below the 240-tall table.
            boardCanvas.setColorRgb(255, 105, 140);
            boardCanvas.fillRect((0.0F), (-boardCanvas.getOriginY()), Dialogs.getDisplayWidth(), boardCanvas.getOriginY());
            boardCanvas.setColorRgb(255, 251, 177);
            boardCanvas.fillRect((0.0F), 240.0F, Dialogs.getDisplayWidth(), 110.0F);

            gameState.uiSheet.draw(boardCanvas, 0.0F, 0.0F, 0, 1);

            gameState.drawValue(boardCanvas, 3, "", this.betAmount, "", 120 - 56, 122 - 29, 4);
            gameState.drawValue(boardCanvas, 4, "", this.bonusScore, "", 120 - 56, 122 - 1, 4);
            gameState.drawValue(boardCanvas, 3, "", this.displayedCoins, "", 120 - 56, 122 + 27, 4);

            // loadedData value 14 selects which double-up game is laid out: 0, 1 or 2.
            if (gameState.loadedData.values[14] == 0) {
                for (int i = 0; i < 2; i++) {
                    // Field cards are drawn at their flight positions, shifted from 1/16 px.
                    if (this.fieldCards[i][2] != -1) {
                        if ((i == 1) && ((this.fieldCards[1][2] >> 16 & 0xF) == 5)) {
                            // The second field card spins only while standardState equals 0x40008. At any
                            // other time its face is drawn.
                            if (this.standardState == 0x40008) {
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

                c.drawImage(this.backBuffer, 0.0f, 0.0f);

                centerCanvas(c);
                c.setColor(Canvas2.rgb(102, 64, 0));
                // Each prompt is drawn twice, a dark copy 1 px below a light one, which gives a
                // drop shadow; 82 / 2 and 81 / 2 are 41 and 40.
                c.drawString("より強いカードを選んでください", 240 / 2, 82 / 2, 0x02);
                c.setColor(Canvas2.rgb(255, 248, 154));
                c.drawString("より強いカードを選んでください", 240 / 2, 81 / 2, 0x02);

                for (int i = 0; i < 5; i++) {
                    if ((this.slots[i] != -1) && (this.actionFlag == 1)) {
                        // Each card of the standard game is tappable while input is expected,
                        // tagged with its slot.
                        Sound.addArea(c, 25, i * 48 + 3, 162, 42, 80, 0x0 | i);
                    }
                }
            } else if (gameState.loadedData.values[14] == 1) {
                int lowerIcon = 6;
                int startIndex = 0;
                for (int i = 0; i < 5; i++) {
                    if (this.backupSlots[i] != -1) {
                        // Earlier high-low cards overlap 19 px apart from x 24, and the hidden
                        // cards fill from the right at 175 - (4 - i) × 19.
                        drawCardFace(boardCanvas, 24 + i * 19, 172, this.backupSlots[i]);
                        // startIndex counts the drawn backup cards, so the guess marker below follows
                        // the last one in the row. With none drawn it falls at x = 57.
                        startIndex++;
                    }
                }
                for (int i = 4; i >= 0; i--) {
                    if (this.slots[i] != -1) {
                        if ((i == this.currentSlot) && ((this.slots[i] >> 16 & 0xF) == 5)) {
                            if (this.highLowState == 0x40005) {
                                // During the 30-step wait before the reveal, highLowState is
                                // already 0x40005, so the placeholder is drawn flipping.
                                drawSpinningCard(boardCanvas, 175 - (4 - i) * 19, 172);
                            }
                        } else {
                            drawCardFace(boardCanvas, 175 - (4 - i) * 19, 172, this.slots[i]);
                        }
                    }
                }
                gameState.uiSheet.draw(boardCanvas, 173.0F, 112.0F, 10, 12);

                int iconId;
                // With guessShown 1, guess 0 lights the upper choice and 1 lights the lower
                // one. The cursor and the two touch areas use the same 40 px spacing.
                if (this.guessShown == 1) {
                    if (this.guess == 0) {
                        iconId = 4 + 1;
                    } else {
                        lowerIcon = 7;
                        iconId = 4;
                    }
                } else {
                    iconId = 4;
                }
                gameState.uiSheet.draw(boardCanvas, 70.0F, 89.0F, 10, iconId);
                gameState.uiSheet.draw(boardCanvas, 70.0F, 129.0F, 10, lowerIcon);

                if (this.actionFlag == 1) {
                    int guessIcon = this.guess == 0 ? 17 : 18;
                    gameState.uiSheet.draw(boardCanvas, (startIndex - 1) * 19 + 4 + 72, 192.0F, 10, guessIcon);
                }

                if (this.actionFlag == 1) {
                    // The cursor blinks by blinkState and sits on the upper or lower choice, 40 px
                    // apart.
                    gameState.uiSheet.draw(boardCanvas, this.blinkState + 150 + 16, this.guess * 40 + 89 + 16, 2, 6);
                }

                c.drawImage(this.backBuffer, 0.0f, 0.0f);

                centerCanvas(c);
                // The hint counts the hits still needed and disappears at 0.
                if (this.hitsToDouble > 0) {
                    c.setColor(Canvas2.rgb(102, 64, 0));
                    c.drawString("あと" + this.hitsToDouble + "回勝てばダブルアップ成功だ！", 240 / 2, 82 / 2, 0x02);

                    c.setColor(Canvas2.rgb(255, 248, 154));
                    c.drawString("あと" + this.hitsToDouble + "回勝てばダブルアップ成功だ！", 240 / 2, 81 / 2, 0x02);
                }

                for (int i = 4; i >= 0; i--) {
                    if ((this.slots[i] != -1) && (i == this.currentSlot) && ((this.slots[i] >> 16 & 0xF) == 5) && (this.highLowState != 0x40005)) {
                        // Until highLowState reaches 0x40005, the hidden kind 5 card is shown as a
                        // spinner drawn on c over the composited board.
                        drawSpinner(c, 175 - (4 - i) * 19, 172);
                    }
                }

                if (this.actionFlag == 1) {
                    for (int i = 0; i < 2; i++) {
                        Sound.addAreaWithEffect(c, 11, 73, i * 40 + 89, 94, 37, 0xF0000 | i, HitArea.create(17));
                    }
                }
            } else if (gameState.loadedData.values[14] == 2) {
                int lowerIcon = 2;
                for (int i = 0; i < 5; i++) {
                    if (this.slots[i] != -1) {
                        if ((i == this.currentSlot) && ((this.slots[i] >> 16 & 0xF) == 5)) {
                            if (this.bigState == 0x40002) {
                                // Big-small draws the flip during the reveal wait (0x40002) and
                                // the pulsing spinner otherwise.
                                drawSpinningCard(boardCanvas, i * 48 + 3, 172);
                            } else {
                                drawSpinner(boardCanvas, i * 48 + 3, 171);
                            }
                        } else {
                            drawCardFace(boardCanvas, i * 48 + 3, 172, this.slots[i]);
                        }
                    }
                }
                gameState.uiSheet.draw(boardCanvas, 176.0F, 116.0F, 10, 13);

                int iconId;
                if (this.guessShown == 1) {
                    if (this.guess == 0) {
                        iconId = 0 + 1;
                    } else {
                        lowerIcon = 3;
                        iconId = 0;
                    }
                } else {
                    iconId = 0;
                }
                gameState.uiSheet.draw(boardCanvas, 70.0F, 89.0F, 10, iconId);
                gameState.uiSheet.draw(boardCanvas, 70.0F, 129.0F, 10, lowerIcon);

                if (this.actionFlag == 1) {
                    gameState.uiSheet.draw(boardCanvas, this.blinkState + 150 + 16, this.guess * 40 + 89 + 16, 2, 6);
                } else {
                    Sound.setMode(2);
                }

                c.drawImage(this.backBuffer, 0.0f, 0.0f);

                centerCanvas(c);
                if (this.hitsToDouble > 0) {
                    c.setColor(Canvas2.rgb(102, 64, 0));
                    c.drawString("あと" + this.hitsToDouble + "回勝てばダブルアップ成功だ！", 240 / 2, 82 / 2, 0x02);

                    c.setColor(Canvas2.rgb(255, 248, 154));
                    c.drawString("あと" + this.hitsToDouble + "回勝てばダブルアップ成功だ！", 240 / 2, 81 / 2, 0x02);
                } else {
                    c.setColor(Canvas2.rgb(102, 64, 0));
                    c.drawString("７より大きいか小さいかを選んでください", 240 / 2, 82 / 2, 0x02);

                    c.setColor(Canvas2.rgb(255, 248, 154));
                    c.drawString("７より大きいか小さいかを選んでください", 240 / 2, 81 / 2, 0x02);
                }

                for (int i = 0; i < 5; i++) {
                    if ((this.slots[i] != -1) && (i == this.currentSlot) && ((this.slots[i] >> 16 & 0xF) == 5) && (this.bigState != 0x40002)) {
                        drawSpinner(boardCanvas, i * 48 + 3, 172 + 1);
                    }
                }

                if (this.actionFlag == 1) {
                    for (int i = 0; i < 2; i++) {
                        Sound.addAreaWithEffect(c, 11, 73, i * 40 + 89, 94, 37, 0xF0000 | i, HitArea.create(17));
                    }
                }
            } else {
                c.drawImage(this.backBuffer, 0.0f, 0.0f);
            }
            if (this.doubleUpState == 393218) {
                Sound.setMode(2);
                // Visibility flips on every frame in which blinkTimer is a multiple of 10.
                this.blinkOn = ((this.blinkTimer % 10 == 0) ? !this.blinkOn : this.blinkOn);
                if (this.blinkOn) {
                    gameState.spriteSheet.anims[10].draw(boardCanvas, 225.0F, Dialogs.getDisplayHeight() - boardCanvas.getOriginY() - 4, gameState.spriteSheet.image);
                }
            }
            if (actionId != 0) {
                drawScene(c);
            }
        } else if (this.mode == 4) {

            // Retry screen: a dark band above the table, the hint panel at the top and the retry
            // button near the bottom.
            boardCanvas.setColor(Canvas2.rgb(0, 40, 14));
            boardCanvas.fillRect((0.0F), (-boardCanvas.getOriginY()), Dialogs.getDisplayWidth(), boardCanvas.getOriginY());

            gameState.uiSheet.draw(boardCanvas, 0.0F, 0.0F, 0, 2);

            this.drawScene(boardCanvas);

            c.drawImage(this.backBuffer, 0.0F, 0.0F);
            c.setOrigin(0, 0);
            int windowW = 230;
            // The 230 px panel is centred on the display width, because the origin was reset to 0.
            int windowX = w / 2 - (windowW / 2);

            GameUtil.setAlpha(c, 224);
            GameUtil.drawPanel(c, windowX, 15, windowW, 55,
                GameUtil.color(43, 168, 156),
                GameUtil.color(255, 255, 255),
                GameUtil.color(56, 192, 184));
            GameUtil.resetAlpha(c);

            c.setColorRgb(255, 252, 0x02);
            c.drawStringOutlined("ｹﾞｰﾑのﾋﾝﾄ", windowX + windowW / 2, 20, GameMenuScreen.colorEdge, 2);
            c.setColor(GameMenuScreen.colorText);
            String[] tipText = GameMenuScreen.hintLines[gameState.hintIndex];
            c.drawStringOutlined(tipText[0], windowX + windowW / 2, 36, GameMenuScreen.colorEdge, 2);
            c.drawStringOutlined(tipText[1], windowX + windowW / 2, 52, GameMenuScreen.colorEdge, 2);

            int btn2W = 138;
            int btn2H = 32;
            int btn2X = w / 2 - (btn2W / 2);
            // The button sits 43 px above the display bottom.
            int btn2Y = h - 43;
            gameState.uiSheet.draw(c, btn2X, btn2Y, 22);
            c.setColor(GameMenuScreen.colorEdge);

            c.drawStringOutlined("もう一度挑戦!", btn2X + btn2W / 2, btn2Y + btn2H / 2, GameMenuScreen.colorText, 0x02 | 0x20);

            // The retry button is the only touch area of mode 4, tagged 0.
            Sound.addArea(c, 2, btn2X, btn2Y, btn2W, btn2H, 0);
        }
    }

    /**
     * Runs once per displayed frame. It applies a pending mode change, then runs one or two logic
     * steps according to the step pattern, each dispatching on mode and that mode's state code. It
     * returns the result of a special dialog or of the stamina form when those take over the
     * frame.
     */
    @Override
    public boolean update() throws IOException {
        boolean result = true;
        // A requested mode change is applied once, at the top of the frame; -1 marks that none is
        // pending.
        if (nextMode != -1) {
            switchMode(nextMode);
            nextMode = -1;
        }
        // A pending screen of type 99 takes over the whole frame.
        if (pendingScreen != null && pendingScreen.screenType == 99) {
            result = pendingScreen.isSpecialDialog();
        } else {
            if (!gameState.playerResources.isStaminaRefillDue()) {
                // blinkTimer and the frame-rate sample run once per frame, not per logic step.
                blinkTimer--;
                if (blinkTimer <= 0) {
                    blinkTimer = 10;
                    blinkState = blinkState + 1 & 1;
                }
                // Once a second, average the recent frame counts and pick how many logic steps each frame runs
                if (nextSampleTime < System.currentTimeMillis()) {
                    nextSampleTime = System.currentTimeMillis() + 1000L;
                    // framesThisSecond is the number of frames seen in the second that just ended. It
                    // restarts at 1 because the current frame counts towards the next second.
                    lastSecondFrames = framesThisSecond;
                    framesThisSecond = 1;
                    frameSamples[sampleIndex] = lastSecondFrames;
                    sampleIndex = (sampleIndex + 1) % frameSamples.length;
                    averageFps = 1;
                    int samples = 0;
                    for (int index = 0; index < frameSamples.length; index++) {
                        if (frameSamples[index] > 0) {
                            samples++;
                            averageFps += frameSamples[index];
                        }
                    }
                    if (samples > 0) {
                        averageFps /= samples;
                        // lowFrameRate here only flags an average below 15 frames per second.
                        this.lowFrameRate = averageFps < 15;
                        if (averageFps <= 12) {
                            stepPattern = new int[]{2};
                        } else {
                            patternIndex = 0;
                            // Between 13 and 17 fps, some frames run two steps. At 16 fps the
                            // pattern is 16 entries long with (20 - 16) / 2 = 2 of them set to 2,
                            // giving 18 steps per 16 frames in a shuffled order.
                            if (averageFps < 18) {
                                stepPattern = new int[averageFps];
                                for (int index = 0; index < stepPattern.length; index++) {
                                    if (index < (20 - averageFps) / 2) {
                                        stepPattern[index] = 2;
                                    } else {
                                        stepPattern[index] = 1;
                                    }
                                }
                                for (int index = 0; index < stepPattern.length; index++) {
                                    GameUtil.swap(stepPattern, index, GameUtil.randomInt(stepPattern.length));
                                }
                            } else {
                                stepPattern = new int[]{1};
                            }
                        }
                    } else {
                        this.lowFrameRate = false;
                    }
                } else {
                    framesThisSecond++;
                }
                // The modulo keeps the index inside the pattern even when a shorter pattern has
                // replaced a longer one, because patternIndex is reset only when the average is
                // above 12.
                patternIndex = (patternIndex + 1) % stepPattern.length;
                int steps = stepPattern[patternIndex];
                for (int step = 0; step < steps; step++) {
                    // Stops stepping as soon as another screen has become current.
                    if (!isCurrent()) {
                        return result;
                    }
                    tickCount = (tickCount + 1) % Integer.MAX_VALUE;
                    if (mode == 1) {
                        // While a preview card is active, previewPos moves by previewStep every step for
                        // previewSteps steps. It then snaps to a fixed point, and previewSteps is set to
                        // -1 to stop the movement.
                        if (previewCard != -1 && previewSteps != -1) {
                            previewPos[0] += previewStep[0];
                            previewPos[1] += previewStep[1];
                            previewSteps--;
                            if (previewSteps <= 0) {
                                previewSteps = -1;
                                previewPos[0] = 3424;
                                previewPos[1] = 1760;
                            }
                        }
                        // Active hints count 0, 1, 2 once per step and stop at 2.
                        for (int slot = 0; slot < 5; slot++) {
                            if (handHints[slot] != -1 && handHints[slot] != 2) {
                                handHints[slot]++;
                                if (handHints[slot] > 2) {
                                    handHints[slot] = 2;
                                }
                            }
                        }
                        // Every 10 steps itemBlink flips between 0 and 1 and the items are redrawn;
                        // badgeOffset mirrors it.
                        itemBlinkTimer--;
                        if (itemBlinkTimer <= 0) {
                            itemBlinkTimer = 10;
                            itemBlink = itemBlink + 1 & 1;
                            drawItems();
                        }
                        badgeOffset = itemBlink;
                    }
                    // The step after the gameMenu form was opened restores the saved actionFlag and
                    // sets screenState back to 0.
                    if (menuState == 1) {
                        menuState = 0;
                        actionFlag = savedActionFlag;
                        gameState.screenState = 0;
                    }
                    boolean proceed;
                    // The menu command is ignored while clickLock is set. Opening the menu hides
                    // the player's actions until the next step.
                    if (gameState.isCommand(8) && clickLock == 0) {
                        menuState = 1;
                        savedActionFlag = actionFlag;
                        actionFlag = 0;
                        gameState.screenState = 2;
                        proceed = open(gameMenu);
                    } else {
                        // flipStep grows by 3 per step up to maxFlipStep. Once it passes the halfway
                        // point, flipCard is refreshed from deck[currentSlot] when counter 14 is 0,
                        // 1 or 2.
                        flipStep = (int) (flipStep + 3.0);
                        if (flipStep > maxFlipStep / 2) {
                            if (gameState.loadedData.values[14] == 0) {
                                flipCard = deck[currentSlot];
                            }
                            if (gameState.loadedData.values[14] == 1 || gameState.loadedData.values[14] == 2) {
                                flipCard = deck[currentSlot];
                            }
                        }
                        if (flipStep > maxFlipStep) {
                            flipStep = maxFlipStep;
                            flipping = false;
                        }
                        update: {
                            // A waiting step does nothing else, but the flip above still advances.
                            if (waitFrames > 0) {
                                waitFrames--;
                                proceed = true;
                            } else if (mode == 1) {
                                // First step of a new game after the bet. It counts a game in
                                // settings[10], clears the record flag and the combo counter, sets
                                // up a fresh shuffled round, saves the deck order and zeroes the
                                // continue count.
                                if (frame == 0x00020001) {
                                    restoreSoftKeys();
                                    gameState.loadedData.values[12] = 0;
                                    gameState.loadedData.values[3] = 0;
                                    gameState.saveData.settings[10]++;
                                    if (gameState.saveData.settings[10] > 999999999) {
                                        gameState.saveData.settings[10] = 999999999;
                                    }
                                    gameState.loadedData.values[28] = 0;
                                    clickLock = 1;
                                    setupRound();
                                    drawBoard();
                                    drawItems();
                                    saveDeck();
                                    gameState.playerResources.multiplier = 0;
                                    frame = 0x00020002;
                                } else if (frame == 0x00030001) {
                                    gameState.loadedData.values[3] = 0;
                                    waitFrames = 0;
                                    loadDeck();
                                    shuffleDeck();
                                    resetCounters();
                                    firstPlay = 1;
                                    pokerHand = 0;
                                    clearCardCounts();
                                    actionId = 0;
                                    effectCountdown = 0;
                                    addStages(1);
                                    actionFlag = 0;
                                    for (int slot = 0; slot < 5; slot++) {
                                        handHints[slot] = -1;
                                    }
                                    drawBoard();
                                    saveDeck();
                                    waitFrames = 8;
                                    frame = 0x00020002;
                                } else if (frame == 0x00020002) {
                                    dealNext();
                                    waitFrames = 4;
                                    drawPiles();
                                    drawTableau();
                                    if ((slots[4] >> 16 & 0xf) != 5 && slots[4] != -1) {
                                        resetRound();
                                        actionFlag = 1;
                                        clickLock = 0;
                                        frame = 0x00040001;
                                        phase = 3;
                                        saveState(2);
                                    }
                                } else if (frame == 0x00040001) {
                                    // This works out which slots may be played onto the pile card
                                    // in pileCard. With no pile card (-1), all five slots are
                                    // flagged, empty ones included. Against a kind-4 or kind-5
                                    // pile card, every occupied slot is flagged. Otherwise a slot
                                    // qualifies if it has the same kind, the same rank, or is
                                    // itself kind 4. A hint already at 2 is not restarted.
                                    hasPlayable = false;
                                    for (int slot = 0; slot < 5; slot++) {
                                        handFlags[slot] = 0;
                                    }
                                    if (pileCard == -1) {
                                        hasPlayable = true;
                                        for (int slot = 0; slot < 5; slot++) {
                                            handFlags[slot] = 1;
                                            handHints[slot] = 0;
                                        }
                                    } else {
                                        int pileKind = highNibble(pileCard);
                                        int pileRank = pileCard & 0xf;
                                        if (pileKind != 4 && pileKind != 5) {
                                            for (int slot = 0; slot < 5; slot++) {
                                                int kind = highNibble(slots[slot]);
                                                int rank = lowNibble(slots[slot]);
                                                if (slots[slot] != -1 && (kind == pileKind || rank == pileRank || kind == 4)) {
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
                                    // An option flag of 1 leaves the matching allowed value as it
                                    // was. A is withdrawn once 51 cards have been played. B stays
                                    // open on the first play; after that it needs the deck index
                                    // below 52 and at least one unplayable slot. C needs the deck
                                    // index below 52.
                                    if (this.wildCardUsed != 1) {
                                        wildCardAllowed = 1;
                                        if (comboCount >= 51) {
                                            wildCardAllowed = 0;
                                        }
                                    }
                                    if (this.cardChangeUsed != 1) {
                                        cardChangeAllowed = 1;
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
                                                cardChangeAllowed = 0;
                                            }
                                        }
                                    }
                                    if (this.nextCardUsed != 1) {
                                        nextCardAllowed = 1;
                                        if (deckIndex >= 52) {
                                            nextCardAllowed = 0;
                                        }
                                    }
                                    // Evaluation copies the kind and rank of each slot, then rates
                                    // the hand 0 to 6.
                                    if (holdFlag == 0) {
                                        for (int rankIndex = 0; rankIndex < 13; rankIndex++) {
                                            this.rankCounts[rankIndex] = 0;
                                        }
                                        for (int slot = 0; slot < 5; slot++) {
                                            this.handKinds[slot] = highNibble(slots[slot]);
                                            this.handRanks[slot] = lowNibble(slots[slot]);
                                        }
                                        // Work out the rank of the hand held in the five slots
                                        int hasWild = 0;
                                        int slot = 0;
                                        int handRank;
                                        // An empty slot or a placeholder rates the hand 0 at once.
                                        // A kind-4 card sets hasWild.
                                        while (true) {
                                            if (slot >= 5) {
                                                int[] ranks = this.handRanks;
                                                // Bubble sort, ascending, in place.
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
                                                    this.rankCounts[this.handRanks[index]]++;
                                                }
                                                aceHigh = false;
                                                if (hasWild != 1) {
                                                    int[] sorted = this.handRanks;
                                                    int index = 1;
                                                    int straight;
                                                    while (true) {
                                                        if (index >= 5) {
                                                            straight = 1;
                                                            break;
                                                        }
                                                        // A straight needs each sorted rank to equal the
                                                        // first plus its position, as in 3, 4, 5, 6, 7.
                                                        if (sorted[0] != sorted[index] - index) {
                                                            straight = 0;
                                                            break;
                                                        }
                                                        index++;
                                                    }
                                                    if (straight == 0 && sorted[0] == 0 && sorted[1] == 9 && sorted[2] == 10
                                                            && sorted[3] == 11 && sorted[4] == 12) {
                                                        aceHigh = true;
                                                        straight = 1;
                                                    }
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
                                                    // 1 is a straight, 2 a flush and 3 both, which
                                                    // becomes 5, or 6 when ace-high. 0 falls through to
                                                    // the pair and triple checks.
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
                                                                // 5, 5, 5, 9, 9 has a triple and a pair and rates 3.
                                                                // A single pair or two pairs stay at 0.
                                                                handRank = triple == 1 && pair == 1 ? 3
                                                                        : hasFour(this.rankCounts) ? 4 : handRank;
                                                                break;
                                                            }
                                                    }
                                                    break;
                                                }
                                                // With a kind-4 card in hand, only four of a kind is
                                                // checked.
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
                                        // pokerHand holds the final rank, 0 to 6. It indexes handEffects
                                        // and handLabels, and counters 17 to 22 for ranks 1 to 6.
                                        pokerHand = handRank;
                                        setFrame(262146);
                                    } else {
                                        setFrame(393217);
                                    }
                                } else if (frame == 262146) {
                                    // Counter 16 + rank is increased and capped. The gain is
                                    // computeScore(1) times the bet, added to handWinnings under the
                                    // same 999999999 cap. Ranks 1 to 3 play sound 8, and ranks 4
                                    // to 6 play sound 9.
                                    if (pokerHand != 0) {
                                        int index = pokerHand - 1;
                                        gameState.loadedData.values[index + 17]++;
                                        if (gameState.loadedData.values[index + 17] > 999999999) {
                                            gameState.loadedData.values[index + 17] = 999999999;
                                        }
                                        // The payout is stageNumber × multipliers[pokerHand] ×
                                        // bet: stage 2, rank 2, bet 10 gives 40.
                                        int gain = computeScore(1) * betAmount;
                                        handWinnings += gain;
                                        if (handWinnings > 999999999) {
                                            handWinnings = 999999999;
                                        }
                                        if (pokerHand > 0 && pokerHand <= 3) {
                                            gameState.playSound(8);
                                        } else {
                                            gameState.playSound(9);
                                        }
                                        applyAction(CardBattleView.handEffects[pokerHand]);
                                        setFrame(655361);
                                        restoreSoftKeys();
                                        gameState.showMessage(formatArgs("\u9054\u6210:<0>!", handLabels[pokerHand]), formatIndexed("+<0>\u679a", gain));
                                        pokerHand = 0;
                                        // With no playable card the round ends after the effect,
                                        // so the save records phase 4 now.
                                        if (!hasPlayable) {
                                            setPhase(4);
                                            saveState(2);
                                        }
                                    } else if (hasPlayable) {
                                        setFrame(393217);
                                    } else {
                                        finishGame();
                                    }
                                } else if (frame == 393217) {
                                    // pressY takes the pointer y only on the step where fingerDown turns true.
                                    if (this.fingerDown && !prevHeld) {
                                        pressY = pointerY;
                                    }
                                    prevHeld = this.fingerDown;
                                    if (this.touching) {
                                        // The card is 42 by 60, so its centre is offset 21 and 30
                                        // from the top-left. The drop circles have radius 55 (3025
                                        // = 55 × 55) around (120, 130) and (120, 115).
                                        int centerX = offsetX + 21;
                                        int centerY = offsetY + 30;
                                        // The card counts as thrown once its centre is inside either drop circle
                                        inDropZone = (120.0F - centerX) * (120.0F - centerX) + (130.0F - centerY) * (130.0F - centerY) <= 3025.0F
                                                || (120.0F - centerX) * (120.0F - centerX) + (115.0F - centerY) * (115.0F - centerY)
                                                <= 3025.0F;
                                        touchFrames++;
                                        gameState.spriteSheet.anims[23].reset();
                                    }
                                    lastOffsetX = offsetX;
                                    lastOffsetY = offsetY;
                                    this.wasTouching = this.touching;
                                    // A held confirm key throws the selected playable card
                                    // straight from its slot toward the pile.
                                    if (uiManager.isHeld(1048576) && !finished && !throwing && !this.touching && !cardFlying && handFlags[currentSlot] == 1) {
                                        finished = false;
                                        this.grabX = currentSlot * 48 + 3;
                                        this.grabY = 172;
                                        dragOffsetX = this.grabX;
                                        dragOffsetY = this.grabY;
                                        this.flightX = dragOffsetX;
                                        this.flightY = dragOffsetY;
                                        throwDir.x = 99 - dragOffsetX;
                                        throwDir.y = 105 - dragOffsetY;
                                        if (throwDir.x != 0.0F || throwDir.y != 0.0F) {
                                            throwDir.normalize();
                                        }
                                        // Throw speed is 21 px per step from slot 2 and 36 from
                                        // the others. From slot 0 at (3, 172) the distance is 117,
                                        // so 117 / 36 gives a throwLength of 3 and the card lands
                                        // on the fourth step.
                                        int speed = (int) ((currentSlot == 2 ? 14 : 24) * 1.5);
                                        // The returned value is both the throw's total length
                                        // (throwLength) and its countdown (throwCountdown).
                                        throwLength = centerDistance(dragOffsetX, dragOffsetY, speed);
                                        throwCountdown = throwLength;
                                        cardFlying = true;
                                        throwing = true;
                                        hasHit = false;
                                    }
                                    // Releasing the card inside a drop circle throws it from where
                                    // it was let go.
                                    if (!cardFlying && inDropZone && !throwing && !this.touching) {
                                        dragOffsetX = pointerX - this.grabX;
                                        dragOffsetY = pointerY - this.grabY;
                                        this.flightX = offsetX;
                                        this.flightY = offsetY;
                                        throwDir.x = 99.0F - this.flightX;
                                        throwDir.y = 105.0F - this.flightY;
                                        if (throwDir.x != 0.0F || throwDir.y != 0.0F) {
                                            throwDir.normalize();
                                        }
                                        int speed = (int) ((currentSlot == 2 ? 14 : 24) * 1.5);
                                        throwLength = centerDistance((int) this.flightX, (int) this.flightY, speed);
                                        throwCountdown = throwLength;
                                        cardFlying = true;
                                        throwing = true;
                                    }
                                    if (cardFlying && !throwing) {
                                        dragSteps++;
                                        this.flightX += throwDir.x * 24.0F;
                                        this.flightY += throwDir.y * 24.0F;
                                    }
                                    if (cardFlying && !throwing && dragSteps >= 0) {
                                        throwing = true;
                                        dragOffsetX = pointerX - this.grabX;
                                        dragOffsetY = pointerY - this.grabY;
                                        throwDir.x = 99.0F - this.flightX;
                                        throwDir.y = 105.0F - this.flightY;
                                        if (throwDir.x != 0.0F || throwDir.y != 0.0F) {
                                            throwDir.normalize();
                                        }
                                        int speed = (int) ((currentSlot == 2 ? 14 : 24) * 1.5);
                                        throwLength = centerDistance((int) this.flightX, (int) this.flightY, speed);
                                        throwCountdown = throwLength;
                                    }
                                    int landed;
                                    // Each throwing step moves the card by the throw speed along
                                    // throwDir.
                                    if (throwing) {
                                        int speed = (int) ((currentSlot == 2 ? 14 : 24) * 1.5);
                                        this.flightX += throwDir.x * speed;
                                        this.flightY += throwDir.y * speed;
                                        // The cast applies to throwCountdown before the division, so
                                        // this is floating-point. The ratio runs from 1 down to 0,
                                        // and arcHeight rises from 1 to 2 at the midpoint and
                                        // falls back to 1. With throwLength 10 and throwCountdown 5 it is
                                        // sin(pi / 2) + 1 = 2.
                                        arcHeight = (float) Math.sin((double) throwCountdown / throwLength * Math.PI) + 1.0F;
                                        // The throw lands on the pass where the countdown reaches
                                        // 0. The movement flags are cleared then, and throwCountdown
                                        // ends at -1.
                                        if (throwCountdown == 0) {
                                            cardFlying = false;
                                            inDropZone = false;
                                            dragSteps = 0;
                                            throwing = false;
                                            this.touching = false;
                                            landed = 1;
                                        } else {
                                            landed = 0;
                                        }
                                        throwCountdown--;
                                    } else {
                                        landed = 0;
                                    }
                                    // The card grows to 1.2 scale on the step its centre leaves a
                                    // drop circle while fingerDown is true. wasInDropZone carries the
                                    // previous step's inDropZone.
                                    if (this.fingerDown && !inDropZone && wasInDropZone) {
                                        pulseScale = 1.2F;
                                    }
                                    wasInDropZone = inDropZone;
                                    lastPointX = pointerX;
                                    lastPointY = pointerY;
                                    if (!this.fingerDown && !throwing && !cardFlying && !this.touching) {
                                        pulseScale = 1.0F;
                                    }
                                    prevPosX = posX;
                                    prevPosY = posY;
                                    // The item form's choice is handled on the step after it
                                    // closes.
                                    if (choiceForm != null) {
                                        int choice = choiceForm.lastResult;
                                        choiceForm = null;
                                        handleAction(choice);
                                        hintTimer++;
                                    } else if (gameState.isCommand(12)) {
                                        int optionA = this.wildCardUsed;
                                        int optionB = this.cardChangeUsed;
                                        int optionC = this.nextCardUsed;
                                        autoRepeatTimer = 100;
                                        actionFlag = 0;
                                        // An option whose flag is 0 but whose allowed value is 0 is
                                        // passed to the form as 2. Other flag values pass through
                                        // unchanged.
                                        if (optionA == 0 && wildCardAllowed == 0) {
                                            optionA = 2;
                                        }
                                        if (optionB == 0 && cardChangeAllowed == 0) {
                                            optionB = 2;
                                        }
                                        if (optionC == 0 && nextCardAllowed == 0) {
                                            optionC = 2;
                                        }
                                        choiceForm = SubForm.createCardChoice(optionA, optionB, optionC);
                                        choiceForm.cursor = 0;
                                        open(choiceForm);
                                        hintTimer++;
                                    } else if (landed != 0) {
                                        if (handFlags[currentSlot] == 1) {
                                            GameMenuScreen.playSound(5);
                                            if (firstPlay == 1) {
                                                firstPlay = 0;
                                            }
                                            // A kind-4 card becomes the pile card without adding
                                            // to the combo.
                                            if (highNibble(slots[currentSlot]) == 4) {
                                                pileCard = slots[currentSlot];
                                            } else {
                                                pileCard = slots[currentSlot];
                                                comboCount++;
                                                if (comboCount > 52) {
                                                    comboCount = 52;
                                                }
                                                gameState.loadedData.values[3] = comboCount;
                                                int level = gameState.loadedData.values[2];
                                                int total = gameState.loadedData.values[3];
                                                int best = gameState.saveData.settings[8];
                                                // The total counts 52 for each finished stage, so
                                                // stage 2 with 40 cards gives 92, and settings[8]
                                                // keeps the best.
                                                if (level != 1) {
                                                    level--;
                                                    total += level * 52;
                                                }
                                                if (best < total) {
                                                    gameState.saveData.settings[8] = total;
                                                    // values[12] lets the record dialog open only once
                                                    // per game, and not in the first game.
                                                    if (gameState.loadedData.values[12] == 0) {
                                                        gameState.loadedData.values[12] = 1;
                                                        if (gameState.saveData.settings[10] > 1) {
                                                            open(SubForm.createDialog("\u304a\u3081\u3067\u3068\u3046\u3054\u3056\u3044\u307e\u3059!!<br>\u4eca\u307e\u3067\u3067\u6700\u9ad8\u306e\u7d99\u7d9a\u679a\u6570\u3092\u66f4\u65b0<br>\u3057\u307e\u3057\u305f\u3002"));
                                                        }
                                                    }
                                                }
                                                // chainWinnings only ever rises. The message is shown
                                                // only when the new value exceeds it, and the stored
                                                // value is capped at 999999999.
                                                long l = (long) computeScore(2) * betAmount;
                                                if (l > chainWinnings) {
                                                    if (l > 999999999L) {
                                                        chainWinnings = 999999999;
                                                    } else {
                                                        chainWinnings = (int) l;
                                                    }
                                                    drawStock();
                                                    gameState.showMessage(formatIndexed("\u9054\u6210:<0>\u679a\u9023\u7d9a\u3064\u306a\u304c\u308b!",
                                                            comboCount),
                                                            StringUtil.format(LocaleUtil.getString("+<0>\u679a"),
                                                            String.valueOf(l)));
                                                }
                                            }
                                            // The played slot is emptied and redrawn before the
                                            // next deal.
                                            slots[currentSlot] = -1;
                                            handFlags[currentSlot] = 0;
                                            handHints[currentSlot] = -1;
                                            clearSlot(currentSlot);
                                            drawHud();
                                            setFrame(393218);
                                            // A card played after a continue brings the normal
                                            // card back again.
                                            gameState.loadedData.values[32] = 0;
                                        } else {
                                            hintTimer++;
                                        }
                                    } else {
                                        // Left and right skip slots that cannot be played. The
                                        // do-while needs at least one slot with handFlags 1 to
                                        // stop.
                                        if (!this.touching && uiManager.isRepeat(65536)) {
                                            autoRepeatTimer = 100;
                                            do {
                                                currentSlot--;
                                                if (currentSlot < 0) {
                                                    currentSlot = 4;
                                                }
                                            } while (handFlags[currentSlot] != 1);
                                        } else if (!this.touching && uiManager.isRepeat(262144)) {
                                            autoRepeatTimer = 100;
                                            do {
                                                currentSlot++;
                                                if (currentSlot > 4) {
                                                    currentSlot = 0;
                                                }
                                            } while (handFlags[currentSlot] != 1);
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
                                    // All 52 cards have been played: any preview card is dropped and
                                    // the round moves to its closing animation at 0x000A0008.
                                    if (comboCount == 52) {
                                        if (previewCard != -1) {
                                            previewCard = -1;
                                            previewSteps = -1;
                                        }
                                        dealNext();
                                        drawTableau();
                                        applyAction(655361);
                                        setFrame(655368);
                                        restoreSoftKeys();
                                    } else {
                                        // wildPending is set when state 0x000A0002 sees effectCountdown equal
                                        // to 30. In that case no card is dealt. Instead 0x40000,
                                        // which has 4 in the bits read by >> 16 & 0xf, goes into
                                        // the first empty slot whose badge is 0. If no such slot
                                        // exists, nothing is added.
                                        if (wildPending == 1) {
                                            wildPending = 0;
                                            for (int slot = 0; slot < 5; slot++) {
                                                if (slots[slot] == -1 && badges[slot] == 0) {
                                                    slots[slot] = 262144;
                                                    break;
                                                }
                                            }
                                        } else {
                                            dealNext();
                                            if (previewCard != -1) {
                                                // Each deal while a preview card is active uses up one
                                                // unit of the streak. When the streak runs out, the
                                                // preview card and its movement stop and the streak is
                                                // held at 0.
                                                gameState.playerResources.streak--;
                                                if (gameState.playerResources.streak > 0) {
                                                    previewCard = deck[deckIndex];
                                                } else {
                                                    previewCard = -1;
                                                    previewSteps = -1;
                                                    gameState.playerResources.streak = 0;
                                                }
                                            }
                                        }
                                        setPhase(3);
                                        saveState(2);
                                        setFrame(262145);
                                    }
                                } else if (frame == 655361) {
                                    // This and the other animation states wait for advance() to
                                    // report effectDone with effectCountdown at or below 0 before moving on.
                                    this.touching = false;
                                    advance();
                                    if (effectDone && effectCountdown <= 0) {
                                        actionId = 0;
                                        effectCountdown = 0;
                                        if (hasPlayable) {
                                            waitFrames = 4;
                                            setFrame(393217);
                                            resetRound();
                                        } else {
                                            finishGame();
                                        }
                                    }
                                } else if (frame == 655362) {
                                    if (effectCountdown == 30) {
                                        wildPending = 1;
                                    }
                                    advance();
                                    if (effectDone && effectCountdown <= 0) {
                                        effectCountdown = 0;
                                        actionId = 0;
                                        effectCountdown = 0;
                                        setFrame(393217);
                                        resetRound();
                                    }
                                } else if (frame == 655363) {
                                    advance();
                                    if (effectDone && effectCountdown <= 0) {
                                        effectCountdown = 0;
                                        actionId = 0;
                                        effectCountdown = 0;
                                        waitFrames = 8;
                                        hintTimer = 0;
                                        setFrame(655364);
                                    }
                                } else if (frame == 655364) {
                                    // This replaces the first kind-5 slot card with deck[deckIndex
                                    // - faceUpCount], one card per pass with 4 steps between
                                    // passes, until faceUpCount reaches 0. With deckIndex 20 and
                                    // faceUpCount 3 the slots receive deck[17], deck[18] and
                                    // deck[19], so deckIndex must be at least faceUpCount. A pass
                                    // with no kind-5 slot still counts down.
                                    playDealSound();
                                    for (int slot = 0; slot < 5; slot++) {
                                        if (highNibble(slots[slot]) == 5) {
                                            slots[slot] = deck[deckIndex - faceUpCount];
                                            break;
                                        }
                                    }
                                    faceUpCount--;
                                    int done = faceUpCount > 0 ? 0 : 1;
                                    waitFrames = 4;
                                    drawPiles();
                                    drawTableau();
                                    if (done == 1) {
                                        setFrame(262145);
                                        resetRound();
                                    }
                                } else if (frame == 655365) {
                                    advance();
                                    if (effectDone && effectCountdown <= 0) {
                                        effectCountdown = 0;
                                        actionId = 0;
                                        effectCountdown = 0;
                                        setFrame(393217);
                                        resetRound();
                                    }
                                } else if (frame == 655368) {
                                    advance();
                                    if (effectCountdown <= 0) {
                                        effectCountdown = 0;
                                        actionId = 0;
                                        effectCountdown = 0;
                                        if (stageNumber < 999) {
                                            setFrame(655369);
                                        } else {
                                            finalizeScore();
                                            restoreSoftKeys();
                                            setPhase(4);
                                            saveState(2);
                                            gameState.save();
                                            clearForDoubleUp();
                                            setNextMode(2);
                                            startMatch(131073);
                                        }
                                    }
                                } else if (frame == 655369) {
                                    setFrame(131075);
                                } else if (frame == 131075) {
                                    setFrame(0x00030001);
                                } else if (frame == 655370) {
                                    if (activeDialog != null) {
                                        actionId = 0;
                                        effectCountdown = 0;
                                        if (!activeDialog.isShowing() && activeDialog.selectedIndex == 0) {
                                            activeDialog = null;
                                            resumeGame();
                                            proceed = false;
                                            break update;
                                        }
                                        gameState.playerResources.multiplier = 0;
                                        clearForDoubleUp();
                                        setNextMode(2);
                                        startMatch(131073);
                                        activeDialog = null;
                                        proceed = false;
                                        break update;
                                    }
                                    advance();
                                    if (effectCountdown <= 0) {
                                        effectCountdown = 0;
                                        activeDialog = SubForm.createTopicPage("\u518d\u958b\u3059\u308b\t\uff80\uff9e\uff8c\uff9e\uff99\uff71\uff6f\uff8c\uff9f\u3078");
                                        open(activeDialog);
                                    }
                                } else if (frame == 655371) {
                                    if (activeDialog != null) {
                                        if (actionId != 589826) {
                                            gameState.playMusic(14);
                                        } else {
                                            gameState.playMusic(13);
                                        }
                                        actionId = 0;
                                        effectCountdown = 0;
                                        // While hasWinnings() is true the reset path is never taken.
                                        // Track 13 plays only when actionId is 589826.
                                        if (!hasWinnings() && !activeDialog.isShowing() && activeDialog.selectedIndex == 0) {
                                            activeDialog = null;
                                            resumeGame();
                                            proceed = false;
                                            break update;
                                        }
                                        gameState.playerResources.multiplier = 0;
                                        setNextMode(3);
                                        setBetMenuState(131073);
                                        activeDialog = null;
                                        proceed = false;
                                        break update;
                                    }
                                    advance();
                                    if (effectCountdown <= 0) {
                                        effectCountdown = 0;
                                        activeDialog = SubForm.createTopicPage(hasWinnings()
                                                ? "\u518d\u958b\u3059\u308b\t\uff80\uff9e\uff8c\uff9e\uff99\uff71\uff6f\uff8c\uff9f\u3078"
                                                : "\u518d\u958b\u3059\u308b\t\u6b21\u306e\uff79\uff9e\uff70\uff91\u3078");
                                        open(activeDialog);
                                    }
                                } else if (frame == 655372) {
                                    if (activeDialog != null) {
                                        actionId = 0;
                                        effectCountdown = 0;
                                        if (!activeDialog.isShowing() && activeDialog.selectedIndex == 0) {
                                            activeDialog = null;
                                            resumeGame();
                                            proceed = false;
                                            break update;
                                        }
                                        gameState.playerResources.multiplier = 0;
                                        gameState.playSound(15);
                                        applyAction(720897);
                                        setNextMode(4);
                                        gameState.clearSuspended();
                                        activeDialog = null;
                                        proceed = false;
                                        break update;
                                    }
                                    advance();
                                    if (effectCountdown <= 0) {
                                        effectCountdown = 0;
                                        activeDialog = SubForm.createTopicPage("\u518d\u958b\u3059\u308b\t\u6b21\u306e\uff79\uff9e\uff70\uff91\u3078");
                                        open(activeDialog);
                                    }
                                }
                                proceed = true;
                            } else if (mode == 3) {
                                // This is the first visit to the bet menu. The bit with value 4 in
                                // counter 27 makes the intro screen appear only once; once the bit
                                // is set, the next pass opens the bet screen instead. Counter 1 is
                                // clamped to coins() before being passed to setBet.
                                if (betMenuState == 131073) {
                                    actionFlag = 0;
                                    if ((gameState.loadedData.values[27] & 4) == 0) {
                                        gameState.loadedData.values[27] |= 4;
                                        proceed = open(SubForm.createDialog("\u306f\u3058\u3081\u307e\u3057\u3066!!<br>\u3053\u306e\u30b2\u30fc\u30e0\u306f\u540c\u3058\u30de\u30fc\u30af\u304b\u6570\u5b57\u306e\u30ab\u30fc\u30c9\u3092\u51fa\u3057\u3066\u3044\u304f\u30c8\u30e9\u30f3\u30d7\u30b2\u30fc\u30e0\u3067\u3059\u3002\n\t\u5168\u3066\u306e\u30ab\u30fc\u30c9\u3092\u51fa\u3059\u306b\u306f\u904b\u3068\u5171\u306b\u3001\u3061\u5bc6\u306a\u6226\u7565\u3082\u5fc5\u8981\u306b\u306a\u3063\u3066\u304d\u307e\u3059\u3002\u9811\u5f35\u3063\u3066\u4e0b\u3055\u3044\u306d!!"));
                                    } else {
                                        setBetMenuState(131074);
                                        long limit = coins();
                                        if (gameState.loadedData.values[1] > limit) {
                                            gameState.loadedData.values[1] = (int) limit;
                                        }
                                        setBet(gameState.loadedData.values[1]);
                                        betScreen = SubForm.createBetScreen();
                                        open(betScreen);
                                        proceed = true;
                                    }
                                } else {
                                    // The bet is read from the bet screen's lastResult and
                                    // deducted from longValues[0], which is then clamped to 0 to
                                    // 999999999. A balance of 500 with a bet of 30 leaves 470, and
                                    // a bet above the balance leaves 0. displayedCoins keeps the
                                    // balance after the bet.
                                    if (betMenuState == 131074 && betScreen != null) {
                                        betAmount = betScreen.lastResult;
                                        betScreen = null;
                                        long cost = -betAmount;
                                        long[] totals = gameState.loadedData.longValues;
                                        totals[0] = cost + totals[0];
                                        if (gameState.loadedData.longValues[0] < 0L) {
                                            gameState.loadedData.longValues[0] = 0L;
                                        }
                                        if (gameState.loadedData.longValues[0] > 999999999L) {
                                            gameState.loadedData.longValues[0] = 999999999L;
                                        }
                                        displayedCoins = gameState.loadedData.longValues[0];
                                        chainWinnings = 0;
                                        handWinnings = 0;
                                        switchMode(1);
                                        setFrame(131073);
                                        restoreSoftKeys();
                                        gameState.save();
                                    }
                                    proceed = true;
                                }
                            } else if (mode == 2) {
                                // Mode 2 waits on updateRound(); a false result stops the
                                // remaining steps of this frame.
                                proceed = updateRound();
                            } else if (mode == 4) {
                                advance();
                                if (effectCountdown <= 0) {
                                    effectCountdown = 0;
                                    if (uiManager.isHeld(1048576)) {
                                        gameState.playMusic(15);
                                        gameState.playMusic(gameState.musicId);
                                    }
                                }
                                proceed = true;
                            } else {
                                proceed = true;
                            }
                        }
                        // endFrame runs after each logic step, including waiting steps.
                        gameState.endFrame();
                        holdFlag = 0;
                    }
                    // A step that opened a form or changed screens stops the rest of this frame's
                    // steps.
                    if (!proceed) {
                        return result;
                    }
                }
                return result;
            }
            gameState.playerResources.setStaminaTimestamp(PlayerResources.now());
            result = open(new SubForm(27));
        }
        return result;
    }

    /**
     * Returns -1 in mode 2, -2 in mode 1 at frames 262145, 262146, 524289 and 393218, and 1
     * otherwise.
     */
    public final int computeResult() {
        int result = -2;
        if (mode == 2) {
            result = -1;
        } else if (mode != 1 || frame != 262145 && frame != 262146 && frame != 524289 && frame != 393218) {
            result = 1;
        }
        return result;
    }

    /**
     * Playable means flagged in frame 262145, and slot must be 0 to 4.
     */
    protected final boolean isPlayable(int index) {
        boolean result = true;
        if (index > 4 || index < 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return handFlags[index] != 1 ? false : result;
    }

    protected final void setGuess(int guess) {
        if (guess < 0 || guess > 1) {
            throw new IllegalArgumentException();
        }
        this.guess = guess;
    }

    @Override
    public final boolean isReady() {
        return super.isReady();
    }

    /**
     * Adds to the stage within 1 to 999 and, in mode 1, redraws the board so the stage label
     * follows.
     */
    public final void changeStage(int input) {
        addStages(input);
        if (mode == 1) {
            drawBoard();
        }
    }

    @Override
    public final boolean onExit() {
        return true;
    }

    /**
     * Wraps over the six preset hands: 5 + 1 gives 0 and 0 - 1 gives 5. Any overshoot wraps to the
     * nearest end, so 4 + 3 gives 0.
     */
    public final void changePokerHand(int delta) {
        cycleIndex += delta;
        if (cycleIndex > patternTable.length - 1) {
            cycleIndex = 0;
        } else if (cycleIndex < 0) {
            cycleIndex = patternTable.length - 1;
        }
    }

    /**
     * Uses an item for action 0 to 2, marks values[28] so this game cannot set the best total, and
     * starts the item's effect with its frame state.
     */
    protected final void handleAction(int action) {
        // Acts only when the item count is above zero and isItemUsable allows the action.
        if (action != -1 && gameState.playerResources.getSlot(action) > 0 && isItemUsable(action)) {
            actionFlag = 1;
            if (action == 0) {
                GameMenuScreen.playSound(7);
                gameState.loadedData.values[28] = 1;
                wildCardUsed = 1;
                applyAction(786433);
                frame = 655362;
                clearSoftKeys();
                drawItems();
            } else if (action == 1) {
                // With firstPlay on, every hold is cleared first, so all five slots are replaced.
                if (firstPlay == 1) {
                    for (int j = 0; j < 5; j++) {
                        handFlags[j] = 0;
                    }
                }
                GameMenuScreen.playSound(7);
                gameState.loadedData.values[28] = 1;
                cardChangeUsed = 1;
                int free = 4;
                faceUpCount = 0;
                int up = 0;
                // Item 1 finds each slot card among the dealt cards and moves it to the end of
                // that range: kept cards fill from deckIndex - 5 upward and replaced cards from
                // deckIndex - 1 downward. With deckIndex 20, two replaced cards land at 19 and 18,
                // and three kept ones at 15 to 17.
                for (int slot = 0; slot < 5; slot++) {
                    int idx = 0;
                    while (idx < deckIndex) {
                        if (slots[slot] != deck[idx]) {
                            idx++;
                            continue;
                        }
                        int target;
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
                // The replaced cards, at base to deckIndex - 1, are then swapped with random
                // positions from base to 51, mixing them into the undealt deck. deckIndex does not
                // change, so frame 655364 takes the new cards from deck[base] upward.
                int pool = 52 - deckIndex + faceUpCount;
                int base = deckIndex - faceUpCount;
                for (int swap = 0; swap < faceUpCount; swap++) {
                    int offset = Math.abs(random.nextInt()) % pool;
                    if (swap == offset) {
                        offset += 6;
                        offset = (offset + (pool >> 1)) % pool;
                    }
                    int tmp = deck[base + swap];
                    deck[base + swap] = deck[base + offset];
                    deck[offset + base] = tmp;
                }
                saveDeck();
                drawBoard();
                // A previewCard of -1 skips setting up the next-card animation.
                if (previewCard != -1) {
                    previewCard = deck[deckIndex];
                    previewPos[0] = 3840;
                    previewPos[1] = 1760;
                    previewSteps = 20;
                    computeStep(previewStep, 240, 110, 214, 110, 20);
                }
                applyAction(786434);
                frame = 655363;
                clearSoftKeys();
                drawItems();
            } else if (action == 2) {
                GameMenuScreen.playSound(7);
                gameState.loadedData.values[28] = 1;
                nextCardUsed = 1;
                // Item 2 shows the next card for the following 5 deals.
                gameState.playerResources.streak = 5;
                previewCard = deck[deckIndex];
                applyAction(786435);
                previewPos[0] = 3840;
                previewPos[1] = 1760;
                previewSteps = 20;
                computeStep(previewStep, 240, 110, 214, 110, 20);
                frame = 655365;
                clearSoftKeys();
                drawItems();
            }
            // The item count is lowered only after the item has taken effect.
            gameState.playerResources.useSlot(action);
        }
    }

    /**
     * Saves the current phase. In phase 4 the banked double-up amount values[16] is added to the
     * saved stake values[7] and cleared, so a resumed game sees one combined amount.
     */
    public final void updateTimer() {
        saveState(phase);
        if (phase == 4) {
            gameState.loadedData.values[7] += gameState.loadedData.values[16];
            if (gameState.loadedData.values[7] > 999999999) {
                gameState.loadedData.values[7] = 999999999;
            }
            gameState.loadedData.values[16] = 0;
        }
    }

    public final int getCardTotal() {
        return deckIndex;
    }

    protected final int getCurrentSlot() {
        return currentSlot;
    }

    public final String pokerHandName() {
        // Label of the preset hand that cycleIndex selects.
        return tagNames[cycleIndex];
    }

    public final void updateDrag() {
        // Turns a short touch into a throw. A touch that has moved less than 10 px from its press
        // point (squared distance under 100) within 20 steps is thrown at the pile from where the
        // card is.
        if (pokerHand == 0 && !throwing && !cardFlying && touchFrames < 20) {
            int dx = touchAreaX - posX;
            int dy = touchAreaY - posY;
            if (dx * dx + dy * dy < 100) {
                dragOffsetX = pointerX - grabX;
                dragOffsetY = pointerY - grabY;
                flightX = offsetX;
                flightY = offsetY;
                throwDir.x = 99.0F - flightX;
                throwDir.y = 105.0F - flightY;
                if (throwDir.x != 0.0F || throwDir.y != 0.0F) {
                    throwDir.normalize();
                }
                int radius = (int) ((currentSlot == 2 ? 14 : 24) * 1.5);
                throwLength = centerDistance((int) flightX, (int) flightY, radius);
                throwCountdown = throwLength;
                cardFlying = true;
                throwing = true;
            } else if (touchFrames < 10 && dx * dx + dy * dy > 25) {
                cardFlying = true;
                dragOffsetX = pointerX - grabX;
                dragOffsetY = pointerY - grabY;
                flightX = offsetX;
                flightY = offsetY;
                throwDir.x = posX - prevPosX;
                throwDir.y = posY - prevPosY;
                if (throwDir.x != 0.0F || throwDir.y != 0.0F) {
                    throwDir.normalize();
                }
                throwDir.x = 0.0F;
                throwDir.y = 0.0F;
            }
        }
        // Checks for a press on the first idle tick without testing pokerHand.
        if (!cardFlying && !throwing && touchFrames == 1) {
            int dx = touchAreaX - posX;
            int dy = touchAreaY - posY;
            if (dx * dx + dy * dy < 100) {
                dragOffsetX = pointerX - grabX;
                dragOffsetY = pointerY - grabY;
                flightX = offsetX;
                flightY = offsetY;
                throwDir.x = 99.0F - flightX;
                throwDir.y = 105.0F - flightY;
                if (throwDir.x != 0.0F || throwDir.y != 0.0F) {
                    throwDir.normalize();
                }
                int radius = (int) ((currentSlot == 2 ? 14 : 24) * 1.5);
                throwLength = centerDistance((int) flightX, (int) flightY, radius);
                throwCountdown = throwLength;
                cardFlying = true;
                throwing = true;
            }
        }
    }

    public final void playJingle() {
        playCoinSound();
    }

    public final boolean isFinished() {
        return touching;
    }

    public final void resetFrameRate() {
        // Clears the frame-rate samples so the next update takes a new sample at once. stepPattern
        // stays as it is until then.
        nextSampleTime = 0L;
        framesThisSecond = 0;
        lastSecondFrames = 0;
        sampleIndex = 0;
        frameSamples = new int[5];
        lowFrameRate = false;
        averageFps = 0;
        frameTimer = 0;
    }

    @Override
    public String toString() {
        String text;
        switch (mode) {
            case 1:
                text = "GameForm:" + mode + ":" + frame;
                break;
            case 2:
                text = "GameForm:" + mode + ":" + doubleUpState;
                break;
            case 3:
                text = "GameForm:" + mode + ":" + betMenuState;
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

    public final int getStage() {
        return stageNumber;
    }

    // The touch point, in the screen's units, of the last touch handed to this screen.
    private int pointerX;
    private int pointerY;

    /**
     * Clears the touch, drag and throw state between the steps of a round. Unlike clearForDoubleUp,
     * the dealt hand, the pile and the deck stay as they are.
     */
    private void resetRound() {
        touching = false;
        fingerDown = false;
        cardFlying = false;
        throwing = false;
        inDropZone = false;
        touchFrames = 0;
    }

    /**
     * A press on a playable hand card in the player's turn picks the card up, a move drags it, and
     * the release lets update() throw it when its centre is inside the drop circle.
     */
    @Override
    public boolean handleInput(InputEvent event) {
        pointerX = (int) event.x;
        pointerY = (int) event.y;
        if (mode == 1 && frame == 393217 && !cardFlying && !throwing) {
            // The touched sprite's tag names the slot. Action 0 is a press, 8 a move and 1 a
            // release.
            int slot = event.sprite != null ? event.sprite.tag : -1;
            if (event.action == 0 && slot >= 0 && slot < 5) {
                if (isPlayable(slot)) {
                    currentSlot = slot;
                    // The grab offset keeps the card under the finger: a press at (60, 190) on
                    // slot 1 gives (9, 18).
                    grabX = pointerX - slot * 48 - 3;
                    grabY = pointerY - 172;
                    touchAreaX = pointerX;
                    touchAreaY = pointerY;
                    touchFrames = 0;
                    touching = true;
                    fingerDown = true;
                }
            } else if (event.action == 8 && touching) {
                // Each move updates the card's top-left, which update tests against the drop
                // circles.
                offsetX = pointerX - grabX;
                offsetY = pointerY - grabY;
                posX = offsetX;
                posY = offsetY;
            } else if (event.action == 1 && touching) {
                touching = false;
                fingerDown = false;
            }
        }
        // An item box (1000 + item) uses its item at once, with no SELECT after the tap.
        if (event.sprite != null && event.sprite.kind == 10 && event.sprite.tag >= 1000 && event.sprite.tag < 1003) {
            // Action 5 on an item box uses the item only while waiting for a play and with no card
            // in hand.
            if (event.action == 5 && mode == 1 && frame == 393217 && !touching && !cardFlying && !throwing) {
                handleAction(event.sprite.tag - 1000);
            }
            return false;
        }
        return super.handleInput(event);
    }

    /**
     * Taps on the areas registered in render(), which the tap then chooses with SELECT: the hand
     * cards in mode 1 and the standard double-up slots (choices, 0x20000 | slot), the high and low
     * choice (0xF0000 | choice) and the retry button (0).
     */
    @Override
    public void setOption(int type, int param) {
        if ((mode == 1 || mode == 2) && (type & ~0xffff) == 0x20000) {
            setCurrentSlot(param);
        } else if (mode == 2 && (type & ~0xffff) == 0xF0000) {
            setGuess(param);
        } else {
            super.setOption(type, param);
        }
    }

    /**
     * Dropping backBuffer makes the next render rebuild both display-size buffers.
     */
    public final void refreshLayout() {
        backBuffer = null;
        boardBuffer = null;
        if (mode == 1) {
            drawBoard();
        }
    }

    /**
     * Goes to double-up from the current round, keeping the deck order.
     */
    public final void startDoubleUp() {
        clearForDoubleUp();
        setNextMode(2);
        startMatch(131073);
    }

    public final void restart() {
        // As the round's own way to the bet screen: the bet screen's first step.
        setNextMode(3);
        setBetMenuState(131073);
    }

    /**
     * Shows the next card of the deck, or hides it if it is already shown.
     */
    public final void toggleDeckCards() {
        previewCard = previewCard == -1 ? deck[deckIndex] : -1;
    }

    /**
     * Flags all five slots as playable, empty ones included.
     */
    public final void openHand() {
        for (int i = 0; i < 5; i++) {
            handFlags[i] = 1;
        }
        drawItems();
    }

    /**
     * Starts the end-screen effect and switches to mode 4.
     */
    public final void gameOver() {
        applyAction(720897);
        setNextMode(4);
        gameState.clearSuspended();
    }

    /**
     * Loads the preset hand of cycleIndex into the slots.
     */
    public final void triggerPokerHand() {
        for (int i = 0; i < 5; i++) {
            slots[i] = patternTable[cycleIndex][i];
        }
        drawBoard();
        // The new hand is checked (and scored) as after a deal.
        setFrame(262145);
    }

    /**
     * Starts the stage-clear effect and its wait state.
     */
    public final void stageClear() {
        applyAction(655361);
        setFrame(655368);
    }
}
