package app.game;

import java.io.IOException;

import ralrarex.android.ui.Bitmap2;
import ralrarex.android.ui.Canvas2;

public class CardBattleView extends BaseScreen
{
	protected int stateCode;
	protected int frame;
	protected int idleCount;
	protected int cursor2;
	protected int cursorX2;
	protected boolean dragging;
	protected boolean dirty3;
	protected Bitmap2 backBuffer;
	protected boolean finished;
	public static int baseScore;
	public static boolean sharedFlag;
	public int selection;
	public int baseY;
	private int comboCount;
	private int bonus;
	private int comboCard;
	private int[] deck = new int[208];
	private int[] slots = new int[5];
	private int[] backupSlots = new int[5];
	private int cardStyle;
	/**
	 * each code packs an effect kind into bits 16-19 and a variant into the low bits, as read by
	 * applyAction; 65537 is 0x10001, so kind 1, variant 1. The -1 entry is a no-op there.
	 */
	public static final int[] moveCodes =
	{ -1, 1, 2, 65537, 131073, 196609, 262145 };
	private int doubleCounts[];
	private int betAmount;
	private long bestChain;
	private int baseScore2;

	private int blockedB;
	private int actionFlag;
	private int hintFlagA;
	private int doorOpen;
	private int autoPlay;
	private int hintFlagD;
	private int dealFlag;
	private int canUseA;
	private int canUseB;
	private int hintStyleC;
	private int bonusIndex2;
	private int actionId;
	private int phase;
	private int active;
	private int autoRepeatTimer;
	private int animTick4;
	private int alpha;
	private Bitmap2 bannerPanel;
	private boolean effectDone;
	private int effectDuration;
	public static final int[][] layouts =
	{
	{ 800, 160, 656, 0, 0, 0, 1, 9, 10 },
	{ 832, 160, 1088, 1, 0, 0, 1, 6, 7 } };
	public static final int[] cardPositions =
	{ 0, 0, 416, 2, 0, 0, 5, 15, 16 };
	public static final int[] cardSizes =
	{ 0, 0, 48, 3, 0, 0, 5, 17, 18 };
	public static final int[] buttonLayout =
	{ 192, 0, 48, 4, 0, 0, 2, 3, 4 };
	public static final int[] startLayout =
	{ 416, -240, 192, 5, 0, 0, 1, 12, 13 };

	/**
	 * this is copied from baseScore once, when the class initialises, so later writes to baseScore
	 * (such as the 608 set in applyAction) never change it.
	 */
	public static final int defaultCount = CardBattleView.baseScore;

	public static final int[] cardOffsets =
	{ 48, 1168, 1904, 416, 1728 };
	public static final int[][] buttonLayouts =
	{
	{ 832, 160, 576, 6, 0, 1, 11, -1, 10 },
	{ 960, 160, 240, 7, 0, 1, 13, -1, 12 },
	{ 1184, 160, 560, 8, 0, 1, 11, -1, 10 } };

	private SubForm menuForm;
	private SubForm buttonE;
	private int menuState;
	private int blinkState;
	private int bonusBase;
	private int codeC;
	private int codeD;
	private int codeE;
	private int bigState;
	private int bonusCount2;
	private int bonusState;
	private int bonusStep;
	private int betLimit;
	private int betMin;
	private int effectFrame;
	private int effectSubFrame;
	private int effectStep;
	private int spawnIndexA;
	private int spawnStepA;
	private int spawnCountA;
	private int spawnIndexB;
	private int spawnStepB;
	private int spawnCountB;
	private int swingFrame;
	private int dropDelay;
	private int scrollFrame;
	private int fallDelay;
	private int cursorX;
	private int maxCursorX;
	private int bestStreak;
	private boolean autoPlay2;
	private Canvas2 boardBuffer;
	private int[][] grid;
	private int[] badges;
	private Bitmap2 bitmapSource;
	private Canvas2 canvasBuffer;
	// each entry: x, y, z, active flag
	private int[][] particles;
	private int[][] actors;
	private int[] columnHeights;
	public int bonusIndex;

	private Bitmap2 buildFrame(int index)
	{
		canvasBuffer.reset();
		drawCardFace(canvasBuffer, 0, 0, index);
		return bitmapSource;
	}

	private final void drawLabel(int tier)
	{
		// each tier is a 48-pixel cell and the clip is inset 1 pixel on both sides; tier 2 clips x
		// 97 to 143.
		game.workCanvas.setClip(tier * 48 + 1, 170.0F, 46.0F, 70.0F);
		game.imageBank.draw(game.workCanvas, 0.0F, 0.0F, 0, 0);
		game.workCanvas.clearClip();
		int[] slots = this.slots;
	}

	/**
	 * sets up the actors and particles for one effect; codes 5, 6 and 13-15 only record the id and
	 * clear effectDone.
	 */
	private final void applyAction(int actionId)
	{
		// zero and negative ids, including the -1 in moveCodes, leave the current effect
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
			if (code == 9)
			{
				effectDuration = 30;
				// 589826 is 0x90002, kind 9 variant 2, which runs longer and also starts a second
				// actor.
				if (this.actionId == 589826)
				{
					effectDuration = 50;
				}
				int y = RandomSource.next() << 4;
				effectFrame = 0;
				effectSubFrame = 0;
				dropDelay = 10;
				actors[0][0] = 288;
				actors[0][1] = (-49 - centerOffset()) << 4;
				actors[0][2] = 0;
				actors[0][3] = 1;
				if (this.actionId == 589826)
				{
					actors[1][0] = 1120;
					actors[1][1] = y;
					actors[1][2] = 704;
					actors[1][3] = 1;
				}
			}
			else if (code == 10)
			{
				effectDuration = 110;
				effectStep = 0;
				effectFrame = 0;
				effectSubFrame = 0;
				scrollFrame = 0;
				actors[0][0] = cardOffsets[0] + 3856;
				actors[0][1] = 1280;
				actors[0][2] = 320;
				actors[0][3] = 1;
				actors[1][0] = cardOffsets[1] + 3856;
				actors[1][1] = 2368;
				actors[1][2] = 912;
				actors[1][3] = 0;
				actors[2][0] = cardOffsets[2] + 3856;
				actors[2][1] = 2368;
				actors[2][2] = 912;
				actors[2][3] = 0;
				actors[3][0] = cardOffsets[3] + 3856;
				actors[3][1] = 2912;
				actors[3][2] = 912;
				actors[3][3] = 0;
				actors[4][0] = cardOffsets[4] + 3856;
				actors[4][1] = 2912;
				actors[4][2] = 912;
				actors[4][3] = 0;
			}
			else if (code == 11)
			{
				effectDuration = 60;
				fallDelay = 20;
				effectFrame = 0;
				baseY = (100 - centerOffset()) << 4;
				actors[0][0] = 288;
				actors[0][1] = (-85 - centerOffset()) << 4;
				actors[0][2] = 240;
				actors[0][3] = 1;
				actors[1][0] = 288;
				actors[1][1] = (-35 - centerOffset()) << 4;
				actors[1][2] = 240;
				actors[1][3] = 0;
				actors[2][0] = 288;
				actors[2][1] = (-35 - centerOffset()) << 4;
				actors[2][2] = 240;
				actors[2][3] = 0;
			}
			else if (code == 12)
			{
				effectDuration = 30;
				// the low nibble must be 1 to 3 to index buttonLayouts; 0 gives index -1 and
				// throws.
				int i = (this.actionId & 0xf) - 1;
				effectStep = 0;
				effectFrame = 0;
				actors[1][0] = 3856;
				actors[1][1] = buttonLayouts[i][1];
				// the step is truncated; for the first row, (3856 - 832) / 14 = 216.
				actors[1][2] = (3856 - buttonLayouts[i][0]) / 14;
				actors[1][3] = 1;
				actors[0][1] = 3856;
				actors[0][2] = 576;
				actors[0][3] = 1;
				particles[0][0] = 1920;
				particles[0][1] = 3856;
				particles[0][2] = 576;
				particles[0][3] = 1;
			}
		}
		else if (code == 0)
		{
			effectDuration = 50;
			// the low nibble must be 1 or 2 here, since layouts has two rows.
			int i = (this.actionId & 0xf) - 1;
			effectStep = 0;
			effectFrame = 0;
			actors[1][0] = 3856;
			actors[1][1] = layouts[i][1];
			// for the first row, (3856 - 800) / 14 = 218 after integer division.
			actors[1][2] = (3856 - layouts[i][0]) / 14;
			actors[1][3] = 1;
			actors[0][1] = 3856;
			actors[0][2] = 576;
			actors[0][3] = 1;
			for (int k = 0; k < 13; k++)
			{
				particles[k][0] = layouts[i][2];
				particles[k][1] = RandomSource.next() << 4;
				particles[k][2] = 576;
				particles[k][3] = 1;
			}
		}
		else if (code == 1)
		{
			effectDuration = 70;
			spawnStepA = 1;
			spawnCountA = 4;
			spawnIndexA = 0;
			effectStep = 0;
			effectFrame = 0;
			actors[0][1] = 3856;
			actors[0][2] = 576;
			actors[0][3] = 1;
			for (int idx = 0; idx < 13; idx++)
			{
				particles[idx][0] = cardPositions[2];
				particles[idx][1] = RandomSource.next() << 4;
				particles[idx][2] = 576;
				particles[idx][3] = 1;
			}
			actors[1][0] = 320;
			actors[1][1] = 128;
			actors[1][2] = 288;
			actors[1][3] = 0;
			actors[2][0] = 2352;
			actors[2][1] = 128;
			actors[2][2] = 288;
			actors[2][3] = 0;
			actors[3][0] = 240;
			actors[3][1] = 1504;
			actors[3][2] = 288;
			actors[3][3] = 0;
			actors[4][0] = 2368;
			actors[4][1] = 1504;
			actors[4][2] = 288;
			actors[4][3] = 0;
			actors[5][0] = 864;
			actors[5][1] = 304;
			actors[5][2] = 288;
			actors[5][3] = 0;
		}
		else if (code == 2)
		{
			effectDuration = 70;
			effectStep = 0;
			effectFrame = 0;
			spawnStepB = 1;
			spawnCountB = 4;
			spawnIndexB = 0;
			actors[0][1] = 3856;
			actors[0][2] = 576;
			actors[0][3] = 1;
			for (int idx = 0; idx < 13; idx++)
			{
				particles[idx][0] = cardSizes[2];
				particles[idx][1] = RandomSource.next() << 4;
				particles[idx][2] = 576;
				particles[idx][3] = 1;
			}
			actors[1][0] = 112;
			actors[1][1] = 1296;
			actors[1][2] = 0;
			actors[1][3] = 0;
			actors[2][0] = 1360;
			actors[2][1] = 2064;
			actors[2][2] = 40;
			actors[2][3] = 0;
			actors[3][0] = 304;
			actors[3][1] = 64;
			actors[3][2] = 0;
			actors[3][3] = 0;
			actors[4][0] = 1232;
			actors[4][1] = 624;
			actors[4][2] = 0;
			actors[4][3] = 0;
			actors[5][0] = 1984;
			actors[5][1] = 80;
			actors[5][2] = 0;
			actors[5][3] = 0;
		}
		else if (code == 3)
		{
			effectDuration = 80;
			effectStep = 0;
			effectFrame = 0;
			swingFrame = 0;
			actors[0][1] = 3856;
			actors[0][2] = 576;
			actors[0][3] = 1;
			particles[0][0] = 3856;
			particles[0][1] = 2672;
			particles[0][2] = 384;
			particles[0][3] = 1;
			particles[1][0] = -3760;
			particles[1][1] = 3152;
			particles[1][2] = 384;
			particles[1][3] = 1;
			actors[1][0] = particles[0][0] + 64;
			actors[1][1] = buttonLayout[1] + 240;
			actors[1][3] = 1;
			actors[2][0] = particles[1][0] + 1488;
			actors[2][1] = buttonLayout[1];
			actors[2][3] = 1;
		}
		else if (code == 4)
		{
			effectDuration = 80;
			effectStep = 0;
			effectFrame = 0;
			actors[0][1] = 3856;
			actors[0][2] = 576;
			actors[0][3] = 1;
			actors[1][0] = startLayout[0];
			actors[1][1] = -3200;
			actors[1][2] = 76;
			actors[1][3] = 1;
			for (int idx = 0; idx < 5; idx++)
			{
				particles[idx][0] = 3856;
				particles[idx][1] = 2992;
				particles[idx][2] = 224;
				particles[idx][3] = 0;
			}
			for (int idx = 5; idx < 12; idx++)
			{
				particles[idx][0] = 5520;
				particles[idx][1] = 2992;
				particles[idx][2] = 224;
				particles[idx][3] = 0;
			}
			// the particles are set up as two groups, 0-4 and 5-11, and only the first of each
			// group starts active.
			for (int idx = 0; idx < 12; idx++)
			{
				columnHeights[idx] = 0;
			}
			particles[0][3] = 1;
			particles[5][3] = 1;
		}
		else if (code == 7)
		{
			effectDuration = 30;
			effectFrame = 0;
			for (int idx = 0; idx < 3; idx++)
			{
				actors[idx + 0][0] = (idx * 72 + 24) << 4;
				actors[idx + 0][1] = 3856;
				actors[idx + 0][2] = 128;
				actors[idx + 0][3] = 1;
			}
			actors[3][0] = 1120;
			actors[3][1] = RandomSource.next() << 4;
			actors[3][2] = 864;
			actors[3][3] = 1;
			baseScore = 608;
		}
		else if (code == 8)
		{
			effectDuration = 30;
			effectFrame = 0;
			if (this.actionId == 524289)
			{
				actors[0][0] = 1024;
				actors[0][1] = (-48 - centerOffset()) << 4;
				actors[0][2] = 160;
				actors[0][3] = 1;
				actors[1][0] = 2816;
				actors[1][1] = 1120;
			}
			else if (this.actionId == 524290)
			{
				actors[0][0] = 1200;
				actors[0][1] = (-34 - centerOffset()) << 4;
				actors[0][2] = 160;
				actors[0][3] = 1;
				actors[1][0] = 1440;
				actors[1][1] = 1120;
			}
			baseScore = 608;
		}
	}

	private void setPrevMode(int value)
	{
		this.phase = value;
	}

	private final void resetStage()
	{
		bonusIndex2 = 1;
		if (bonusIndex2 >= 999)
		{
			bonusIndex2 = 999;
		}
	}

	/**
	 * writes nothing when there is no game. Layout of bytes[1]: 0-4 slots, 5-9 backupSlots, 10-14
	 * badges, 15-16 the third column of grid rows 0 and 1.
	 */
	private void saveState(int value)
	{
		if (game == null)
		{
			return;
		}
		int flags = 0;
		game.saveData.values[2] = bonusIndex2;
		game.saveData.values[3] = comboCount;
		game.saveData.values[4] = cardStyle;
		game.saveData.values[7] = betAmount;
		game.saveData.values[8] = baseScore2;
		game.saveData.values[9] = blockedB;
		game.saveData.values[5] = bonus;
		game.saveData.values[10] = value;
		// each card code is packed as its high nibble (bits 16-19) and low nibble into one byte
		for (int k = 0; k < 5; k++)
		{
			// 131073 (0x20001) packs to 0x21, and an empty slot of -1 packs to 0xFF, which reads
			// back as byte -1. Bits outside 16-19 and 0-3 are dropped.
			byte packed = (byte) (((slots[k] >> 16) & 0xF) << 4 | (slots[k] & 0xF));
			game.saveData.bytes[1][k] = packed;
		}
		for (int k = 0; k < 5; k++)
		{
			byte packed = (byte) (((backupSlots[k] >> 16) & 0xF) << 4 | (backupSlots[k] & 0xF));
			game.saveData.bytes[1][k + 5] = packed;
		}
		for (int k = 0; k < 5; k++)
		{
			// only the low 8 bits of a badge are kept.
			byte packed = (byte) badges[k];
			game.saveData.bytes[1][k + 10] = packed;
		}
		for (int k = 0; k < 2; k++)
		{
			byte packed = (byte) (((grid[k][2] >> 16) & 0xF) << 4 | (grid[k][2] & 0xF));
			game.saveData.bytes[1][k + 15] = packed;
		}
		// the bits of values[6] are: 1 hintFlagA, 2 hintFlagD, 4 dealFlag, 8 doorOpen, 0x10 a
		// combo card is set, 0x20 autoPlay.
		if (hintFlagA == 1)
		{
			flags = 1;
		}
		if (hintFlagD == 1)
		{
			flags |= 2;
		}
		if (dealFlag == 1)
		{
			flags |= 4;
		}
		if (doorOpen == 1)
		{
			flags |= 8;
		}
		if (comboCard != -1)
		{
			flags |= 0x10;
		}
		if (autoPlay == 1)
		{
			flags |= 0x20;
		}
		game.saveData.values[6] = flags;
	}

	private void setPending(int value)
	{
		this.cursorX = value;
		this.maxCursorX = 30;
		this.bestStreak = -45;
		this.autoPlay2 = true;
	}

	/**
	 * true only when the flag for that index is 0 and its matching can-use value is nonzero; a
	 * flag of 0 with nothing usable is raised to 2 so it reads as unlocked. Indexes other than 0-2
	 * always count as locked.
	 */
	private boolean isLocked2(int index)
	{
		int flagA = hintFlagA;
		int flagD = hintFlagD;
		int flagX = dealFlag;
		if (flagA == 0 && canUseA == 0)
		{
			flagA = 2;
		}
		if (flagD == 0 && canUseB == 0)
		{
			flagD = 2;
		}
		if (flagX == 0 && hintStyleC == 0)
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

	public final void setMode(int value)
	{
		betAmount = value;
		drawStock();
		drawScoreboard();
		SoundHelper.play();
	}

	public final void formatNumber(long value)
	{
		this.bestChain = value;
	}

	@Override
	public void render(Canvas2 canvas) throws Exception
	{
		super.render(canvas);
		Bitmap2 image = game.screenImage;
		// the screen image has to be redrawn before it is copied to the target canvas, or the
		// previous frame is shown.
		drawScreen(game.screenCanvas);
		canvas.drawImage(image, 0.0F, 0.0F);
	}

	@Override
	public final boolean init() throws IOException
	{
		super.init();
		active = 0;
		autoRepeatTimer = 100;
		setupRound();
		// the old work image and canvas are released before the references are dropped and
		// replaced with a fresh 240 by 240 pair.
		if (game.workImage != null)
		{
			game.workImage.release();
		}
		if (game.workCanvas != null)
		{
			game.workCanvas.dispose();
		}
		game.workImage = null;
		game.workCanvas = null;
		boardBuffer = null;
		backBuffer = null;
		game.workImage = Bitmap2.create(240, 240);
		game.workCanvas = game.workImage.getCanvas();
		game.imageBank.draw(game.workCanvas, 0.0F, 0.0F, 0, 0);
		drawBoard();
		buttonE = new SubForm(13, (byte) 0);
		menuState = 0;
		if (game.startMode == 1)
		{
			game.saveData.longValues[0] = 50L;
			if (game.saveData.longValues[0] > 999999999L)
			{
				game.saveData.longValues[0] = 999999999L;
			}
			bestChain = game.saveData.longValues[0];
			game.saveData.values[1] = 1;
			bonusIndex = 3;
			bonusBase = 131073;
		}
		else if (game.startMode == 2)
		{
			loadState();
			setupSlots();
			active = 0;
			resetCounters();
			resetStats();
			bonusIndex = 3;
			bonusBase = 131073;
		}
		else if (game.startMode == 3)
		{
			actionFlag = 1;
			loadState();
			setupSlots();
			drawHud();
			drawStock();
			drawScoreboard();
			bonusIndex = 1;
			frame = 262145;
		}
		else if (game.startMode == 4)
		{
			resetAll();
			bonusState = 0;
			loadState();
			setupSlots();
			bonusIndex = 2;
			this.codeC = 131073;
		}
		else if (game.startMode == 5)
		{
			bonusState = 0;
			loadState();
			setupSlots();
			bonusIndex = 2;
			this.codeC = 131074;
		}
		else if (game.startMode == 6)
		{
			loadState();
			setupSlots();
			if (game.saveData.values[14] == 0)
			{
				actionFlag = 1;
				bonusIndex = 2;
				this.codeC = 262145;
				this.codeD = 262149;
			}
			if (game.saveData.values[14] == 1)
			{
				bonusCount2 = game.saveData.values[26];
				if (cardStyle < game.saveData.values[15])
				{
					// cardStyle must be 3 or less here, since backupSlots has five entries and
					// cardStyle + 1 is used as an index.
					backupSlots[cardStyle + 1] = slots[cardStyle];
					slots[cardStyle] = -1;
					cardStyle = game.saveData.values[15];
				}
				bonusIndex = 2;
				this.codeC = 262146;
				this.codeE = 262147;
			}
			if (game.saveData.values[14] == 2)
			{
				bonusCount2 = game.saveData.values[26];
				if (cardStyle < game.saveData.values[15])
				{
					slots[cardStyle] = deck[cardStyle];
					cardStyle = game.saveData.values[15];
				}
				actionFlag = 1;
				bonusState = 1;
				bonusStep = 0;
				bonusIndex = 2;
				this.codeC = 262147;
				this.bigState = 262145;
			}
		}
		// phase is set only after every start mode has loaded its state.
		phase = game.startMode;
		betLimit = 10;
		betMin = 0;
		drawHints();
		animTick4 = 0;
		blinkState = 0;
		doubleCounts[0] = 0;
		doubleCounts[1] = 0;
		alpha = 255;
		bannerPanel = game.imageBank.images[11];
		finished = false;
		return true;
	}

	protected final void setCardStyle(int style)
	{
		// one style per slot, so 0-4 matches the five entries of slots.
		if (style > 4 || style < 0)
		{
			throw new IllegalArgumentException();
		}
		cardStyle = style;
	}

}
