package app.game;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import java.util.Random;

import ralrarex.android.dialog.GameDialog;
import ralrarex.android.graphics.geom.Vec2;
import ralrarex.android.ui.Bitmap2;
import ralrarex.android.ui.Canvas2;

// Poker-style card game screen: the static hand and layout tables, the instance state,
// and the routines that set up and reset a round.
public class CardBattleView extends BaseScreen {
	public static int baseScore;
	public static boolean hasHit;

	public static final int[][] offsets = new int[][]{
			{0, 0},
			{12, 8},
			{0, 8},
			{0, 0},
			{0, 0}
	};
	public static int screenWidth;
	public static int screenHeight;
	public static final int[] hintLevels;
	public static final int[] cardMode;
	public static final int[] moveCodes;
	public static final String[] handLabels;
	public static final int[][] rankTable;
	public static final int[] creditSteps;
	public static final int[] multipliers;

	private static Random random;
	private static final int[] anchorPos;
	public static final int[][] layouts;
	public static final int[] cardPositions;
	public static final int[] fillOrder;
	public static final int[] cardSizes;
	public static final int[] layoutD;
	public static final int[] buttonLayout;
	public static final int[] pathLayout;
	public static final int defaultCount;
	public static final int[] cardOffsets;
	public static final int[][] buttonLayouts;
	private static final int[][] patternTable;
	private static final String[] tagNames;
	public static boolean hintShown = false;

	static {
		CardBattleView.screenWidth = 240;
		CardBattleView.screenHeight = 216;
		hintLevels = new int[]{2, 1, 3, 2, 1};
		cardMode = new int[]{0, 0, 0, 2, 1};
		moveCodes = new int[]{-1, 1, 2, 65537, 131073, 196609, 262145};
		handLabels = new String[]{"", "\u30b9\u30c8\u30ec\u30fc\u30c8", "\u30d5\u30e9\u30c3\u30b7\u30e5", "\u30d5\u30eb\u30cf\u30a6\u30b9", "\u30d5\u30a9\u30fc\u30ab\u30fc\u30c9", "\u30b9\u30c8\u30ec\u30fc\u30c8\u30d5\u30e9\u30c3\u30b7\u30e5", "\u30ed\u30a4\u30e4\u30eb\u30d5\u30e9\u30c3\u30b7\u30e5"};
		// Each row holds three ints. The first column runs from 1 to 52. Rows up to 46 cover
		// contiguous bands ending at the second column. Rows from 47 on each cover one value and
		// hold 0 in the second column. The third column never falls, and the last row is -1
		// throughout.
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
		// There are 53 entries, so indices 0 to 52 are valid, the same top value as rankTable's
		// first column. Steps are 10 up to 400 at index 30, 20 up to 600 at index 40, 50 up to
		// 1000 at index 48, and 200 up to 1600 at index 51, then 2000.
		creditSteps = new int[]{0, 110, 120, 130, 140, 150, 160, 170, 180, 190, 200, 210, 220, 230, 240, 250, 260, 270, 280, 290, 300, 310, 320, 330, 340, 350, 360, 370, 380, 390, 400, 420, 440, 460, 480, 500, 520, 540, 560, 580, 600, 650, 700, 750, 800, 850, 900, 950, 1000, 1200, 1400, 1600, 2000};
		// There are seven entries, as in handLabels and moveCodes, and index 0 holds 0.
		multipliers = new int[]{0, 2, 2, 3, 4, 8, 30};
		// One unseeded Random is shared by every instance, so its draws differ from run to run.
		CardBattleView.random = new Random();
		anchorPos = new int[]{179, 155};
		// In layouts, cardPositions, cardSizes, buttonLayout, pathLayout and buttonLayouts, the
		// fourth entry of each nine-int row is a number from 0 to 8, with no repeats across all
		// these tables.
		layouts = new int[][]{{800, 160, 656, 0, 0, 0, 1, 9, 10}, {832, 160, 1088, 1, 0, 0, 1, 6, 7}};
		cardPositions = new int[]{0, 0, 416, 2, 0, 0, 5, 15, 16};
		// fillOrder and layoutD each hold 1 to 5 exactly once, so each has one entry per card of
		// the five-card hand.
		fillOrder = new int[]{3, 4, 1, 2, 5};
		cardSizes = new int[]{0, 0, 48, 3, 0, 0, 5, 17, 18};
		layoutD = new int[]{1, 3, 4, 5, 2};
		buttonLayout = new int[]{192, 0, 48, 4, 0, 0, 2, 3, 4};
		pathLayout = new int[]{416, -240, 192, 5, 0, 0, 1, 12, 13};
		// Copies baseScore during class initialization, before anything can have written it, so
		// this is 0. Later writes to baseScore never reach it.
		defaultCount = CardBattleView.baseScore;
		cardOffsets = new int[]{48, 1168, 1904, 416, 1728};
		buttonLayouts = new int[][]{{832, 160, 576, 6, 0, 1, 11, -1, 10}, {960, 160, 240, 7, 0, 1, 13, -1, 12}, {1184, 160, 560, 8, 0, 1, 11, -1, 10}};
		patternTable = new int[][]{{65536, 1, 2, 3, 4}, {0, 1, 3, 4, 5}, {0, 65536, 131072, 65537, 131073}, {0, 65536, 131072, 196608, 5}, {8, 9, 10, 11, 12}, {9, 10, 11, 12, 0}};
		tagNames = new String[]{"\uff7d\uff84\uff9a\uff70\uff84", "\uff8c\uff97\uff6f\uff7c\uff6d", "\uff8c\uff99\uff8a\uff73\uff7d", "\uff8c\uff6b\uff70\uff76\uff70\uff84\uff9e", "\uff7d\uff84\uff9a\uff70\uff84\uff8c\uff97\uff6f\uff7c\uff6d", "\uff9b\uff72\uff94\uff99\uff8c\uff97\uff6f\uff7c\uff6d"};
	}

	public CardBattleView() {
		super(2);
		this.grid = new int[2][3];
		this.counts = new int[2];
		this.bufferA = new int[2];
		this.bufferB = new int[2];
		this.badges = new int[5];
		this.doubleCounts = new int[2];
		// This eight-point outline is 240 wide, like screenWidth. Its sides go straight down to y
		// 150, and its bottom edge dips to y 180 in the middle.
		this.vertices = new Vec2[]{new Vec2(0f, 0f), new Vec2(240f, 0f), new Vec2(240f, 150f), new Vec2(195f, 175f), new Vec2(144f, 180f), new Vec2(100f, 180f), new Vec2(50f, 175f), new Vec2(0f, 150f)};
		this.anchor = new Vec2();
		this.bandLeft = 120.0F;
		this.bandRight = 130.0F;
		this.bandTop = 55.0F;
		this.inPulse = false;
		this.stopping = false;
		this.lastPointX = 0;
		this.lastPointY = 0;
		this.cursorPhase = 0;
		this.missCount = 0;
		// nanoTime is only meaningful as the difference between two readings, so lastTick is a
		// reference point, not a clock time.
		this.lastTick = System.nanoTime();
		this.elapsed = 0L;
		this.flipFlags = new int[5];
		this.reelSpeeds = new int[5];
		this.handKinds = new int[5];
		this.rankCounts = new int[13];
		this.digits = new int[3];
		this.dropY = new int[5];
		this.matrix = new Matrix();
		// canvasBuffer is taken from this 42x60 bitmap on the next line, so the bitmap must be
		// created first.
		this.bitmapSource = Bitmap2.create(42, 60, false, Bitmap.Config.ARGB_8888);
		this.canvasBuffer = this.bitmapSource.getCanvas();
		this.cardPos = new int[13][4];
		this.sprites = new int[6][4];
		this.columnHeights = new int[12];
		// There are twelve limits, one for each columnHeights entry.
		this.columnLimits = new int[]{288, 352, 336, 336, 288, 288, 288, 336, 304, 304, 144, 144};
		this.cycleIndex = 0;
		this.elapsedTime = 0L;
		this.hintCount = 0;
		this.comboCount2 = 0;
		this.flashCount = 0;
		this.combo = new int[5];
		this.gameOver = false;
		this.averageLoad = 0;
		this.frameTimer = 0;
		this.bonusFrames = 0;
		this.levelPattern = new int[]{1};
	}

	private final long firstDataValue() {
		// This throws if values is empty.
		return host.record.values[0];
	}

	private void setupRound() {
		this.phase = 0;
		// shuffleDeck runs after loadDeck, so it is the freshly loaded deck that gets mixed.
		this.loadDeck();
		this.shuffleDeck();
		this.resetCounters();
		this.resetStats();
		this.canUseA = 1;
		this.canUseB = 1;
		this.hintStyleC = 1;
		this.busy = 0;
		this.clearCardCounts();
		this.actionId = 0;
		this.betIndex = 0;
		this.resetStage();
		this.actionFlag = 0;
		// The bound 5 matches the length of handHints, and every slot starts at -1.
		for (int i = 0; i < 5; ++i) {
			this.handHints[i] = -1;
		}
		this.menuIndex = 0;
		this.hintTimer = 0;
	}

	/**
	 * Unlike setupRound, this neither reloads nor reshuffles the deck. It also leaves phase,
	 * betIndex and handHints untouched, so the current deck order carries into the next round.
	 */
	private final void resetRound() {
		this.resetCounters();
		this.actionFlag = 0;
		this.bonusState = 0;
		this.resetAll();
	}

	protected int offsetX;
	protected int bonusCount;
	protected int cellWidth;
	protected int cellHeight;
	protected int cardX;
	protected int cardY;
	protected int frameCount;
	protected int homeY;
	protected Bitmap2 backBuffer;
	protected boolean finished;
	protected GameDialog activeDialog;

	public int credit;
	public int mode;
	private int comboCount;
	private int bonus;
	private int comboCard;
	private int cardStyle;
	private int betAmount;
	private int savedBet;
	private int bonusScore;
	private long bestChain;
	private int cursor;
	private int baseScore2;
	private int blockedB;
	private int busy;
	private boolean dirty;
	private int actionFlag;
	private int savedCounter;
	private int clickLock;
	private boolean hasPlayable;
	private int hintFlagA;
	private int doorOpen;
	private int autoPlay;
	private int hintFlagD;
	private int dealFlag;
	private int canUseA;
	private int canUseB;
	private SubForm buttonA;
	private SubForm altSprite;
	private SubForm buttonC;
	private SubForm buttonD;
	private SubForm buttonE;
	private int frameCounter;
	private int menuState;
	private int deckIndex;
	public int bonusIndex;
	private int autoRepeatTimer;
	private int animTick4;
	private int blinkState;
	private int alpha;
	private float scale;
	private boolean blinkOn;
	private Bitmap2 bannerPanel;
	private float pulseScale;
	private int gapX;
	private int dragOffsetX;
	private int dragOffsetY;
	private float offsetScaleX;
	private float offsetScaleY;
	private int touchStartX;
	private int touchStartY;
	private int touchX;
	private int touchY;
	private float zoom;
	private float fadeLevel;
	private boolean touching;
	private int hintStyleC;
	private int stage;
	private int level;
	private int round;
	private int turn;
	private int step;
	private int phase;
	private int waitFrames;
	private int delay;
	private int tick;
	private int bonusState;
	private int selectedCard;
	private int selectedSlot;
	private int betIndex;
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
	private int dealIndex;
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
	private int fadeTimer;
	private int waitTimer;
	private int shakeTimer;
	private boolean paused;
	private boolean soundOn;
	private boolean skipRequested;
	private int speed;
	private Canvas2 workCanvas;
	private Bitmap2 workBitmap;
	private Canvas2 overlayCanvas;
	private int menuIndex;
	private int hintTimer;
	private int lastRank;
	protected int baseX;
	protected int baseY;
	protected int areaWidth;
	protected boolean visible;
	protected int areaHeight;
	protected int marginX;
	protected int marginY;
	protected int spacing;
	protected int rowCount;
	protected boolean active;
	protected boolean touched;
	protected int columnCount;
	protected boolean locked;
	private int[] rankTotals = new int[13];
	private int[] cardTable = new int[208];
	private int[] hand = new int[5];
	private int[] holdFlags = new int[5];
	private int[] handHints = new int[5];
	private int[] lastHand = new int[5];
	private int[][] grid;
	private int[] counts;
	private int[] bufferA;
	private int[] bufferB;
	private int[] badges;
	private int[] doubleCounts;
	private Vec2[] vertices;
	private Vec2 anchor;
	private final float bandLeft;
	private final float bandRight;
	private final float bandTop;
	private boolean inPulse;
	private boolean stopping;
	private int lastPointX;
	private int lastPointY;
	private int cursorPhase;
	private int missCount;
	private long lastTick;
	private long elapsed;
	private int[] flipFlags;
	private int[] reelSpeeds;
	private int[] handKinds;
	private int[] rankCounts;
	private int[] digits;
	private int[] dropY;
	private Matrix matrix;
	private Bitmap2 bitmapSource;
	private Canvas2 canvasBuffer;
	private int[][] cardPos;
	private int[][] sprites;
	private int[] columnHeights;
	private int[] columnLimits;
	private int cycleIndex;
	private long elapsedTime;
	private int hintCount;
	private int comboCount2;
	private int flashCount;
	private int[] combo;
	private boolean gameOver;
	private int averageLoad;
	private int frameTimer;
	private int bonusFrames;
	private int[] levelPattern;
}
