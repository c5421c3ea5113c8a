/*
 * Runs one class as many small modal screens, chosen by screenType from 0 to 27: a paged text
 * dialog, info and yes/no popups, a six-button menu, a bet panel, an item picker, a double-up
 * offer, settings, statistics, how-to pages, a quit prompt, a scrolling list of games with a daily
 * ticket bonus, and several short reward pop-ups. Factory methods or constructors set screenType
 * and the fields that type needs. init then prepares per-type state: soft keys, three random
 * recommended games and prebuilt snapshot bitmaps. After that, update advances the chosen type
 * each frame from uiManager keys and render draws it. Touch areas are registered during render
 * with codes whose upper bits match setOption's cases (for example 0x20000|i moves the cursor),
 * and handleInput turns kind 17 drag events into list scrolling. Results go back to whoever opened
 * the screen through lastResult and lastMenuKey, both -1 until set, and release frees the snapshot
 * bitmap.
 */
package app.game;

import java.io.IOException;
import java.util.Vector;

import game.util.Counter;
import game.util.GameUtil;
import app.menu.GameMenuScreen;
import game.data.ScriptTable;
import game.data.Stage;
import game.Sound;
import app.geom.Point2;
import ralrarex.android.anim.Easing;
import ralrarex.android.io.ResourceReader;
import ralrarex.android.screen.Screen;
import ralrarex.android.view.InputEvent;
import ralrarex.android.scene.Sprite;
import ralrarex.android.view.HitArea;
import ralrarex.android.ui.Bitmap2;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.Dialogs;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.TextWindow;
import ralrarex.android.util.ArchiveReader;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.LocaleUtil;
import ralrarex.android.util.ObjectList;
import ralrarex.android.util.StringUtil;
import ralrarex.app.config.GameConfig;
import app.galdavia.JapanLobiLauncher;
import save.SaveManager;
import app.billing.InstallForm;
import app.state.PlayerResources;

/**
 * Every constructor passes 4 to the base class, and render treats a lower screen whose getType()
 * is 4 as a SubForm and casts it, so the constructors must keep that value.
 */
public final class SubForm extends BaseScreen {
	public static int mode;
	// per screen type: two soft-key labels, y offset on the bet panel, recommend bar, dim flag
	private static final int[][] screenTable = {
		{0,0,0,0,1},{0,3,0,1,1},{0,0,13,0,1},{7,3,3,0,1},
		{11,3,3,0,1},{0,3,13,0,1},{0,3,13,0,1},{0,3,13,0,1},
		{0,0,13,0,1},{13,8,0,0,1},{0,3,0,1,1},{0,0,0,0,1},
		{0,3,0,0,1},{11,3,0,1,1},{0,0,0,0,1},{0,3,0,1,1},
		{0,3,0,1,1},{0,3,0,1,1},{0,3,0,0,1},{0,0,0,0,1},
		{0,3,0,0,1},{0,3,0,0,1},{0,0,0,0,1},{0,3,0,1,1},
		{0,3,0,0,1},{0,0,0,0,0},{0,0,0,0,1},{0,0,0,0,1}
	};
	private static final String[] labels = {"\uff7c\uff7d\uff83\uff91","\u30bb\u30fc\u30d6","\u8a2d\u5b9a\u5909\u66f4",
		"\u904a\u3073\u65b9","Net\uff97\uff9d\uff77\uff9d\uff78\uff9e","\uff79\uff9e\uff70\uff91\u7d42\u4e86",
		"\u60c5\u5831"};
	public static final String[] hintTitles = {"Wild Card","Card Change","Next Card"};
	/**
	 * Indexed by cursorRow 0 to 5 on the type 13 menu, in the same order as buttonLabels and
	 * buttonRects. Each value is the screen type to open, except that 19 opens RankForm, 20 opens
	 * InstallForm and 18 goes through the quit confirmation in update.
	 */
	public static final int[] menuScreens = {
		20,19,17,16,15,18
	};
	/**
	 * Six labels drawn on the type 13 menu, one per buttonRects entry, centred on each button's
	 * sprite.
	 */
	public static final String[] buttonLabels = {
		"\u30c1\u30b1\u30c3\u30c8\u3092\u3082\u3089\u304a\u3046",
		"\u30cf\u30a4\u30b9\u30b3\u30a2",
		"\u904a\u3073\u65b9",
		"\u30d7\u30ec\u30a4\u8a18\u9332",
		"\u8a2d\u5b9a\u5909\u66f4",
		"\u4e2d\u65ad\u3059\u308b",
	};
	/**
	 * RGB triples, always passed through Canvas2.rgb or setColorRgb one component at a time.
	 */
	public static final int[] greenColor = { 102,255,102 };
	public static final int[] blackColor = { 3,3,3 };
	public static final int[] grayColor = { 128,128,128 };
	public static final int[] blueColor = { 64,64,255 };
	public static final int[] textColor = { 30,30,30 };
	/**
	 * Four pages of four rows for the statistics screen, indexed by statPage then row. Page 3
	 * draws only its first two rows, so its empty strings are never shown.
	 */
	public static final String[][] statLabels = {
		{"\u6700\u9ad8\u7d99\u7d9a\u679a\u6570",
		"\u6700\u9ad8\u7d99\u7d9a\u679a\u6570(\uff71\uff72\uff83\uff91\u672a\u4f7f\u7528)",
		"\u6700\u9ad8\u30b3\u30a4\u30f3\u679a\u6570","\u6700\u9ad8\u7372\u5f97\u30b3\u30a4\u30f3\u679a\u6570"},
		{"\u30b2\u30fc\u30e0\u56de\u6570","\u5e73\u5747\u679a\u6570",
		"\u30c0\u30d6\u30eb\u30a2\u30c3\u30d7\u6311\u6226\u56de\u6570",
		"\u30c0\u30d6\u30eb\u30a2\u30c3\u30d7\u6210\u529f\u56de\u6570"},
		{"STRAIGHT","FLUSH","FULL HOUSE","FOUR OF A KIND"},
		{"STRAIGHT FLUSH","ROYAL FLUSH","",""}
	};
	/**
	 * Unit strings parallel to statLabels, drawn at x 180 just right of each right-aligned value.
	 */
	public static final String[][] statUnits = {
		{"\u679a","\u679a","\u679a","\u679a"},
		{"\u56de","\u679a","\u56de","\u56de"},
		{"\u56de","\u56de","\u56de","\u56de"},
		{"\u56de","\u56de","",""}
	};
	/**
	 * Rows of the settings screen. Row 0 offers the choices in tabOptions, while rows 1 and 2 show
	 * a volume number with step arrows instead.
	 */
	protected static final String[] tabNames = {"\u753b\u9762","BGM","\u52b9\u679c\u97f3"};
	protected static final String[][] tabOptions = {{"\u63cf\u753b\u512a\u5148","\u901f\u5ea6\u512a\u5148"},new String[0],new String[0]};
	/**
	 * High bits ORed with an option value to build touch codes on the settings screen. None of
	 * these codes has its own case in setOption, so they fall through to super.setOption.
	 */
	protected static final int[] tabFlags = {0x60000,0x80000,0x90000};
	// whether the option is a two-way toggle
	protected static final boolean[] tabToggles = {true,true,false,false,false,false};
	protected static final int[] tabSteps = {2,2,6,6,2,2};
	/**
	 * Each entry is x, y and an index into buttonSizes. Render shifts every button by 12 right and
	 * 5 down, so the first, wide button spans 12..216 by 5..45 inside the panel.
	 */
	private static final int[][] buttonRects = {{0,0,1},{0,43,1},{0,87,0},{104,87,0},{0,119,0},{104,119,0}};
	/**
	 * Size 0 is a 100x28 half-width button and size 1 is a 204x40 full-width button.
	 */
	private static final int[][] buttonSizes = {{100,28},{204,40}};
	/**
	 * Indexed by item type 0 to 2, like itemNames, the item counts and PlayerResources.DEFAULT_SLOTS.
	 */
	private static final String[] hintMessages = {
		"\u624b\u672d\u306bWILD\u30ab\u30fc\u30c9\u304c\u6765\u307e\u3059",
		"\u624b\u672d\u3092\u4ea4\u63db\u3057\u307e\u3059",
		"\u6b21\u306e\u624b\u672d\u3092\u898b\u308c\u307e\u3059"
	};
	/**
	 * Indexed by selectedIndex on the add-item screens (types 23 and 24), so it must keep the same
	 * order as the item slots.
	 */
	private static final String[] itemNames = {"WILD\u30ab\u30fc\u30c9",
		"\uff81\uff6a\uff9d\uff7c\uff9e\uff76\uff70\uff84\uff9e",
		"\uff88\uff78\uff7d\uff84\uff76\uff70\uff84\uff9e"};
	/**
	 * Indexed by pageIndex on type 25, where pageIndex wraps modulo 3 to match the three entries.
	 */
	private static final String[] historyTitles = {"\u9023\u7d9a\u3067\u51fa\u3057\u305f\u30ab\u30fc\u30c9\u679a\u6570",
		"\u6700\u9ad8\u7d99\u7d9a\u679a\u6570(\uff71\uff72\uff83\uff91\u672a\u4f7f\u7528)",
		"\u6700\u9ad8\u30b3\u30a4\u30f3\u679a\u6570"};
	// instance fields
	public long shownAt;
	/**
	 * Refreshed from Dialogs at the start of every render, so it is 0 until the first frame is
	 * drawn.
	 */
	protected int screenWidth;
	protected int screenHeight;
	protected int columnWidth;
	/**
	 * Set to 57 only when type 20 reaches step 1. handleInput scrolls vertically only when this
	 * value is above 0.
	 */
	protected int rowHeight;
	protected int cellGap;
	private ScriptTable stageTable;
	/**
	 * Increments once per update and wraps below Integer.MAX_VALUE. Dividing it by 10, 12 or 60
	 * with %2 or %3 gives the blink and bob phases used in drawing.
	 */
	private int frameCounter;
	/**
	 * Set from the last pointer step on release. Each update in type 20 adds it to scrollRemainder
	 * and divides it by 1.2.
	 */
	private float scrollVelocity;
	/**
	 * Holds the fractional part of inertial scrolling so that motion smaller than one pixel per
	 * frame is not lost.
	 */
	private float scrollRemainder;
	private boolean dragging;
	private float dragDistance;
	/**
	 * Set on touch down and cleared once a drag passes 3 px. Render adds the per-row tap areas
	 * only while it is true, so a drag never also selects a row.
	 */
	private boolean tapCandidate;
	private float pointerOffset;
	private int flingSpeed;
	private boolean scrollLocked;
	private int scrollMode;
	private boolean wasScrolled;
	/**
	 * Holds the type 24 screen opened after a successful purchase. Its presence on a later update
	 * makes type 23 close itself.
	 */
	private Screen pendingPurchase;
	/**
	 * blinkTimer and animTimer count down from 10 in the types that use them. Each time one
	 * expires, its phase flips between 0 and 1, which the drawing code adds to sprite cell numbers
	 * or y offsets.
	 */
	private int blinkTimer;
	private int blinkPhase;
	private int animTimer;
	private int animPhase;
	/**
	 * 0 gives the two-row double-up offer and 1 the three-row one. It also selects the entry in
	 * choiceCounts and okChoices in update.
	 */
	private int cardMode;
	private String resultMessage;
	/**
	 * 0 on entry. Update moves it to 1, runs the save at 1 and then waits at 2 for confirmation
	 * before quitting.
	 */
	private int saveStep;
	private int startedFlag;
	/**
	 * Result of cardBattleView.computeResult, taken when the menu opens. -1 and -2 each block the
	 * quit entry with their own message; any value of 0 or more allows the quit confirmation.
	 */
	private int suspendState;
	private int yesNoChoice;
	private int tickCounter;
	private int introTimer;
	private TextWindow messageWindow;
	/**
	 * Tab-split option labels. Their count sets the cursor wrap in types 1 and 2 and the spacing
	 * of choices wherever they are drawn.
	 */
	private String[] choiceLabels;
	private String titleText;
	/**
	 * Pages of the type 0 dialog, split from the message on tabs. lineIndex points to the page
	 * shown and the dialog closes after the last one.
	 */
	private String[] messageLines;
	/**
	 * Two extra lines for an info popup. When set, drawHintPanel shows them for about 41 frames
	 * before the recommend bar appears.
	 */
	private String[] extraLines;
	private int lineIndex;
	/**
	 * The confirmation opened from the menu's quit entry. Update reads its lastResult and
	 * lastMenuKey and then always clears this field.
	 */
	private SubForm pendingDialog;
	private int dialogId;
	private int playerMode;
	private boolean buttonHeld;
	private boolean rightHeld;
	private boolean leftHeld;
	/**
	 * Offscreen image prepared once in init for types 1, 2, 22, 24 and 26, then drawn scaled by
	 * render. release frees its canvas and then the image.
	 */
	private Bitmap2 snapshot;
	private Canvas2 snapshotCanvas;
	/**
	 * Percent scale from 0 to 100 for the snapshot pop-in, eased by update from introTimer.
	 */
	private int snapshotScale;
	/**
	 * Starts at 0 for every new screen. Update counts it up to 41 and then sets -1, which also
	 * controls drawHintPanel and the recommend bar.
	 */
	private int dialogTimer;
	private Stage selectedGame;
	private int[] dialogRects;
	/**
	 * Total bonus tickets: each installed game counts its daily ticket value, summed as
	 * installedCounts[i]*(3-i).
	 */
	private Counter bonusCounter;
	/**
	 * Three distinct stage indices chosen in init. Tap codes 2000 to 2002 map back to them by
	 * subtracting 2000.
	 */
	private int[] recommendedIndices;
	/**
	 * Meaning depends on type: ticket count for 22, item slot for 23 and 24, the chosen option for
	 * 25, and store page (0) or bonus claim (1) for 20.
	 */
	public int selectedIndex;
	public boolean bonusReady;
	/**
	 * Counts of installed games that give 3, 2 and 1 daily tickets, at indices 0, 1 and 2. Type 20
	 * hands the same array to the type 21 screen it opens.
	 */
	public int[] installedCounts;
	/**
	 * Holds Stage rows on type 20, with uninstalled visible games first, and one Counter per
	 * ticket tier on type 21.
	 */
	public ObjectList listItems;
	/**
	 * Copied from cursor by drawInstallList on every frame, so the confirm key in type 20 acts on
	 * the row last drawn as focused.
	 */
	public int focusIndex;
	public int gameStep;
	public int pageIndex;
	/**
	 * While positive, render draws only the screen below this one and update returns early after
	 * counting it down.
	 */
	public int delayFrames;
	protected int topRow;
	protected int rowCount;
	/**
	 * Type 20 sets pageRows to 1, so each page is one list row and pageLength, rowCount and
	 * pageCount() all equal the number of games.
	 */
	protected int pageLength;
	protected int pageRows;
	protected int visibleRows;
	/**
	 * Pixel offset of the list, 0 at the top and negative as it scrolls. Rows are 58 px apart.
	 */
	protected int scrollOffset;
	protected int scrollShade;
	protected int shadeCounter;
	public int lastMenuKey;
	/**
	 * -1 until the screen records a choice. Openers read it after this screen closes; the menu,
	 * for example, checks it on its pendingDialog.
	 */
	public int lastResult;
	/**
	 * Up to five int[2] pointer positions from moves, newest at index 0. On release, index 0 gives
	 * the fling velocity.
	 */
	private ObjectList pointerSamples;
	private int cursorRow;
	/**
	 * Per item slot: 0 lets the item be chosen, 2 opens an explanation window, and 1 does neither
	 * and greys the hint text.
	 */
	private int[] cardStates;
	/**
	 * Indexed by the item cursor, or by 3 for the item-1 case decided in update.
	 */
	String[] tutorialMessages = {
		"\u624b\u672d\u304c\u51fa\u305b\u308b\u72b6\u614b\u3067\u3059\u3002<br>\u30ef\u30a4\u30eb\u30c9\u30ab\u30fc\u30c9\u306f\u5fc5\u8981\u3042\u308a\u307e<br>\u305b\u3093\uff61",
		"\u6b8b\u308a\u306e\u30ab\u30fc\u30c9\u304c\u624b\u672d\u306e\u307f\u3068\u306a<br>\u308a\u307e\u3057\u305f\u3002<br>\u30c1\u30a7\u30f3\u30b8\u3067\u304d\u308b\u30ab\u30fc\u30c9\u306f\u3042\u308a<br>\u307e\u305b\u3093\u3002",
		"\u6b8b\u308a\u306e\u30ab\u30fc\u30c9\u304c\u624b\u672d\u306e\u307f\u3068\u306a<br>\u308a\u307e\u3057\u305f\u3002<br>\u6b21\u306e\u30ab\u30fc\u30c9\u306f\u3042\u308a\u307e\u305b\u3093\u3002",
		"\u30c1\u30a7\u30f3\u30b8\u3067\u304d\u308b\u30ab\u30fc\u30c9\u306f\u3042\u308a<br>\u307e\u305b\u3093\u3002"
	};
	/**
	 * Four pages with six columns, of which only the first four are filled. -1 marks the two
	 * unused rows of page 3.
	 */
	private long[][] statValues;
	private int statPage;
	/**
	 * Row and column of the cursor in the paged grid. Type 20 keeps column at 0 because pageRows
	 * is 1.
	 */
	private Point2 cursorPos;
	/**
	 * True until the first update, and render draws nothing while it stays true. Render also
	 * clears it on a SubForm below when that screen has to draw through a delay.
	 */
	public boolean firstFrame;
	public int screenType;
	protected int cursor;
	private int offsetX;
	private int offsetY;

	/**
	 * Leaves screenType at 0, so the factories that use this constructor set the type afterwards.
	 */
	public SubForm() {
		super(4);
		statValues = new long[4][6];
		pointerSamples = new ObjectList();
		cursorRow = 0;
		lastMenuKey = -1;
		lastResult = -1;
		statPage = 0;
		cardStates = new int[3];
		cursorPos  = new Point2();
		firstFrame = true;
	}
	public SubForm(int type) {
		super(4);
		statValues = new long[4][6];
		pointerSamples = new ObjectList();
		cursorRow = 0;
		lastMenuKey = -1;
		lastResult = -1;
		statPage = 0;
		cardStates = new int[3];
		cursorPos  = new Point2();
		screenType = type;
		cursor = 0;
		firstFrame = true;
	}
	/**
	 * The byte argument is not read. The only difference from the int constructor is that offsetX
	 * and offsetY are set to 0 explicitly.
	 */
	public SubForm(int type,byte unused) {
		super(4);
		statValues = new long[4][6];
		pointerSamples = new ObjectList();
		cursorRow = 0;
		lastMenuKey = -1;
		lastResult = -1;
		statPage = 0;
		cardStates = new int[3];
		cursorPos  = new Point2();
		screenType = type;
		offsetX = 0;
		offsetY = 0;
		cursor = 0;
		firstFrame = true;
	}

	/**
	 * The double-up offer, type 11. When bet is above 1 it switches to cardMode 1, which
	 * has three rows instead of two. That matches choiceCounts {2,3} in update and the two layouts
	 * in drawDoubleUpOffer.
	 */
	public static SubForm createDoubleUpOffer(int bet) {
		SubForm sub = new SubForm();
		sub.screenType = 11;
		sub.cardMode = 0;
		// Example: a bet of 1 keeps the two-row layout, while a bet of 2 or more adds the third
		// row. With cardMode 1 and cursor 1, update returns lastResult 2.
		if(bet>1) {
			sub.cardMode = 1;
		}
		sub.cursor = 0;
		sub.blinkTimer = 0;
		return sub;
	}
	/**
	 * The starting cursor is the first slot whose state is 0, or slot 0 when all three are
	 * non-zero. For states (1,0,2) the cursor starts at 1; for (1,1,2) it starts at 2.
	 */
	public static SubForm createCardChoice(int wildState,int changeState,int nextState) {
		SubForm form = new SubForm(10);
		form.cursor = 0;
		if(wildState!=0) form.cursor = 1;
		if(wildState!=0) {
			if(changeState!=0) form.cursor = 2;
			if(changeState!=0) {
				if(nextState!=0) form.cursor = 0;
			}
		}
		form.cardStates[0] = wildState;
		form.cardStates[1] = changeState;
		form.cardStates[2] = nextState;
		form.animTimer = 10;
		form.animPhase = 0;
		return form;
	}
	public static SubForm createTextWindow(int id, String message) {
		SubForm sub = new SubForm();
		sub.screenType = 0;
		sub.offsetX = 0;
		sub.offsetY = 0;
		sub.cursor = 0;
		sub.dialogId = id;
		// A message without tabs gives a single page. The page text is shown at once, and update
		// moves to the next page on confirm once the window has finished.
		sub.messageLines = StringUtil.split(message, "\t", true, false);
		sub.lineIndex = 0;
		sub.messageWindow = new TextWindow(false);
		sub.messageWindow.setSize(172.0F, 60.0F);
		sub.messageWindow.enableWrap();
		sub.messageWindow.setTextColor(Canvas2.rgb(textColor[0], textColor[1], textColor[2]));
		sub.messageWindow.setLineGap(4);
		sub.messageWindow.setText(sub.messageLines[0]);
		return sub;
	}
	public static SubForm createMessage(String msg) {
		return createInfoScreen(msg,"");
	}
	/**
	 * Draws two one-pixel outlines, border then fill colour, and fills the rest with a gradient
	 * inset by 2 px on each side. A 240-wide box therefore gets a 236-wide gradient.
	 */
	private static void drawFramedBox(Canvas2 g,int x,int y,int w,int h,int borderColor,int fillColor,int darkShadow,int lightShadow) {
		// outer rect
		g.setColor(borderColor);
		g.drawRect(x,y,w-1,h-1);
		// inner rect
		g.setColor(fillColor);
		g.drawRect(x+1,y+1,(w-2)-1,(h-2)-1);
		GameUtil.fillGradient(g,x+2,y+2,w-4,h-4,darkShadow,lightShadow,4);
	}
	private void drawCardSlot(Canvas2 g,int type,int value,int style,int x,int y,boolean showTouch) {
		drawCardBox(g,type,value,style,x,y,showTouch);
	}
	/**
	 * The button sits at a fixed y of 171 with its text centred at x+49. Its touch area uses kind
	 * 4 and the given id as its code.
	 */
	private static void drawRankingButton(Canvas2 g,String label,int x,int id) {
		GameUtil.drawButton(g,x,171,98,28,GameUtil.color(9,78,20),GameUtil.color(33,171,62));
		GameUtil.beginShadow(g);
		g.setColor(GameMenuScreen.colorText);
		g.drawString("\u30e9\u30f3\u30ad\u30f3\u30b0\u3092\u898b\u308b",x+49,175.0F,2);
		g.drawStringOutlined(label,x+49,186.0F,GameUtil.color(56,182,33),2);
		GameUtil.endShadow(g);
		Sound.addArea(g, 4, x, 171, 98, 28, id);
	}
	/**
	 * The panel is centred on the screen, but the option centres are spaced 117 px apart around x
	 * 120. With two options the centres are 62 and 179.
	 */
	private void drawOptionPanel(Canvas2 g,String title,String[] lines,int startY) {
		int panelX = screenWidth/2 -115;
		GameUtil.setAlpha(g,0xE0);
		GameUtil.drawPanel(g,panelX,startY,230,55,GameUtil.color(43,168,156),GameUtil.color(255,255,255),GameUtil.color(56,192,184));
		GameUtil.resetAlpha(g);
		// draw title
		g.setColorRgb(0xFF,0xFC,0x02);
		g.drawStringOutlined(title,panelX+115,startY+9,GameMenuScreen.colorEdge,2);
		// The widest label sets one highlight width for every option, so the highlight box does
		// not change size as the selection moves.
		int maxWidth = 0;
		for(int i=0; i<lines.length; i++) {
			int width = g.getFont().stringWidth(lines[i]);
			maxWidth = (maxWidth>=width?maxWidth:width);
		}
		g.setColor(GameMenuScreen.colorText);
		for(int i=0; i<lines.length; i++) {
			int centerX = 120-(lines.length-1)*117/2+i*117;
			int y = startY+31;
			if (i==selectedIndex) {
				g.setColor(GameMenuScreen.colorCursor);
				g.fillRect(centerX-maxWidth/2-10,y-3,maxWidth+20,20.0F);
			}
			g.setColor(GameMenuScreen.colorText);
			g.drawStringOutlined(lines[i],centerX,y,GameMenuScreen.colorEdge,2);
			// Code 0x120000|i reaches setOption, which stores i in selectedIndex; that is the
			// value the type 25 confirm checks.
			Sound.addAreaWithEffect(g,10,centerX-maxWidth/2,y-3,maxWidth,20,0x120000 | i,HitArea.normal().margin(20,20,10,10));
		}
	}

	/**
	 * The ticket count is kept in selectedIndex and written into the snapshot text when init runs.
	 */
	public static SubForm createItemScreen(int tickets) {
		SubForm sub = new SubForm(22);
		sub.selectedIndex = tickets;
		return sub;
	}
	/**
	 * Type 2 works like an info screen, except that choosing option 0 also opens the portal
	 * address in update.
	 */
	public static SubForm createYesNoScreen(String message) {
		SubForm form = createInfoScreen(message, "\u306f\u3044\t\u3044\u3044\u3048");
		form.screenType = 2;
		return form;
	}

	/**
	 * The art is drawn in fixed 240x240 coordinates. With gameMode 1 only the second prompt line
	 * is shown; otherwise a second line is added above it.
	 */
	private void drawQuitConfirm(Canvas2 g) {
		gameState.uiSheet.draw(g,27.0F,53.0F,9,24);
		g.setColor(Canvas2.rgb(blueColor[0], blueColor[1], blueColor[2]));
		g.drawString("\u30e1\u30c3\u30bb\u30fc\u30b8",120.0F,67.0F,34);
		g.setColor(Canvas2.rgb(blackColor[0], blackColor[1], blackColor[2]));
		if(gameState.gameMode==1) {
			g.drawString("\u30b2\u30fc\u30e0\u3092\u7d42\u4e86\u3057\u307e\u3059\u304b\uff1f",120.0F,120.0F,2);
		} else {
			g.drawString("\u72b6\u614b\u3092\u4fdd\u5b58\u3057\u3066",120.0F,104.0F,2);
			g.drawString("\u30b2\u30fc\u30e0\u3092\u7d42\u4e86\u3057\u307e\u3059\u304b\uff1f",120.0F,120.0F,2);
		}
		for(int i=0; i<choiceLabels.length; i++) {
			// Choices are 90 px apart around x 120, so two labels are centred at 75 and 165. The
			// highlight width is taken from the widest label.
			int centerX = 120-(choiceLabels.length-1)*90/2+i*90;
			if(i==yesNoChoice){
				Font font = g.getFont();
				int maxWidth = 0;
				for(int j=0; j<choiceLabels.length; j++) {
					int width = font.stringWidth(choiceLabels[j]);
					if(maxWidth<width) maxWidth = width;
				}
				int backgroundWidth = maxWidth+8;
				g.setColor(Canvas2.rgb(greenColor[0], greenColor[1], greenColor[2]));
				g.fillRect(centerX-backgroundWidth/2-5,154.0F,backgroundWidth+12,14.0F);
			}
			g.setColor(Canvas2.rgb(blackColor[0], blackColor[1], blackColor[2]));
			g.drawString(choiceLabels[i],centerX,155.0F,2);
			// Each touch area is 100x40 around its label and carries the plain index i as its
			// code.
			Sound.addArea(g,25,centerX-50,140,100,40,i);
		}
	}

	/**
	 * A value above 0 picks the filled frame. A value of 0 or less forces the style 1 art and adds
	 * a marker that bobs every 10 frames. A value of 99 or more adds a badge. The drawn count is
	 * capped at 99 in drawDailyGift.
	 */
	private void drawCardBox(Canvas2 g,int type,int value,int style,int x,int y,boolean showTouch) {
		if(value>0) gameState.uiSheet.draw(g,x,y,2,8);
		else gameState.uiSheet.draw(g,x,y,2,9);
		// card image
		if(style==0&&value>0) {
			// type*4 selects each item's group of cells, and animPhase adds 0 or 1 for the
			// two-frame animation. Example: type 1 with animPhase 1 draws cells 7 and 19.
			gameState.uiSheet.draw(g,x+2,y+10,13,animPhase+(type*4+2));
			gameState.uiSheet.draw(g,x+26,y+20,13,animPhase+(type*4+14));
		} else if(style==1||value<=0) {
			// In the empty or style 1 case the first layer uses a fixed cell, type*4+4, and only
			// the second layer animates.
			gameState.uiSheet.draw(g,x+2,y+10,13,type*4+4+0);
			gameState.uiSheet.draw(g,x+26,y+20,13,animPhase+(type*4+16));
			if(value<=0) {
				gameState.spriteSheet.drawCellCentered(g,x+22,y+28+frameCounter/10%2,18,34);
			}
		} else if(style==2&&value>0) {
			gameState.uiSheet.draw(g,x+2,y+10,13,animPhase+(type*4+4));
			gameState.uiSheet.draw(g,x+26,y+20,13,animPhase+(type*4+14));
		}
		if(value>=99) {
			gameState.spriteSheet.drawCellCentered(g,x+22,y+28+5,22,34);
		}
		gameState.spriteSheet.draw(g,x+2,y+40,17);
		// Draws the number inside the counter sprite at y+40. drawDailyGift caps it at 99 before
		// calling.
		gameState.drawNumber(g,5,value,x+2+6,y+40+2,2);
		if(showTouch) {
			// Code 0x20000|type reaches setOption's cursor case, so tapping a slot moves the
			// cursor to that item.
			Sound.addAreaWithEffect(g,10,x,y,44,57,0x20000 | type,HitArea.normal().margin(0,0,0,0));
		}
	}
	/**
	 * Type 9 opens the bet panel. init clamps the stored bet against coins and recovery rate
	 * before the first frame.
	 */
	public static SubForm createBetScreen() {
		SubForm sub = new SubForm();
		sub.screenType = 9;
		sub.cursor = 0;
		sub.blinkTimer = 0;
		return sub;
	}
	public static SubForm createNewCardScreen(int item) {
		SubForm sub = new SubForm(23);
		sub.selectedIndex = item;
		return sub;
	}
	public static SubForm createDialog(String message) {
		return createTextWindow(0, message);
	}
	/**
	 * Labels are tab-separated. Empty labels give a single default label. With one label the
	 * back key returns 0; with more it returns 1.
	 */
	public static SubForm createInfoScreen(String message, String labels) {
		SubForm sub = new SubForm();
		sub.screenType = 1;
		sub.titleText = message;
		sub.choiceLabels = StringUtil.split(labels.length()==0?"\u4e86\u89e3":labels, "\t", true, false);
		return sub;
	}

	/**
	 * In cardMode 0 the rows are 30 px apart with the highlight sized to the longer label. In
	 * cardMode 1 there are three rows 27 px apart. The touch areas carry the row index as their
	 * code.
	 */
	private void drawDoubleUpOffer(Canvas2 g) {
		gameState.uiSheet.draw(g,72.0F,75.0F,9,2);
		g.setColor(Canvas2.rgb(blueColor[0], blueColor[1], blueColor[2]));
		g.drawString("\u30c1\u30e3\u30ec\u30f3\u30b8\u3057\u307e\u3059\u304b\uff1f",154.0F,89.0F,34);
		g.setColor(Canvas2.rgb(blackColor[0], blackColor[1], blackColor[2]));
		if (cardMode==0) {
			int highlightWidth = g.getFont().stringWidth("\u30c0\u30d6\u30eb\u30a2\u30c3\u30d7\u3057\u306a\u3044")+6;
			g.setColorRgb(greenColor[0], greenColor[1], greenColor[2]);
			g.fillRect(102.0F,103+cursor*30+16,highlightWidth,20.0F);
			g.setColor(Canvas2.rgb(blackColor[0], blackColor[1], blackColor[2]));
			g.drawString("\u30c0\u30d6\u30eb\u30a2\u30c3\u30d7",104.0F,124.0F,1);
			g.drawString("\u30c0\u30d6\u30eb\u30a2\u30c3\u30d7\u3057\u306a\u3044",104.0F,154.0F,1);
			gameState.uiSheet.draw(g,84.0F,107+cursor*30+10,9,blinkPhase+14);
			for(int i=0; i<2; i++) {
				Sound.addArea(g,25,62,108+i*27+5-10,170,47,i);
			}
		} else {
			int highlightWidth = g.getFont().stringWidth("\u30c0\u30d6\u30eb\u30a2\u30c3\u30d7")+6;
			g.setColorRgb(greenColor[0], greenColor[1], greenColor[2]);
			g.fillRect(110.0F,103+cursor*27+5,highlightWidth,20.0F);
			g.setColor(Canvas2.rgb(blackColor[0], blackColor[1], blackColor[2]));
			g.drawString("\u30c0\u30d6\u30eb\u30a2\u30c3\u30d7",112.0F,111.0F,1);
			g.drawString("\u30cf\u30fc\u30d5\u30c0\u30d6\u30eb",112.0F,138.0F,1);
			g.drawString("\u3084\u3081\u308b",112.0F,165.0F,1);
			gameState.uiSheet.draw(g,87.0F,101+cursor*27+4,9,blinkPhase+14);
			Sound.addArea(g,25,62,98,170,29,0);
			Sound.addArea(g,25,62,130,170,27,1);
			Sound.addArea(g,25,62,157,170,29,2);
		}
	}

	/**
	 * The modulo runs before the page test, so pageRows must be above 0. Example: pageLength 7
	 * with pageRows 3 gives 3, 3 and 1 rows; pageLength 6 gives 3 on every page.
	 */
	private int rowsOnPage(int p) {
		int n = pageLength%pageRows;
		if(p<pageCount()-1) return pageRows;
		return n==0?pageRows:n;
	}
	/**
	 * The labels become the options of the bottom panel drawn by drawOptionPanel. init resets
	 * selectedIndex to 0.
	 */
	public static SubForm createTopicPage(String labels) {
		SubForm sub = new SubForm(25);
		if(labels!=null) sub.choiceLabels = StringUtil.split(labels, "\t", true, false);
		return sub;
	}

	private void drawItemPicker(Canvas2 g) {
		// Centres a 206x135 box and then shifts the origin by (-17,-53), so art drawn at fixed
		// coordinates such as 27,53 lands inside that box.
		GameUtil.centerOrigin(g,206,135);
		g.setOrigin(g.getOriginX()-17,g.getOriginY()-53);
		gameState.uiSheet.draw(g,27.0F,53.0F,9,1);
		g.setColor(Canvas2.rgb(blueColor[0], blueColor[1], blueColor[2]));
		g.drawString("\u3069\u308c\u3092\u4f7f\u3044\u307e\u3059\u304b\uff1f",120.0F,67.0F,34);
		for(int i=0; i<3; i++) {
			// The three slots are drawn at x 38, 98 and 158, 60 px apart, each with the tap area
			// that moves the cursor.
			drawCardSlot(g,i,gameState.playerResources.getSlot(i),cardStates[i],60*i+38,93,true);
		}
		// The pointer above the cursor is hidden only when all three slots have state 1.
		if (cardStates[0]!=1||cardStates[1]!=1||cardStates[2]!=1) {
			gameState.uiSheet.draw(g,60+cursor*60,100+animPhase,2,4);
		}
		String text = "\u30a2\u30a4\u30c6\u30e0\u306f\u3042\u308a\u307e\u305b\u3093";
		// The hint for the cursor's item is shown only when that slot holds stock, some slot holds
		// stock, and the cursor's state is not 1 with at least one slot not at 1. Otherwise one of
		// the two fixed notices is shown.
		if(gameState.playerResources.getSlot(cursor)>0&&(gameState.playerResources.getSlot(0)>0||gameState.playerResources.getSlot(1)>0||gameState.playerResources.getSlot(2)>0))
			text = (cardStates[cursor]!=1&&(cardStates[0]!=1 || cardStates[1]!=1 || cardStates[2]!=1)?hintMessages[cursor]:"\u30a2\u30a4\u30c6\u30e0\u4f7f\u7528\u6e08\u307f\u3067\u3059\u3002");
		if(cardStates[cursor]==0) g.setColor(Canvas2.rgb(blackColor[0], blackColor[1], blackColor[2]));
		else g.setColor(Canvas2.rgb(grayColor[0], grayColor[1], grayColor[2]));
		g.drawString(text,120.0F,160.0F,2);
	}

	private void drawInstallList(Canvas2 g) throws Exception {
		// Draws nothing while the clock read fails; update closes the screen in that case.
		if(PlayerResources.now()==-1L) return;
		// While the list slides in or out (steps 0 and 2), the screen just below it is drawn first
		// so it shows behind the moving panel. This happens only when this screen is at loop index
		// 2 or above.
		if(gameStep==0 || gameStep==2) {
			int screen = loop.indexOf(this);
			if(screen>1) {
				screen--;
				loop.getScreen(screen).render(g);
			}
		}
		focusIndex = cursor;
		// offsetX comes from the slide easing in update, so during steps 0 and 2 the whole panel
		// is drawn shifted to the right.
		int[] rect = GameUtil.alignRect(240,240,0,Dialogs.getDisplayWidth(),Dialogs.getDisplayHeight(),34);
		g.setOrigin(rect[0]+offsetX,rect[1]);
		drawFramedBox(g,0,0,240,240,Canvas2.rgb(35,96,101),Canvas2.rgb(115,217,230),GameUtil.color(118,201,230),GameUtil.color(64,137,230));
		boolean hasDailyBonus = hasDailyBonus();
		drawFramedBox(g,4,0,232,39,Canvas2.rgb(216,224,255),Canvas2.rgb(151,188,192),GameUtil.color(24,133,255),GameUtil.color(2,98,255));
		gameState.spriteSheet.draw(g,15.0F,36.0F,19);
		gameState.spriteSheet.draw(g,224.0F,36.0F,20);
		// The header switches between its two text sets every 60 updates of frameCounter.
		if(frameCounter/60%2==0) {
			String[] texts = { "\u30b2\u30fc\u30e0\u3092\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\u3057\u3066",
					"\u30c1\u30b1\u30c3\u30c8\u3092\u30b2\u30c3\u30c8\uff01\uff01" };
			Font font = g.getFont();
			// startX starts where a centred first line would begin. Each of the three segments
			// then advances it by its own width, so the pieces join into one centred line.
			int startX = (240-font.stringWidth(texts[0]))/2;
			for(int i=0; i<3; i++) {
				int color = Canvas2.rgb(255,255,255);
				int edge = Canvas2.rgb(2,146,177);
				String header = "";
				if(i==0) header = "\u30b2\u30fc\u30e0\u3092";
				else if(i==1) {
					header = "\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb";
					color = Canvas2.rgb(241,227,114);
					edge = Canvas2.rgb(109,101,14);
					// blinking word: skipped on every other phase
					if(frameCounter/10%2==0) {
						startX = font.stringWidth("\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb")+startX;
						continue;
					}
				} else if(i==2) header = "\u3057\u3066";
				g.setColor(color);
				g.drawStringOutlined(header,startX,6.0F,edge);
				startX = font.stringWidth(header)+startX;
			}
			for(int i=1; i<texts.length; i++) {
				g.setColorRgb(243,165,135);
				g.drawStringOutlined(texts[i],120.0F,20*i+1+frameCounter/10%2,Canvas2.rgb(125,43,12),2);
			}
		} else {
			String[] texts = { "\u307e\u305a\u306f\u7121\u6599\u30b2\u30fc\u30e0\u3067\u8a66\u3057\u3066\u307f\u3066\u306d!",
					"\u203bGoogle Play\u7248\u306e\u307f\u5bfe\u5fdc\u203b" };
			g.setColorRgb(209, 226, 255);
			for(int i=0; i<texts.length; i++) {
				g.drawString(texts[i], 120.0F, 17*i+5, 2);
			}
		}
		// visibleRows rows of 57 px with 1 px gaps. Three rows give 3*57+2 = 173. Rows step
		// by 58, which is the same pitch update uses for scrollOffset.
		int totalHeight = visibleRows*57+(visibleRows-1)*1;
		GameMenuScreen.drawScrollBar(g,totalHeight,pageCount(),visibleRows,topRow,scrollShade);
		g.setClip(4.0F,40.0F,244.0F,totalHeight);
		// The drag area is registered as kind 17, the kind handleInput treats as drag input. With
		// feature 17 it covers a 2000x2000 region; otherwise it covers only the list rectangle.
		if(Dialogs.hasFeature(17)) {
			Sound.addAreaWithEffect(g,17,-1000,-1000,2000,2000,0,HitArea.plain().flags(32));
		} else {
			Sound.addAreaWithEffect(g,17,4,40,224,totalHeight,0,HitArea.plain().flags(1));
		}
		int topIndex = topRow;
		for (int i=0; i<rowCount; i++) {
			int y = i*58+40+scrollOffset;
			// Rows more than one step outside topRow to topRow+visibleRows are skipped. Rows
			// partly scrolled into view are still drawn and then cut by the clip.
			if (i<topIndex-1||i>visibleRows+topIndex+1) continue;
			Stage stage = (Stage)listItems.items[i];
			g.drawImage(stage.image,4.0F,y);
			// Installed games (installState 0) are drawn a second time with an added colour and
			// then covered with the dim colour.
			if(stage.installState==0) {
				g.setAddColor(0,128,255);
				g.drawImage(stage.image,4.0F,y);
				g.clearAddColor();
			}
			int rowY = y+0;
			g.setColorRgb(62,101,136);
			g.fillRect(63.0F,rowY,165.0F,57.0F);
			g.setColorRgb(67,182,255);
			g.fillRect(64.0F,rowY+1,163.0F,55.0F);
			GameUtil.fillGradient(g,65,rowY+19,161,36,GameUtil.color(4,122,219),GameUtil.color(1,134,234),2);
			g.setColorRgb(0,34,148);
			g.fillRect(65.0F,rowY+2,161.0F,17.0F);
			g.setColor(GameMenuScreen.colorText);
			g.drawString(stage.mode==0?"\u7121\u6599":"\u6709\u6599",70.0F,rowY+5);
			g.drawString(stage.getTitle(),222.0F,rowY+5,4);
			if(stage.installState==1) g.setColorRgb(247,255,0);
			g.drawString(stage.installState==0?"\uff72\uff9d\uff7d\uff84\uff70\uff99\u6e08"
					:"\uff72\uff9d\uff7d\uff84\uff70\uff99\u3059\u308b",222.0F,rowY+40,4);
			if(stage.installState==0) GameUtil.fillRectColor(g,GameUtil.dimColor,63,rowY,165,57);
			g.setColorRgb(119,165,204);
			g.drawString(formatIndexed("\u6bce\u65e5\uff81\uff79\uff6f\uff84  +<0>\u679a\u3082\u3089\u3048\u308b!",stage.dailyTickets.getValue()),222.0F,rowY+22,4);
			if (i==cursor) gameState.spriteSheet.draw(g,230.0F,y+28,6);
			if (!tapCandidate) continue;
			// clip the touch area to the visible list
			int areaHeight = 57;
			// Cuts each tap area to the visible list, which runs from y 38 to 38+173+4 = 215. A
			// row at y 20 becomes y 38 with height 39; a row at y 180 keeps height 57-22 = 35.
			int topDiff = y-38;
			int botDiff = y+57-(totalHeight+38+4);
			if(topDiff<0) {
				y = 38;
				areaHeight = topDiff+57;
			} else if(botDiff>0) {
				areaHeight = 57-botDiff;
			}
			if(areaHeight<=0) continue;
			Sound.addAreaWithEffect(g,10,4,y,224,areaHeight,0x20000|i,HitArea.normal().flags(17).margin(0,0,0,0));
		}
		g.resetClip();
		drawFramedBox(g,5,215,126,22,Canvas2.rgb(218,228,255),Canvas2.rgb(178,198,255),GameUtil.color(44,91,172),GameUtil.color(19,52,148));
		GameUtil.updateDate();
		int currentMonth = GameUtil.getMonth();
		int currentDay = GameUtil.getDay();
		g.setColorRgb(255, 255, 255);
		// The remaining count shows 1 while the daily bonus is open and 0 after it has been
		// claimed.
		g.drawString(""+currentMonth+"\u6708"+currentDay+"\u65e5\u3000\u672c\u65e5\u3042\u3068"+(hasDailyBonus?1:0)+"\u56de",68.0F,226.0F,34);
		int bonusFill;
		int bonusShade;
		if(hasDailyBonus) {
			if(tickCounter/12%2==0) {
				bonusFill = GameUtil.color(229,210,28);
				bonusShade = GameUtil.color(210,192,22);
			} else {
				bonusFill = GameUtil.color(255,149,46);
				bonusShade = GameUtil.color(235,129,40);
			}
		} else {
			bonusFill = GameUtil.color(44,91,172);
			bonusShade = GameUtil.color(19,52,148);
		}
		drawFramedBox(g,133,215,103,22,Canvas2.rgb(218,228,255),Canvas2.rgb(178,198,255),bonusFill,bonusShade);
		String claimText;
		if(hasDailyBonus) {
			if(bonusCounter.getValue()>0) {
				claimText = "\uff81\uff79\uff6f\uff84"+bonusCounter.getValue()+"\u679a\u3046\u3051\u3068\u308b";
			} else {
				claimText = "\uff72\uff9d\uff7d\uff84\uff70\uff99 0\u4ef6";
			}
		} else {
			claimText = "\u307e\u305f\u660e\u65e5";
		}
		g.setColor(hasDailyBonus?Canvas2.rgb(255,253,117):Canvas2.rgb(255,255,255));
		if(hasDailyBonus) {
			g.drawStringOutlined(claimText,184.0F,226.0F,GameMenuScreen.colorEdge,34);
		} else {
			g.drawString(claimText,184.0F,226.0F,34);
		}
		if(hasDailyBonus) {
			// 1179649 is 0x120001, so setOption sets selectedIndex to 1. The next confirm then
			// opens the bonus claim instead of the store page.
			Sound.addAreaWithEffect(g,2,133,215,103,22,1179649,HitArea.normal().margin(0,0,0,0));
		}
		// The notice is drawn in screen coordinates, origin 0,0, and only during the slide-in step
		// when today's bonus is already used.
		if(gameStep==0) {
			if(!hasDailyBonus) {
				g.setOrigin(0,0);
				int noticeX = Dialogs.getDisplayWidth()/2-115;
				drawFramedBox(g,noticeX,5,231,22,Canvas2.rgb(218,228,255),Canvas2.rgb(178,198,255),GameUtil.color(44,91,172),GameUtil.color(19,52,148));
				g.setColor(GameMenuScreen.colorText);
				g.drawString("\u65e5\u4ed8\u306f\u660e\u3051\u65b9\u3053\u308d\u306b\u5909\u66f4\u3055\u308c\u308b\u3088",noticeX+115,16.0F,34);
			}
		}
	}

	/**
	 * Type 12 returns the chosen row 0 to 2 in lastResult, or -1 when backed out.
	 */
	public static SubForm createGameSelect() {
		SubForm sub = new SubForm();
		sub.screenType = 12;
		sub.cursor = 0;
		sub.blinkTimer = 0;
		return sub;
	}

	/**
	 * One row per tier, worth 3, 2 and 1 tickets. Example: counts {2,1,4} give subtotals 6, 2 and
	 * 4 and a total of 12.
	 */
	private void drawBonusSummary(Canvas2 g) {
		GameUtil.centerOrigin(g,150,114);
		drawFramedBox(g,23,0,105,24,Canvas2.rgb(218,228,255),Canvas2.rgb(178,198,255),GameUtil.color(44,91,172),GameUtil.color(19,52,148));
		int currentMonth = GameUtil.getMonth();
		int currentDay = GameUtil.getDay();
		g.setColorRgb(255,255,255);
		g.drawString(currentMonth+"\u6708"+currentDay+"\u65e5\u3000\u3042\u30681\u56de",75.0F,12.0F,34);
		drawFramedBox(g,0,29,150,90,Canvas2.rgb(218,228,255),Canvas2.rgb(178,198,255),GameUtil.color(44,91,172),GameUtil.color(19,52,148));
		g.setColor(GameMenuScreen.colorText);
		for(int i=0; i<3; i++) {
			int y = i*15+34;
			g.drawString(formatIndexed("\uff81\uff79\uff6f\uff84<0>\u679a\uff71\uff8c\uff9f\uff98",3-i),5.0F,y);
			gameState.drawNumberText(g,24,"\u00d7",installedCounts[i],"",105,y+1,1,4);
			int subtotal = installedCounts[i]*(3-i);
			int numberWidth = gameState.drawNumberText(g,24,"",subtotal,"",145,y+1,0,4);
			gameState.spriteSheet.drawCellCentered(g,145-numberWidth-2,y-2,15,4);
		}
		int labelWidth = g.getFont().stringWidth("\u5408\u8a08");
		int totalWidth = labelWidth+4+20+5+gameState.numberWidth(bonusCounter.getValue());
		g.drawString("\u5408\u8a08",75-totalWidth/2,81.0F);
		gameState.spriteSheet.draw(g,labelWidth+(75-totalWidth/2)+4,79.0F,15);
		gameState.drawNumber(g,24,bonusCounter.getValue(),totalWidth/2+75,82,4);
		int buttonWidth = g.getFont().stringWidth("\u4eca\u65e5\u306e\u5206\u3092\u3046\u3051\u3068\u308b")+10;
		int buttonX = 75-buttonWidth/2;
		g.setColor(GameMenuScreen.colorCursor);
		g.fillRect(buttonX,96.0F,buttonWidth,18.0F);
		g.setColor(GameMenuScreen.colorEdge);
		g.drawString("\u4eca\u65e5\u306e\u5206\u3092\u3046\u3051\u3068\u308b",buttonX+5,99.0F);
		gameState.spriteSheet.draw(g,buttonX+buttonWidth+5,106.0F,6);
		// 131072 is 0x20000, so a tap sets the cursor through setOption, while the claim itself is
		// done by saveAndSubmit on the confirm key.
		Sound.addAreaWithEffect(g,10,buttonX,96,buttonWidth,18,131072,HitArea.create(16));
	}

	/**
	 * Shown only while extraLines is set and dialogTimer has not reached -1. dialogTimer starts at
	 * 0, and update counts it past 40 and then sets -1, so the panel lasts about 41 frames before
	 * the recommend bar replaces it.
	 */
	private void drawHintPanel(Canvas2 g) {
		if(extraLines!=null&&dialogTimer!=-1) {
			// The panel is placed in screen coordinates, so the caller's origin is saved and
			// restored around it.
			int ox = g.getOriginX();
			int oy = g.getOriginY();
			g.setOrigin(0,0);
			int panelX = screenWidth/2-115;
			int panelY = screenHeight-78;
			GameUtil.setAlpha(g,224);
			GameUtil.drawPanel(g,panelX,panelY,230,76,GameUtil.color(43,168,156),GameUtil.color(255,255,255),GameUtil.color(56,192,184));
			GameUtil.resetAlpha(g);
			g.setColorRgb(255,252,2);
			g.drawStringOutlined("\uff79\uff9e\uff70\uff91\u306e\uff8b\uff9d\uff84",panelX+115,panelY+14,GameMenuScreen.colorEdge,2);
			g.setColor(GameMenuScreen.colorText);
			for(int i=0; i<extraLines.length; i++) {
				g.drawStringOutlined(extraLines[i],panelX+115,panelY+30+i*16,GameMenuScreen.colorEdge,2);
			}
			g.setOrigin(ox,oy);
		}
	}

	/**
	 * Three recommended games, 70 px apart from x 21. Tags 2000 to 2002 are mapped back through
	 * recommendedIndices in handleInput.
	 */
	private void drawRecommendBar(Canvas2 g) {
		int ox = g.getOriginX();
		int oy = g.getOriginY();
		// The bar is anchored 79 px above the bottom of the screen: a 16 px title strip followed
		// by 57x57 game images starting at y 19.
		g.setOrigin(0,screenHeight-79);
		GameUtil.fillRectColor(g,GameUtil.color(17,148,200),0,0,240,16);
		g.setColor(GameMenuScreen.colorText);
		g.drawStringOutlined("\u30aa\u30b9\u30b9\u30e1\u30b2\u30fc\u30e0",120.0F,8.0F,GameUtil.color(16,74,170),34);
		for(int i=0; i<recommendedIndices.length; i++) {
			int index = recommendedIndices[i];
			Stage stage = stageTable.stages[index];
			int x = i*70+21;
			g.drawImage(stage.image,x,19.0F);
			Sound.addAreaWithEffect(g,10,x,19,57,57,i+2000,HitArea.normal().margin(0,0,0,0));
		}
		g.setOrigin(ox,oy);
	}

	public static Object[] emptyArray() {
		if(LocaleUtil.isJapanese()) {}
		return null;
	}
	private void drawDailyGift(Canvas2 g) {
		// The table column 3 flag lifts the menu by 30 px to make room for the recommend bar drawn
		// below it.
		GameUtil.centerOriginIn(g,172,123,screenTable[screenType][3]==1?-30:0,Dialogs.getDisplayHeight());
		// The date and label are drawn either side of x 76 to 87, using right and left anchors.
		GameUtil.drawButton(g,21,0,130,27,GameUtil.color(255,234,234),GameUtil.color(0,0,0));
		g.setColorRgb(255,234,234);
		g.drawString(formatArgs("<0>\u6708<1>\u65e5",GameUtil.getMonth()+"\t"+GameUtil.getDay()),76.0F,13.0F,36);
		g.drawString("\uff8e\uff9e\uff70\uff85\uff7dGET",87.0F,13.0F,32);
		for(int i=0; i<3; i++) {
			int x = i*60+4;
			g.setColor(GameMenuScreen.colorText);
			g.fillRect(x+2,43.0F,40.0F,49.0F);
			int count = gameState.playerResources.getSlot(i);
			// Each count eases from its stored value to 5 more over 20 steps of introTimer and is
			// capped at 99. A stored 3 climbs to 8 as introTimer reaches 20.
			drawCardBox(g,i,GameMenuScreen.minInt(Easing.interpolate(count,count+5,20,introTimer,80),99),0,x,36,false);
		}
		for(int i=0; i<3; i++) {
			int x = i*60+0;
			GameUtil.drawButton(g,x,96,52,27,GameUtil.color(255,234,234),GameUtil.color(0,0,0));
			g.setColorRgb(255,234,234);
			g.drawString(formatIndexed("+<0>\u56de",5),x+26,109.0F,34);
		}
		// Sound mode 2 is also set by the dialog, pop-in and single-choice screens.
		Sound.setMode(2);
	}

	private boolean updateSaveScreen() {
		boolean result = true;
		// Step 0 only advances, so the save runs on the following update and the screen can appear
		// with its first message before that.
		if(saveStep==0) {
			saveStep = 1;
		} else if(saveStep==1) {
			try {
				gameState.cardBattleView.updateTimer();
				gameState.save();
				resultMessage = "\u30b2\u30fc\u30e0\u30bb\u30fc\u30d6\u5b8c\u4e86";
			} catch (Exception e) {
				// A failed save is not rethrown; its exception text is appended to the message and
				// the screen still moves to step 2.
				resultMessage = "\u30bb\u30fc\u30d6\u306b\u5931\u6557\u3057\u307e\u3057\u305f"+e;
			}
			saveStep = 2;
		} else if (saveStep==2&&gameState.isCommandOrKey(3, 0x100000)) {
			app.quit();
		}
		return result;
	}
	/**
	 * Always returns true unless close() is reached. Up and down wrap the cursor over three rows.
	 */
	private boolean updateOptionKeys() {
		boolean result = true;
		tickCounter = (tickCounter+1)%20;
		if(uiManager.isRepeat(0x20000)) {
			cursor = (cursor-1+3)%3;
		}
		if(uiManager.isRepeat(0x80000)) {
			cursor = (cursor+1)%3;
		}
		// The three settings are copied to a local array so that one wrap formula serves all rows.
		// Each change is written back only to the row that moved.
		int[] settings = {gameState.saveData.settings[23],gameState.saveData.settings[3],gameState.saveData.settings[4]};
		int[] range = {2,6,6};
		int n = settings[cursor];
		if(uiManager.isRepeat(0x10000)) {
			// Wraps within the row's range: volume 0 stepped left becomes 5, and the screen option
			// 1 stepped right becomes 0.
			settings[cursor] = (settings[cursor]-1+range[cursor])%range[cursor];
		}
		if(uiManager.isRepeat(0x40000)) {
			settings[cursor] = (settings[cursor]+1)%range[cursor];
		}
		if(n!=settings[cursor]) {
			if(cursor==0) {
				gameState.saveData.settings[23] = settings[cursor];
				uiManager.setSmallScreen(gameState.saveData.settings[23]==0);
			}
			SoundPlayer player = SoundPlayer.getInstance();
			if(cursor==1) {
				gameState.saveData.settings[3] = settings[cursor];
				// Volume steps 0 to 5 are scaled by 51 to 0..255, and step 0 also mutes that
				// channel.
				player.setVolume(0, gameState.saveData.settings[3]*51);
				player.setMute(0, gameState.saveData.settings[3]==0);
				player.applyVolume();
			} else if(cursor==2) {
				gameState.saveData.settings[4] = settings[cursor];
				player.setVolume(1, gameState.saveData.settings[4]*51);
				player.setMute(1, gameState.saveData.settings[4]==0);
				player.applyVolume();
				player.playSe(GameMenuScreen.seIds[3]);
			}
		}
		if(gameState.isCommandOrKey(3,0x100000)) {
			try {
				// A failed slot write is ignored so the screen still closes.
				gameState.writeSaveSlot();
			} catch (Exception e) { }
			result = close();
		}
		return result;
	}

	/**
	 * True when no claim time is stored (Long.MIN_VALUE), or when the local midnight after the
	 * stored time has passed (msUntilTomorrow zero or less).
	 */
	private boolean hasDailyBonus() {
		long timestamp = gameState.playerResources.getEnergyTimestamp();
		if(timestamp==Long.MIN_VALUE) {
			return true;
		}
		return PlayerResources.msUntilTomorrow(timestamp)>0L ? false:true;
	}

	/**
	 * Builds one Counter per tier with the same weights as the type 20 init, so the list total
	 * always equals bonusCounter. Always returns true.
	 */
	private boolean initBonusCounts() {
		bonusCounter = new Counter(0);
		listItems = new ObjectList();
		for (int i=0; i<installedCounts.length; i++) {
			Counter count = new Counter(installedCounts[i]*(3-i));
			listItems.add(count);
			bonusCounter.add(count.getValue());
		}
		return true;
	}
	private boolean saveAndSubmit() throws IOException {
		boolean ret;
		// On confirm the steps run in order: stamp the focused game's last claim, sum the tier
		// counters, stamp the energy time (which makes hasDailyBonus false until the next local
		// midnight), add the tickets, close, save, and finally open the type 22 reward with the
		// total.
		if (uiManager.isPressed(0x100000)) {
			if (selectedGame!=null) {
				selectedGame.lastClaim.setTime(PlayerResources.now());
			}
			Counter rewardCount = new Counter(0);
			for (int i=0; i<listItems.size; i++) {
				Counter count = (Counter)listItems.items[i];
				rewardCount.add(count.getValue());
			}
			gameState.playerResources.setEnergyTimestamp(PlayerResources.now());
			gameState.playerResources.addStamina(rewardCount.getValue());
			close();
			SaveManager.getInstance().save();
			ret = open(createItemScreen(bonusCounter.getValue()));
		} else {
			// Back closes. Otherwise the result is true and the screen stays open.
			ret = gameState.isCommand(3) ? close() : true;
		}
		return ret;
	}

	private boolean updateBonusAnim() {
		boolean result = true;
		animTimer--;
		if(animTimer<=0) {
			animTimer = 10;
			animPhase = animPhase+1&0x1;
		}
		// Step 0 holds for 16 updates; tickCounter passes 15 on the sixteenth and is clamped. Step
		// 1 then runs introTimer to 20, the same 20 steps drawDailyGift eases over.
		if(gameStep==0) {
			tickCounter++;
			if(tickCounter>15) {
				tickCounter = 15;
				gameStep = 1;
			}
		} else if(gameStep==1) {
			introTimer++;
			if(introTimer>20) {
				introTimer = 20;
				// The confirm key is only read after the count-up finishes. It then adds the 5
				// charges per slot that the animation showed.
				if(uiManager.isPressed(0x100000)) {
					for(int i=0; i<3; i++) {
						gameState.playerResources.addSlotCharge(i,5);
					}
					result = close();
				}
			}
		}
		return result;
	}

	private int rowsOnCursorPage() {
		return rowsOnPage(cursorPos.row);
	}
	/**
	 * Returns pageCount() when the cursor column fits on the last page, and pageCount()-1
	 * otherwise. Callers snap the column when it is smaller. With pageLength 7 and pageRows 3,
	 * column 2 gives 2, which is below 3.
	 */
	private int hasMorePagesValue() {
		return cursorPos.column<rowsOnPage(pageCount()-1)?pageCount():pageCount()-1;
	}
	/**
	 * Ceiling division with 0 for an empty grid. Example: 7 items at 3 per page give 3 pages.
	 */
	private int pageCount() {
		int pc = 0;
		if(pageRows==0) {
			pc = 0;
		} else if(pageLength%pageRows>0) {
			pc = pageLength/pageRows +1;
		} else {
			pc = pageLength/pageRows;
		}
		return pc;
	}

	@Override
	public final void render(Canvas2 g) throws Exception {
		// The per-type y offset from the table is added only when the bottom screen of the loop is
		// cardBattleView.
		int baseY = this.offsetY;
		if(this.loop.getScreen(0)==gameState.cardBattleView)
				baseY+= screenTable[this.screenType][2];
		g.setOrigin(offsetX,baseY);
		try {
			screenWidth = Dialogs.getDisplayWidth();
			screenHeight = Dialogs.getDisplayHeight();
			try {
				// During a delay the screen below is drawn instead. If that screen is a SubForm
				// its firstFrame is cleared so it actually draws. Any exception from it is
				// swallowed.
				if(delayFrames>0) {
					int screen = loop.indexOf(this);
					if(screen>0) {
						screen--;
						Screen prevScreen = loop.getScreen(screen);
						if(prevScreen.getType()==4) ((SubForm)prevScreen).firstFrame = false;
						prevScreen.render(g);
					}
				}
			} catch (Exception ex) {
			}
			// Nothing of this screen is drawn before its first update or during a delay. The
			// finally block still resets the origin.
			if(firstFrame||delayFrames>0) {
				return;
			}
			// Centres a 240x240 design area. On a 320x480 display the origin is (40,120).
			g.setOrigin((Dialogs.getDisplayWidth()-240)/2,(Dialogs.getDisplayHeight()-240)/2);
			// Only the topmost screen draws the dim backdrop, and it clears loop.dimPending so the
			// backdrop is drawn once rather than once per stacked screen.
			if(loop.dimPending&&screenTable[screenType][4]==1) {
				if(GameMenuScreen.isTop(this)) {
					loop.dimPending = false;
					int ox = g.getOriginX();
					int oy = g.getOriginY();
					g.setOrigin(0,0);
					GameUtil.drawTiled(g,GameMenuScreen.getInstance().spriteSheet.anims[13],0,Dialogs.getDisplayWidth(),Dialogs.getDisplayHeight(),16);
					g.setOrigin(ox,oy);
				}
			}
			if(screenType!=1&&screenType!=2) {
				if(screenType==0) {
					gameState.uiSheet.draw(g,17.0F,53.0F,9,22);
					g.setColor(Canvas2.rgb(blueColor[0], blueColor[1], blueColor[2]));
					g.drawString("\u4f1a\u8a71\u30a6\u30a3\u30f3\u30c9\u30a6",120.0F,67.0F,34);
					messageWindow.paint(g,32.0F,90.0F);
					if(messageWindow.isFinished()) {
						gameState.spriteSheet.anims[10].draw(g,205.0F,156.0F,gameState.spriteSheet.image);
					}
					gameState.uiSheet.draw(g,183.0F,163.0F,9,blinkPhase+12);
					gameState.uiSheet.draw(g,171.0F,160.0F,9,23);
					Sound.setMode(2);
				} else if(screenType==13) {
					GameUtil.centerOrigin(g,226,158);
					if(JapanLobiLauncher.getInstance().isJapan()) {
						GameUtil.drawButton(g,0,-22,98,21,GameUtil.color(9,78,20),GameUtil.color(33,171,62));
						g.setColor(GameMenuScreen.colorText);
						GameUtil.beginShadow(g);
						g.drawString("\u30c1\u30e3\u30c3\u30c8",49.0F,-11.0F,34);
						GameUtil.endShadow(g);
						Sound.addArea(g, 4, 0, -22, 98, 21, 1);
					}
					GameUtil.drawPanel(g,0,0,226,158,GameUtil.color(60,102,75),GameUtil.color(196,255,218),GameUtil.color(151,206,166));
					for(int i=0; i<6; i++) {
						int x = buttonRects[i][0];
						int y = buttonRects[i][1];
						int size = buttonRects[i][2];
						int btnWidth = buttonSizes[size][0];
						int btnHeight = buttonSizes[size][1];
						int bX = x+12;
						int bY = y+5;
						gameState.spriteSheet.draw(g,bX,bY,16,size);
						g.setColorRgb(236,252,245);
						g.drawStringOutlined(buttonLabels[i],btnWidth/2+bX,btnHeight/2+bY,GameUtil.color(19,120,75),34);
						Sound.addAreaWithEffect(g,10,bX,bY,btnWidth,btnHeight,0x20000 | i,HitArea.normal().margin(0,0,0,0));
					}
				} else if(screenType==14) {
					gameState.uiSheet.draw(g,27.0F,53.0F,9,24);
					g.setColor(Canvas2.rgb(blueColor[0], blueColor[1], blueColor[2]));
					g.drawString("\u30e1\u30c3\u30bb\u30fc\u30b8",120.0F,67.0F,34);
					g.setColor(Canvas2.rgb(blackColor[0], blackColor[1], blackColor[2]));
					g.drawString(resultMessage,120.0F,120.0F,2);
					// The choice highlight is drawn only after the save finishes (step 2), which
					// is also when update starts accepting the confirm key.
					if(saveStep==2) {
						Font font = g.getFont();
						int maxWidth = 0;
						for(int i=0; i<choiceLabels.length; i++) {
							int width = font.stringWidth(choiceLabels[i]);
							if(maxWidth<width) maxWidth = width;
						}
						int boxWidth = maxWidth+8;
						g.setColor(Canvas2.rgb(greenColor[0], greenColor[1], greenColor[2]));
						g.fillRect(120-boxWidth/2-5,154.0F,boxWidth+12,14.0F);
						Sound.setMode(2);
					}
					g.setColor(Canvas2.rgb(blackColor[0], blackColor[1], blackColor[2]));
					g.drawString(choiceLabels[0],120.0F,155.0F,2);
				} else if(screenType==15) {
					GameUtil.centerOrigin(g,206,135);
					g.setOrigin(g.getOriginX()-17,g.getOriginY()-53);
					gameState.uiSheet.draw(g,17.0F,53.0F,9,18);
					g.setColor(Canvas2.rgb(blueColor[0], blueColor[1], blueColor[2]));
					g.drawString("\u8a2d\u5b9a\u5909\u66f4",120.0F,67.0F,34);
					g.setColor(Canvas2.rgb(greenColor[0], greenColor[1], greenColor[2]));
					for(int i=0; i<tabNames.length; i++) {
						int y = 91+i*24;
						if(i==cursor) {
							g.setColorRgb(greenColor[0], greenColor[1], greenColor[2]);
							g.fillRect(35.0F,y-1,38.0F,14.0F);
						}
						Sound.addArea(g,6,-120,y-6,186,24,0x20000 | i);
						g.setColorRgb(30, 30, 30);
						g.drawString(tabNames[i],36.0F,y);
						if(i!=1&&i!=2) {
							for(int j=0; j<tabOptions[i].length; j++) {
								if(j==gameState.saveData.settings[23]) {
									g.setColorRgb(greenColor[0], greenColor[1], greenColor[2]);
									g.fillRect(j*60+88-1,y-1,55.0F,14.0F);
								}
								g.setColorRgb(30, 30, 30);
								g.drawString(tabOptions[i][j],j*60+115,y,2);
								int flag;
								if(tabToggles[i]) {
									flag = (j+1)%2;
								} else {
									flag = j;
								}
								if(j==0) {
									// The link code 0x20000|(j+10) reaches setOption's 0x20000
									// case for type 15, where low values of 10 or more set the
									// screen option. j 0 stores 0 and j 1 stores 1.
									Sound.addAreaWithEffect(g,6,66,y-6,82,24,tabFlags[i] | flag & 0xFFFF,HitArea.normal().link(0x20000 | j+10));
								} else {
									Sound.addAreaWithEffect(g,6,147,y-6,120,24,tabFlags[i] | flag & 0xFFFF,HitArea.normal().link(0x20000 | j+10));
								}
							}
						} else {
							g.setColor(Canvas2.rgb(30, 30, 30));
							if(i==1) g.drawValue(gameState.saveData.settings[3],y);
							else if(i==2) g.drawValue(gameState.saveData.settings[4],y);
							// 65552 is 0x10000 with 16 and 65554 is 0x10000 with 18. setOption's
							// 0x10000 case presses 1<<val, which gives the 0x10000 and 0x40000
							// keys that updateOptionKeys treats as decrease and increase.
							Sound.addAreaWithEffect(g,21,65,y-6,50,24,0x20000 | i,HitArea.normal().link(65552));
							Sound.addAreaWithEffect(g,20,187,y-6,80,24,0x20000 | i,HitArea.normal().link(65554));
							Sound.addAreaWithEffect(g,19,121,y-6,62,24,tabFlags[i],HitArea.slider().flags(4).link(0x20000 | i));
						}
					}
					if(cursor == 0) {
						g.setColor(Canvas2.rgb(30, 30, 30));
						g.drawString("\u901f\u5ea6\u512a\u5148\u306b\u3059\u308b\u3068\u4e00\u90e8\u306e\u6f14\u51fa\u3084",35.0F,165.0F,17);
						g.drawString("\u8868\u793a\u304c\u524a\u9664\u3055\u308c\u307e\u3059",35.0F,180.0F,17);
					} else if(cursor == 1 || cursor == 2) {
						g.setColor(Canvas2.rgb(textColor[0], textColor[1], textColor[2]));
						g.drawString("\u30b2\u30fc\u30e0\u4e2d\u306e\u30dc\u30ea\u30e5\u30fc\u30e0\u3092",55.0F,165.0F);
						g.drawString("\u8a2d\u5b9a\u3057\u307e\u3059",55.0F,180.0F);
					}
				} else if(screenType==16) {
					GameUtil.centerOrigin(g,182,180);
					g.setOrigin(g.getOriginX()-29,g.getOriginY()-30);
					gameState.uiSheet.draw(g,29.0F,30.0F,9,19);
					g.setColor(Canvas2.rgb(blueColor[0], blueColor[1], blueColor[2]));
					g.drawString("\u7d71\u8a08\u30c7\u30fc\u30bf "+(statPage+1)+"/4",120.0F,44.0F,34);
					// blinkTimer%20/5 moves each arrow 0 to 3 px outward and back as blinkTimer
					// counts.
					Sound.addArrow(g,59-blinkTimer%20/5,43,gameState.spriteSheet.anims[4],3,16);
					Sound.addArrow(g,blinkTimer%20/5+178,43,gameState.spriteSheet.anims[4],1,18);
					if(statPage==0) {
						g.setColor(Canvas2.rgb(blackColor[0], blackColor[1], blackColor[2]));
						for(int i=0; i<4; i++) {
							g.drawString(statLabels[statPage][i],49.0F,73+i*30,1);
							g.drawString(statUnits[statPage][i],180.0F,87+i*30,1);
							g.drawString(GameMenuScreen.formatNumber(statValues[statPage][i]),179.0F,87+i*30,4);
						}
					} else if(statPage==1) {
						g.setColor(Canvas2.rgb(blackColor[0], blackColor[1], blackColor[2]));
						for(int i=0; i<4; i++) {
							g.drawString(statLabels[statPage][i],49.0F,73+i*30,1);
							g.drawString(statUnits[statPage][i],180.0F,87+i*30,1);
						}
						g.drawString(GameMenuScreen.formatNumber(statValues[statPage][0]),179.0F,87.0F,4);
						// The average is stored in tenths and printed as whole.tenth: 123 prints
						// as 12.3.
						g.drawString((int)(statValues[statPage][1]/10L)+"."+(int)(statValues[statPage][1]%10L),179.0F,117.0F,4);
						g.drawString(GameMenuScreen.formatNumber(statValues[statPage][2]),179.0F,147.0F,4);
						g.drawString(GameMenuScreen.formatNumber(statValues[statPage][3]),179.0F,177.0F,4);
					} else if(statPage==2) {
						g.setColor(Canvas2.rgb(blackColor[0], blackColor[1], blackColor[2]));
						for(int i=0; i<4; i++) {
							g.drawString(statLabels[statPage][i],49.0F,73+i*30,1);
							g.drawString(statUnits[statPage][i],180.0F,87+i*30,1);
							g.drawString(GameMenuScreen.formatNumber(statValues[statPage][i]),179.0F,87+i*30,4);
						}
					} else if(statPage==3) {
						g.setColor(Canvas2.rgb(blackColor[0], blackColor[1], blackColor[2]));
						for(int i=0; i<2; i++) {
							g.drawString(statLabels[statPage][i],49.0F,73+i*30,1);
							g.drawString(statUnits[statPage][i],180.0F,87+i*30,1);
							g.drawString(GameMenuScreen.formatNumber(statValues[statPage][i]),179.0F,87+i*30,4);
						}
					}
				} else if(screenType==17) {
					GameUtil.centerOrigin(g,186,180);
					g.setOrigin(g.getOriginX()-27,g.getOriginY()-30);
					gameState.uiSheet.draw(g,27.0F,30.0F,9,20);
					g.setColor(Canvas2.rgb(blueColor[0], blueColor[1], blueColor[2]));
					g.drawString("\u904a\u3073\u65b9 "+(pageIndex+1)+"/"+gameState.howToPages.length,120.0F,44.0F,34);
					Sound.addArrow(g,54-tickCounter%20/5,43,gameState.spriteSheet.anims[4],3,16);
					Sound.addArrow(g,tickCounter%20/5+183,43,gameState.spriteSheet.anims[4],1,18);
					// A large area with code 999 covers the lower page.
					Sound.addArea(g,2,0,113,240,200,999);
					// The last how-to page replaces the text window with fixed art and credits.
					// The letter sprites alternate blinkPhase and its opposite so that
					// neighbouring letters bob in turn.
					if(pageIndex==gameState.howToPages.length-1) {
						int phase = blinkPhase;
						int otherPhase = blinkPhase+1&1;
						gameState.uiSheet.draw(g,90.0F,phase+113,1,29);
						gameState.uiSheet.draw(g,104.0F,otherPhase+113,1,30);
						gameState.uiSheet.draw(g,118.0F,phase+113,1,31);
						gameState.uiSheet.draw(g,132.0F,otherPhase+113,1,32);
						gameState.cards.draw(g,69.0F,108.0F,2,11);
						gameState.cards.draw(g,57.0F,109.0F,2,10);
						gameState.cards.draw(g,152.0F,108.0F,2,0);
						gameState.cards.draw(g,168.0F,109.0F,2,8);
						g.setColor(Canvas2.rgb(textColor[0], textColor[1], textColor[2]));
						g.drawString("\u3053\u306e\u30b2\u30fc\u30e0\u306b\u3064\u3044\u3066",120.0F,80.0F,2);
						g.drawString("\u30ab\u30fc\u30c9\u30c1\u30a7\u30f3\u30b8\u7267\u5834",120.0F,152.0F,2);
						g.drawString("(C)\u30b5\u30f3\u30d7\u30eb\u5de5\u623f",120.0F,168.0F,2);
					} else {
						messageWindow.paint(g,48.0F,70.0F);
					}
				} else if(screenType==18) {
					drawQuitConfirm(g);
				} else if(screenType==9) {
					int bet = gameState.loadedData.values[1];
					long coins = gameState.loadedData.longValues[0];
					GameUtil.centerOrigin(g,168,126);
					GameUtil.drawShadow(g);
					if(bonusReady) {
						gameState.spriteSheet.draw(g,-15.0F,-69.0F,25);
						g.setColorRgb(255,242,158);
						g.drawString("\uff7d\uff8d\uff9f\uff7c\uff6c\uff99\uff81\uff6c\uff9a\uff9d\uff7c\uff9e(1\u65e51\u56de)",84.0F,-57.0F,34);
						g.setColorRgb(94,84,29);
						Font font = g.getFont();
						int fontSize = font.getSize();
						GameUtil.setFontSize(g,font,20);
						g.drawStringOutlined(""+gameState.playerResources.getEnergyScore(),62.0F,-18.0F,GameUtil.color(255,217,126),68);
						GameUtil.setFontSize(g,font,fontSize);
						g.drawStringOutlined("\u679a BET\u3067\u6311\u3080!",63.0F,-18.0F,GameUtil.color(255,217,126),65);
						Sound.addAreaWithEffect(g,10,-15,-53,198,46,131074,HitArea.create(16).margin(0,0,0,0));
					}
					GameUtil.drawPanel(g,0,0,168,126,GameUtil.color(60,102,75),GameUtil.color(196,255,218),GameUtil.color(151,206,166));
					g.setColorRgb(222,247,231);
					g.fillRect(3.0F,3.0F,162.0F,21.0F);
					g.setColor(Canvas2.rgb(blueColor[0], blueColor[1], blueColor[2]));
					g.drawString("\u30b3\u30a4\u30f3\u3092\u4f55\u679a\u4f7f\u3044\u307e\u3059\u304b\uff1f",84.0F,13.0F,34);
					gameState.uiSheet.draw(g,33.0F,41.0F,9,4);
					gameState.uiSheet.draw(g,33.0F,66.0F,9,5);
					g.setColor(Canvas2.rgb(greenColor[0], greenColor[1], greenColor[2]));
					g.fillRect(100.0F,35.0F,35.0F,20.0F);
					gameState.drawValue(g,3,"",bet,"",129,40,4);
					gameState.drawValue(g,3,"",coins,"",129,65,4);
					// The marker appears once the bet has reached the lower of the recovery rate
					// and the coin count, which is the most the right key allows.
					if(bet>=GameMenuScreen.minLong(gameState.playerResources.getRecoveryRate(),gameState.loadedData.longValues[0])) {
						gameState.spriteSheet.draw(g,120.0F,tickCounter/10%2+23,22);
					}
					// An arrow is drawn only while the bet can move in its direction. When an
					// arrow disappears its held key is released once, so key repeat stops at the
					// limit.
					if(bet>1) {
						Sound.addArrowWithEffect(g,23,87-tickCounter%20/5,44,gameState.spriteSheet.anims[4],3,16,
							HitArea.normal().margin(40,20,30,20));
						leftHeld = true;
					} else if(leftHeld) {
						uiManager.release(0x10000);
						leftHeld = false;
					}
					if(bet<coins&&bet<gameState.playerResources.getRecoveryRate()) {
						Sound.addArrowWithEffect(g,23,tickCounter%20/5+143,44,gameState.spriteSheet.anims[4],1,18,
							HitArea.normal().margin(20,40,30,20));
						rightHeld = true;
					} else if(rightHeld) {
						uiManager.release(0x40000);
						rightHeld = false;
					}
					buttonHeld = false;
					gameState.uiSheet.drawCellCentered(g,84.0F,86.0F,22,2);
					g.setColor(Canvas2.rgb(0,0,60));
					g.drawStringOutlined("\u30b9\u30bf\u30fc\u30c8",84.0F,102.0F,GameMenuScreen.colorText,34);
					// Code 0x20000 selects cursor 0 (start). 0x20001 selects cursor 1 (rank up),
					// and 131074 (0x20002) selects cursor 2 (the bonus challenge). Update acts on
					// the cursor when confirm is pressed.
					Sound.addArea(g,10,0,77,168,50,0x20000);
					if(gameState.playerResources.getEnergy()<100) {
						gameState.spriteSheet.drawCellCentered(g,84.0F,127.0F,23,2);
						g.setColor(GameMenuScreen.colorEdge);
						if(gameState.playerResources.isDailyReady()) {
							g.drawStringOutlined(formatArgs("\uff7a\uff72\uff9d<0>\u679a\u3067",GameMenuScreen.formatNumber(gameState.playerResources.getEnergyReward())),84.0F,140.0F,GameMenuScreen.colorText,34);
							g.drawStringOutlined(formatIndexed("\uff97\uff9d\uff78 <0> \u306b\u30a2\u30c3\u30d7",gameState.playerResources.getEnergy()+1),84.0F,157.0F,GameMenuScreen.colorText,34);
							Sound.addArea(g,10,0,127,168,43,0x20001);
						} else {
							g.drawStringOutlined("\u6b21\u306e\uff97\uff9d\uff78\uff71\uff6f\uff8c\uff9f",84.0F,140.0F,GameMenuScreen.colorText,34);
							g.drawStringOutlined("\u51fa\u73fe\u307e\u3067",82.0F,157.0F,GameMenuScreen.colorText,36);
							// The countdown is 86400000 ms, one day, minus the time since the
							// daily timestamp.
							g.drawStringOutlined(GameUtil.formatTime(86400000L-(PlayerResources.now()-gameState.playerResources.getDailyTimestamp())),86.0F,157.0F,GameMenuScreen.colorText,33);
						}
					}
					if(JapanLobiLauncher.getInstance().isJapan()) {
						drawRankingButton(g,"\u30b3\u30a4\u30f3\u679a\u6570",-17,1);
						drawRankingButton(g,"\u73fe\u5728\u30e9\u30f3\u30af",87,2);
					}
				} else if(screenType==10) {
					drawItemPicker(g);
				} else if(screenType==11) {
					drawDoubleUpOffer(g);
				} else if(screenType==12) {
					gameState.uiSheet.draw(g,72.0F,75.0F,9,3);
					g.setColor(Canvas2.rgb(blueColor[0], blueColor[1], blueColor[2]));
					g.drawString("\u3069\u308c\u306b\u3057\u307e\u3059\u304b\uff1f",154.0F,89.0F,34);
					int highlightWidth = g.getFont().stringWidth("\u30d3\u30c3\u30b0\u30aa\u30a2\u30b9\u30e2\u30fc\u30eb")+6;
					g.setColorRgb(greenColor[0], greenColor[1], greenColor[2]);
					g.fillRect(109.0F,103+cursor*27+4,highlightWidth,20.0F);
					g.setColor(Canvas2.rgb(blackColor[0], blackColor[1], blackColor[2]));
					g.drawString("\u30b9\u30bf\u30f3\u30c0\u30fc\u30c9",111.0F,111.0F,1);
					g.drawString("\u30cf\u30a4\uff06\u30ed\u30fc",111.0F,138.0F,1);
					g.drawString("\u30d3\u30c3\u30b0\u30aa\u30a2\u30b9\u30e2\u30fc\u30eb",111.0F,165.0F,1);
					gameState.uiSheet.draw(g,89.0F,101+cursor*27+4,9,blinkPhase+14);
					Sound.addArea(g,25,66,102,170,30,0);
					Sound.addArea(g,25,66,130,170,27,1);
					Sound.addArea(g,25,66,157,170,30,2);
				} else if(screenType!=8) {
					if(screenType==20) {
						drawInstallList(g);
					} else if(screenType==21) {
						drawBonusSummary(g);
					} else if(screenType==22) {
						GameUtil.centerOrigin(g,220,75);
						// The image keeps its full width and grows vertically around y 37. At
						// scale 50 it is 37 px tall starting at y 19.
						int scaledHeight = snapshotScale*75/100;
						int top = 37-scaledHeight/2;
						g.drawScaledImage(snapshot,0.0F,top,220.0F,scaledHeight,0,0,220,75);
						Sound.setMode(2);
					} else if(screenType==23) {
						int item = this.selectedIndex;
						GameUtil.centerOrigin(g,186,158);
						gameState.uiSheet.draw(g,0.0F,0.0F,9,1);
						g.setColor(Canvas2.rgb(blueColor[0], blueColor[1], blueColor[2]));
						g.drawString("\uff71\uff72\uff83\uff91\u306e\u8ffd\u52a0",93.0F,16.0F,34);
						drawCardSlot(g,item,3,0,11,40,false);
						GameUtil.setPanelColors(g,GameUtil.color(211,220,210),GameUtil.color(252,255,255),GameUtil.color(217,255,207));
						g.setColor(GameMenuScreen.colorEdge);
						g.drawStringOutlined(itemNames[item],68.0F,54.0F,GameUtil.color(234,250,255));
						g.setColor(GameMenuScreen.colorEdge);
						g.drawStringOutlined(formatIndexed("<0>\u56de\u5206",3),166.0F,54.0F,GameUtil.color(234,250,255),4);
						gameState.spriteSheet.drawCellCentered(g,116.0F,71.0F,15,4);
						// Shows the ticket cost from DEFAULT_SLOTS for this item, the same amount
						// update spends on confirm.
						gameState.drawNumber(g,4,PlayerResources.DEFAULT_SLOTS[this.selectedIndex],118,74);
						g.setColor(GameMenuScreen.colorEdge);
						g.drawString(hintMessages[item],93.0F,108.0F,2);
						gameState.spriteSheet.draw(g,43.0F,130.0F,16,0);
						g.setColor(GameMenuScreen.colorText);
						g.drawString("\u8ffd\u52a0\u3059\u308b",93.0F,144.0F,34);
						Sound.addAreaWithEffect(g,2,43,130,100,28,0,HitArea.normal().margin(0,0,0,0));
					} else if(screenType==24) {
						GameUtil.centerOrigin(g,220,75);
						int scaledHeight = snapshotScale*75/100;
						int top = 37-scaledHeight/2;
						g.drawScaledImage(snapshot,0.0F,top,220.0F,scaledHeight,0,0,220,75);
						Sound.setMode(2);
					} else if(screenType==25) {
						g.setOrigin(0,0);
						int panelX = screenWidth/2-115;
						GameUtil.setAlpha(g,224);
						GameUtil.drawPanel(g,panelX,18,230,92,GameUtil.color(195,245,218),GameUtil.color(136,183,158),GameUtil.color(64,64,64));
						GameUtil.resetAlpha(g);
						g.setColor(GameMenuScreen.colorText);
						g.drawString("\u6b74\u4ee3\u8a18\u9332",panelX+115,30.0F,2);
						g.drawString(historyTitles[pageIndex],panelX+115,49.0F,2);
						String numberText = GameMenuScreen.formatNumber(gameState.getHighScore(pageIndex));
						Font font = g.getFont();
						int oldFontSize = font.getSize();
						// The number width is measured at size 24 and the unit at the normal size.
						// The number is then left-anchored and the unit right-anchored so that
						// together they are centred on the panel.
						GameUtil.setFontSize(g,font,24);
						int numberWidth = font.stringWidth(numberText);
						GameUtil.setFontSize(g,font,oldFontSize);
						int unitWidth = numberWidth+font.stringWidth("\u679a");
						GameUtil.setFontSize(g,font,24);
						g.setColorRgb(252,253,1);
						g.drawString(numberText,panelX+115-unitWidth/2,91.0F,65);
						GameUtil.setFontSize(g,font,oldFontSize);
						g.drawString("\u679a",panelX+115+unitWidth/2,91.0F,68);
						g.setColor(GameMenuScreen.colorText);
						g.drawString(""+(pageIndex+1)+"/3",panelX+225,92.0F,4);
						// frameCounter/12%3 moves each arrow 0 to 2 px outward. The wide margins
						// make most of the panel's sides tappable.
						Sound.addArrowWithEffect(g,23,panelX+115-89-frameCounter/12%3,59,gameState.spriteSheet.anims[4],3,16,
							HitArea.normal().margin(120,120,120,40));
						Sound.addArrowWithEffect(g,23,panelX+115+89+frameCounter/12%3,59,gameState.spriteSheet.anims[4],1,18,
							HitArea.normal().margin(120,120,120,40));
						drawOptionPanel(g,formatIndexed("\uff81\uff79\uff6f\uff84 <0>\u679a\u3067\u518d\u958b\u3057\u307e\u3059\u304b",gameState.playerResources.getBonus()),choiceLabels,screenHeight-63);
					} else if(screenType==26) {
						GameUtil.centerOrigin(g,220,75);
						int scaledHeight = snapshotScale*75/100;
						int top = 37-scaledHeight/2;
						g.drawScaledImage(snapshot,0.0F,top,220.0F,scaledHeight,0,0,220,75);
						Sound.setMode(2);
					} else if(screenType==27) {
						drawDailyGift(g);
					}
				}
			} else {
				// Types 1 and 2 grow the 186x135 snapshot from the centre. Alpha follows the scale
				// while it is under 100, so scale 50 gives alpha 32.
				int scaledWidth = snapshotScale*186/100;
				int scaledHeight = snapshotScale*135/100;
				GameUtil.centerOrigin(g,scaledWidth,scaledHeight);
				if(snapshotScale<100) {
					GameUtil.setAlpha(g,snapshotScale*64/100);
				}
				g.drawScaledImage(snapshot,0.0F,0.0F,scaledWidth,scaledHeight,0,0,186,135);
				if(snapshotScale<100) {
					GameUtil.resetAlpha(g);
				}
				if(snapshotScale>=100&&(screenType!=7||playerMode==2)) {
					Font font = g.getFont();
					int maxWidth = 0;
					for(int i=0; i<choiceLabels.length; i++) {
						int width = font.stringWidth(choiceLabels[i]);
						if(maxWidth<width) maxWidth = width;
					}
					int boxWidth = maxWidth+8;
					for(int i=0; i<choiceLabels.length; i++) {
						// Choices are drawn 27 px left of their centre. The touch area starts a
						// further 50 px left and is 100 wide, so it is centred on the drawn label.
						int centerX = 120-(choiceLabels.length-1)*90/2+i*90;
						if(i==cursor) {
							g.setColor(Canvas2.rgb(greenColor[0], greenColor[1], greenColor[2]));
							g.fillRect(centerX-boxWidth/2-5-27,101.0F,boxWidth+12,14.0F);
						}
						g.setColor(Canvas2.rgb(textColor[0], textColor[1], textColor[2]));
						g.drawString(choiceLabels[i],centerX-27,102.0F,2);
						// A single choice gets no touch area and sets sound mode 2 instead.
						if(choiceLabels.length>1) {
							centerX -= 50;
							Sound.addArea(g,25,centerX-27,87,100,40,i);
						} else {
							Sound.setMode(2);
						}
					}
					if(playerMode==2) {
						Sound.setMode(2);
					}
				}
			}
			drawHintPanel(g);
			// The recommend bar is drawn when column 3 is 1, but not while the extraLines panel is
			// still in its timed display.
			if(screenTable[screenType][3]==1) {
				if(extraLines!=null) {
					if(dialogTimer==-1) {
						drawRecommendBar(g);
					}
				} else {
					drawRecommendBar(g);
				}
			}
		} finally {
			// Runs on every exit, including the early return before the first update, so the next
			// screen always starts from origin 0,0.
			g.setOrigin(0,0);
			// Sound is flushed during the 500 ms after shownAt.
			if(shownAt!=0L&&System.currentTimeMillis()-shownAt<500L) {
				Sound.getInstance().flush();
			}
		}
	}
	@Override
	public final boolean init() throws IOException {
		super.init();
		stageTable = ScriptTable.getInstance();
		tickCounter = 0;
		blinkTimer = 0;
		byte[] data;
		ArchiveReader archive;
		int length;
		int leftLabel = screenTable[screenType][0];
		int rightLabel = screenTable[screenType][1];
		// Columns 0 and 1 of the table pick the two soft-key labels from GameMenuScreen.softKeyLabels.
		setSoftKeys(GameMenuScreen.softKeyLabels[leftLabel], GameMenuScreen.softKeyLabels[rightLabel]);
		data = ResourceReader.open(1).readEntry(8);
		ResourceReader.close();
		archive = new ArchiveReader(data);
		// pick three distinct recommended games
		if(recommendedIndices == null)
			recommendedIndices = new int[3];
		length = stageTable.stages.length;
		int picked = 0;
		// Keeps drawing random stages until three distinct available ones are found, so the table
		// must hold at least three available stages for init to return.
		while (picked<3) {
			int index = GameUtil.randomInt(length);
			Stage stage = stageTable.stages[index];
			if(stage.isAvailable()) {
				int duplicate = 0;
				for (int j=0; j<picked; j++) {
					if(recommendedIndices[j]==index) duplicate=1;
				}
				if(duplicate==0) {
					// A previous image is recycled before loading, so a stage picked on an earlier
					// init is reloaded from the archive.
					if(stage.image!=null) stage.image.recycle();
					stage.image = null;
					stage.load(archive);
					recommendedIndices[picked] = index;
					picked++;
				}
			}
		}
		if(screenType!=1&&screenType!=2) {
			if(screenType==13) {
				startedFlag = 1;
				suspendState = gameState.cardBattleView.computeResult();
				pendingDialog = null;
			} else if(screenType==14) {
				saveStep = 0;
				resultMessage = "\u30b2\u30fc\u30e0\u30bb\u30fc\u30d6\u4e2d";
				choiceLabels = StringUtil.split("\u4e86\u89e3", "\t", true, false);
			} else if(screenType==15) {
			} else if(screenType==16) {
				// Copies the statistics from save data slots into pages. Page 1 row 1 holds the
				// average in tenths, which render formats.
				statValues[0][0] = gameState.saveData.settings[8];
				statValues[0][1] = gameState.saveData.settings[11];
				statValues[0][2] = gameState.saveData.longValues[0];
				statValues[0][3] = gameState.loadedData.values[23];
				statValues[1][0] = gameState.saveData.settings[10];
				statValues[1][1] = gameState.loadedData.values[11];
				statValues[1][2] = gameState.loadedData.values[24];
				statValues[1][3] = gameState.loadedData.values[25];
				statValues[2][0] = gameState.loadedData.values[17];
				statValues[2][1] = gameState.loadedData.values[18];
				statValues[2][2] = gameState.loadedData.values[19];
				statValues[2][3] = gameState.loadedData.values[20];
				statValues[3][0] = gameState.loadedData.values[21];
				statValues[3][1] = gameState.loadedData.values[22];
				statValues[3][2] = -1L;
				statValues[3][3] = -1L;
			} else if(screenType==17) {
				// The how-to window is 146x124 and shows its whole page at once rather than typing
				// it out.
				messageWindow = new TextWindow(false);
				messageWindow.setSize(146.0F,124.0F);
				messageWindow.setLineGap(6);
				messageWindow.setTextColor(Canvas2.rgb(blackColor[0], blackColor[1], blackColor[2]));
				messageWindow.setText(gameState.howToPages[pageIndex]);
				messageWindow.showAll();
			} else if(screenType==18) {
				yesNoChoice = 0;
				choiceLabels = StringUtil.split("\u306f\u3044\t\u3044\u3044\u3048", "\t", true, false);
			} else if(screenType==9) {
				int challengeBet = gameState.playerResources.getEnergyScore();
				// The challenge is offered only when the weekly bonus is due, bonusCount is above
				// 0, a draw from randomInt(101) is at or below 20, and the coins cover the
				// challenge bet.
				bonusReady = (gameState.playerResources.isWeeklyDue()&&gameState.playerResources.bonusCount>0&&GameUtil.randomInt(101)<=20&&gameState.loadedData.longValues[0]>=challengeBet);
				// A stored bet above the coins is lowered to the coin count, or to the recovery
				// rate when the coins would not fit in an int. Example: 5 coins and a bet of 10
				// give 5.
				if(gameState.loadedData.values[1]>gameState.loadedData.longValues[0]) {
					if(gameState.loadedData.longValues[0]>=Integer.MAX_VALUE) {
						gameState.loadedData.values[1] = gameState.playerResources.getRecoveryRate();
					} else {
						gameState.loadedData.values[1] = (int)gameState.loadedData.longValues[0];
					}
				} else if(gameState.loadedData.values[1]>gameState.playerResources.getRecoveryRate()) {
					gameState.loadedData.values[1] = gameState.playerResources.getRecoveryRate();
				}
			} else if(screenType==20) {
				data = ResourceReader.open(1).readEntry(8);
				ResourceReader.close();
				archive = new ArchiveReader(data);
				Vector[] lists = new Vector[]{new Vector(),new Vector()};
				installedCounts = new int[3];
				for (int i=0; i<stageTable.stages.length; i++) {
					Stage stage = stageTable.stages[i];
					if(stage.image!=null) stage.image.recycle();
					stage.image = null;
					if(stage.isAvailable()) {
						// installState 0 marks an installed game and 1 one that is not. Installed games
						// count toward the bonus by their daily tickets and are drawn dimmed.
						stage.installState = GameUtil.isInstalled(stage.getPackageId()) ? (byte)0:(byte)1;
						stage.load(archive);
						if(stage.installState==1&&!stage.isHidden()) {
							lists[0].add(stage);
						} else {
							lists[1].add(stage);
						}
						if(stage.installState!=0) {
						} else if(stage.dailyTickets.getValue()==3) {
							installedCounts[0]++;
						} else if(stage.dailyTickets.getValue()==2) {
							installedCounts[1]++;
						} else if(stage.dailyTickets.getValue()==1) {
							installedCounts[2]++;
						}
					}
				}
				bonusCounter = new Counter(0);
				for (int i=0; i<installedCounts.length; i++) {
					// Weights are 3, 2 and 1 by index. Two 3-ticket games and one 1-ticket game
					// give 2*3 + 1*1 = 7.
					bonusCounter.add(installedCounts[i]*(3-i));
				}
				listItems = new ObjectList();
				for (int i=0; i<lists.length; i++) {
					for (int j=0; j<lists[i].size(); j++) {
						listItems.add(lists[i].elementAt(j));
					}
				}
				for (int i=0; i<listItems.size; i++) {
					Stage stage = (Stage)listItems.items[i];
					// Starts the focus on the first installed, visible game; focusIndex keeps its
					// previous value when there is none.
					if(stage.installState==0&&!stage.isHidden()) {
						focusIndex = i;
						break;
					}
				}
				cursor = 0;
				gameStep = 0;
				// One row per page and three visible rows set up the list paging that update and
				// the drag code use.
				pageRows = 1;
				visibleRows = 3;
				rowCount = listItems.size;
				pageLength = rowCount;
			} else if(screenType==21) {
				initBonusCounts();
			} else if(screenType==22) {
				snapshot = Bitmap2.create(220,75);
				snapshotCanvas = snapshot.getCanvas();
				Canvas2 canvas = snapshotCanvas;
				GameUtil.drawButton(canvas,0,0,220,75,GameMenuScreen.colorText,GameUtil.color(82,156,169));
				canvas.setColor(GameMenuScreen.colorText);
				canvas.drawString(formatIndexed("\uff81\uff79\uff6f\uff84<0>\u679a\u3092\u624b\u306b\u5165\u308c\u305f!",selectedIndex),110.0F,37.0F,34);
			} else if(screenType==24) {
				snapshot = Bitmap2.create(220,75);
				snapshotCanvas = snapshot.getCanvas();
				Canvas2 canvas = snapshotCanvas;
				GameUtil.drawButton(canvas,0,0,220,75,GameMenuScreen.colorText,GameUtil.color(82,156,169));
				canvas.setColor(GameMenuScreen.colorText);
				// formatArgs takes tab-separated arguments: the item name and the count 3 that
				// update adds on dismiss.
				canvas.drawString(formatArgs("<0>\u3092<1>\u679a\u8ffd\u52a0\u3057\u307e\u3057\u305f!",itemNames[selectedIndex]+"\t3"),110.0F,37.0F,34);
			} else if(screenType==25) {
				selectedIndex = 0;
			} else if(screenType==26) {
				snapshot = Bitmap2.create(220,75);
				snapshotCanvas = snapshot.getCanvas();
				Canvas2 canvas = snapshotCanvas;
				GameUtil.drawButton(canvas,0,0,220,75,GameMenuScreen.colorText,GameUtil.color(82,156,169));
				Font font = canvas.getFont();
				int oldFontSize = font.getSize();
				// Font size 2 is used only for the rank number. The three parts' combined width
				// centres the line on x 110 by anchoring the first part left and the last part
				// right.
				String text = ""+gameState.playerResources.getEnergy();
				int labelWidth = font.stringWidth("\u30e9\u30f3\u30af");
				GameUtil.setFontSize(canvas,font,2);
				int rankWidth = font.stringWidth(text);
				GameUtil.setFontSize(canvas,font,oldFontSize);
				int totalWidth = rankWidth+labelWidth+font.stringWidth("\u306b\u306a\u308a\u307e\u3057\u305f!");
				canvas.setColor(GameMenuScreen.colorAccent);
				canvas.drawString("\u30e9\u30f3\u30af",110-totalWidth/2-2,27.0F,64);
				GameUtil.setFontSize(canvas,font,2);
				canvas.drawString(text,110-totalWidth/2+labelWidth,28.0F,64);
				GameUtil.setFontSize(canvas,font,oldFontSize);
				canvas.drawString("\u306b\u306a\u308a\u307e\u3057\u305f!",totalWidth/2+110+2,27.0F,68);
				canvas.setColor(GameMenuScreen.colorText);
				canvas.drawString("\u6700\u5927BET\u6570\u30a2\u30c3\u30d7!",110.0F,33.0F,2);
				canvas.drawString(formatIndexed("\uff81\uff79\uff6f\uff84<0>\u679a\uff79\uff9e\uff6f\uff84!",10),110.0F,49.0F,2);
			} else if(screenType==27) {
				tickCounter = 0;
				introTimer = 0;
				gameStep = 0;
			}
		} else {
			offsetX = 0;
			offsetY = 0;
			introTimer = 0;
			snapshotScale = 0;
			// Types 1 and 2 draw their title and message once into a 186x135 image, which render
			// then scales during the pop-in.
			snapshot = Bitmap2.create(186,135);
			snapshotCanvas = snapshot.getCanvas();
			Canvas2 canvas = snapshotCanvas;
			gameState.uiSheet.draw(canvas,0.0F,0.0F,9,24);
			canvas.setColor(Canvas2.rgb(blueColor[0], blueColor[1], blueColor[2]));
			canvas.drawString("\u30e1\u30c3\u30bb\u30fc\u30b8",93.0F,14.0F,34);
			TextWindow.drawWrapped(canvas,titleText,-1.0F,52.0F,187.0F,32.0F,Canvas2.rgb(textColor[0], textColor[1], textColor[2]),6,34);
		}
		// Clears buttonHeld after any setOption 0xC0000 that arrived before init.
		buttonHeld = false;
		return true;
	}

	@Override
	public final boolean handleInput(InputEvent event) {
		boolean result = false;
		Sprite sprite = event.sprite;
		int tag = sprite.tag;
		// Kind 17 is the drag area that drawInstallList registers. Action 0 starts a drag, 1 ends
		// it, and 8 moves; action 5 is ignored here.
		if(sprite.kind==17) {
			int action = event.action;
			float fingerX = event.x;
			float fingerY = event.y;
			pointerOffset = 0.0F;
			switch(action) {
			case 0:
				pointerSamples.clear();
				if(!wasScrolled) {
					// A new touch stops inertia unless wasScrolled was set by an earlier locked
					// scroll.
					scrollVelocity = 0.0F;
				}
				dragging = true;
				tapCandidate = true;
				scrollLocked = false;
				break;
			case 1:
				if(pointerSamples.size>0&&dragging) {
					int[] sample = (int[])pointerSamples.items[0];
					// rowHeight is set only once type 20 reaches step 1. Until then both size
					// fields are 0, so drags do not scroll.
					if(rowHeight>0) {
						// The fling velocity is the gap between the release point and the newest
						// stored move sample.
						scrollVelocity = (int)fingerY-sample[1];
					} else {
						scrollVelocity = (int)fingerX-sample[0];
					}
					if(scrollMode!=0) {
						scrollLocked = true;
						wasScrolled = true;
					}
					scrollRemainder = 0.0F;
				}
				dragDistance = 0.0F;
				dragging = false;
				break;
			case 5:
				break;
			case 8:
				if(dragging) {
					if(rowHeight>0) {
						scrollOffset = (int)(scrollOffset + fingerY);
						// Clamps to the list height. With 10 rows the view is 3*57+2 = 173 and the
						// content is 10*57+9 = 579, so the offset stays between -406 and 0.
						int visible = rowHeight*visibleRows+cellGap*(visibleRows-1);
						int overflow = rowHeight*pageCount()+cellGap*(pageCount()-1)-visible;
						int maxScroll = pageCount()<visibleRows ? 0 : overflow;
						scrollOffset = GameMenuScreen.clamp(scrollOffset,-maxScroll,0);
						dragDistance += fingerY;
					} else if(columnWidth>0) {
						scrollOffset = (int)(scrollOffset + fingerX);
						int visible = columnWidth*pageRows+cellGap*(pageRows-1);
						int overflow = columnWidth*rowCount+cellGap*(rowCount-1)-visible;
						int maxScroll = rowCount<pageRows ? 0 : overflow;
						scrollOffset = GameMenuScreen.clamp(scrollOffset,-maxScroll,0);
						dragDistance += fingerX;
					}
					// A total drag beyond 3 px in either direction cancels the tap, so the row
					// under the finger is not selected on release.
					if(Math.abs(dragDistance)>3.0F) {
						tapCandidate = false;
					}
				}
				// keep the latest five pointer positions, newest first
				int[] pressPos;
				// Once five samples exist, the oldest array is reused for the new point instead of
				// allocating a new one.
				if(pointerSamples.size<5) {
					pressPos = new int[] {(int)fingerX, (int)fingerY};
				} else {
					pressPos = (int[])pointerSamples.last();
					pressPos[0] = (int)fingerX;
					pressPos[1] = (int)fingerY;
					pointerSamples.remove(pointerSamples.size-1);
				}
				pointerSamples.insert(pressPos, 0);
				break;
			default:
				break;
			}
		} else if(sprite.kind==10&&tag>=2000&&tag<=2002) {
			// A tap on a recommended game opens its store page. The address carries the last
			// segment of this app's package name and the stage's package id.
			if(event.action==5) {
				String str = IApplication.getInstance().getPackageName();
				int j = str.lastIndexOf(46);
				if(j!=-1) str = str.substring(j+1);
				String url = "market://details?id=<0>&referrer=utm_source%3Dappli%26utm_medium%3Dhouse_ad%26utm_content%3D"+str+"_game%26utm_campaign%3Dbanner";
				int gameIndex = recommendedIndices[tag-2000];
				Dialogs.openUrl(StringUtil.format(url,stageTable.stages[gameIndex].getPackageId()));
			}
		} else {
			// Events from any other sprite return true; only drag and recommend-bar events return
			// false.
			result = true;
		}
		return result;
	}
	@Override
	protected final int[] drawTitle(Canvas2 g,int height,String title) {
		// The array is created once and overwritten on every call, so callers that keep the
		// returned reference see later updates.
		if(dialogRects==null) dialogRects = new int[8];
		gameState.drawWindow(g,220,height,title);
		if(GameMenuScreen.isTop(this)) {
			if(BitUtil.isSet(4,1)) gameState.spriteSheet.anims[4].drawFlipped(g,34-frameCounter%20/5,(240-height)/2+7,gameState.spriteSheet.image,3);
			if(BitUtil.isSet(4,2)) gameState.spriteSheet.anims[4].drawFlipped(g,frameCounter%20/5+203,(240-height)/2+7,gameState.spriteSheet.image,1);
		}
		// Index 0 is the top, 1 the right, 2 the bottom and 3 the left of a 220-wide window; 4 to
		// 7 are the same edges inset for the frame. For height 100: top 86, bottom 170, inner top
		// 92, inner bottom 149.
		dialogRects[0] = 120-height/2+16;
		dialogRects[3] = 10;
		dialogRects[1] = dialogRects[3]+220;
		dialogRects[2] = dialogRects[0]+height-16;
		dialogRects[7] = dialogRects[3]+6;
		dialogRects[5] = dialogRects[1]-6;
		dialogRects[4] = dialogRects[0]+6;
		dialogRects[6] = dialogRects[2]-21;
		if(BitUtil.isSet(4,4)) gameState.drawFrame(g,dialogRects[7],dialogRects[4],dialogRects[5],dialogRects[6]);
		return dialogRects;
	}
	@Override
	public final void setOption(int opt, int val) {
		// Only the bits above the low 16 choose the action, and val is passed separately. opt
		// 0x20003 selects the cursor case.
		int op = ~0xFFFF&opt;
		switch(op) {
		case 0x10000:
			uiManager.press(1<<val);
			break;
		case 0x20000:
			cursor = val;
			// Maps the flat cursor to the grid. With several visible rows, column is
			// cursor%pageRows and row is cursor/pageRows; type 20 with pageRows 1 gets row equal
			// to the cursor.
			if(pageRows>0) {
				if(visibleRows>1) {
					cursorPos.column = cursor%pageRows;
					cursorPos.row = cursor/pageRows;
				} else {
					cursorPos.column = cursor;
				}
			}
			if(screenType==13) {
				cursorRow = val;
			} else if(screenType==15) {
				// Settings taps send rows as 0 to 2 and screen options as 10 plus the option, so
				// values of 10 or more store the option and return the cursor to row 0.
				if((val&0xF)<10) {
					cursor = val&0xF;
				} else {
					gameState.saveData.settings[23] = (val&0xF)-10;
					cursor = 0;
				}
			} else if(screenType==10) {
				cursor = val;
			} else if(screenType==18) {
				yesNoChoice = val;
			} else if(screenType==11||screenType==12) {
				cursor = val;
			} else if(screenType==1) {
				cursor = val;
			} else if(screenType==20) {
				// Tapping a list row resets the choice to the store page, undoing an earlier tap
				// on the bonus strip.
				selectedIndex = 0;
			}
			break;
		case 0x30000:
			cursorRow = val;
			if(screenType==10) {
				cursor = val;
			} else if(screenType==18) {
				yesNoChoice = val;
			}
			if(screenType==11||screenType==12) {
				cursor = val;
			}
			if(screenType==1) {
				cursor = val;
			}
			break;
		case 0xC0000:
			buttonHeld = true;
			break;
		case 0xD0000:
		case 0xE0000:
		case 0x110000:
			break;
		case 0xF0000:
			if(screenType==10) {
				cursor = val;
			}
			break;
		case 0x120000:
			selectedIndex = val;
			break;
		case 0x130000:
			selectedIndex = 1;
			break;
		default:
			super.setOption(op, val);
			break;
		}
	}

	@Override
	public final boolean update() throws IOException, InterruptedException {
		// Index of the fallback message for slot 1 in tutorialMessages.
		int changeMessage = 3;
		super.update();
		firstFrame = false;
		if(delayFrames>0) {
			loop.refresh();
			delayFrames--;
			if (delayFrames > 0) return true;
		}
		// The counters below advance only after any delay ends, so animations do not run while the
		// screen below is showing.
		frameCounter = (frameCounter+1) % Integer.MAX_VALUE;
		// Counts for every screen type, because dialogTimer starts at 0. When it passes 40 it
		// stops at -1 and refreshes the loop so the recommend bar replaces the hint panel.
		if(dialogTimer>=0) {
			dialogTimer++;
			if(dialogTimer>40) {
				dialogTimer = -1;
				loop.refresh();
			}
		}
		gameState.spriteSheet.anims[6].tick();
		gameState.spriteSheet.anims[7].tick();
		if(screenType!=1&&screenType!=2) {
			if(screenType==0) {
				blinkTimer--;
				if(blinkTimer<=0) {
					blinkTimer = 10;
					blinkPhase = blinkPhase+1&0x1;
				}
				messageWindow.update();
				gameState.spriteSheet.anims[10].tick();
				// The first confirm completes a page that is still typing. The next one moves to
				// the following tab-separated page, and the last page closes the dialog.
				if(uiManager.isPressed(0x100000)) {
					if(messageWindow.isFinished()) {
						lineIndex++;
						if (lineIndex < messageLines.length) {
							messageWindow.setText(messageLines[lineIndex]);
						} else {
							close();
						}
					} else {
						messageWindow.showAll();
					}
				}
			} else if(screenType==13) {
				if(pendingDialog!=null) {
					// A result of 0 means the confirmation's first option was chosen. Key 98 marks
					// the quit confirmation: gameMode 1 quits at once, and other modes open the
					// save screen (type 14) before quitting.
					if(pendingDialog.lastResult==0) {
						if(pendingDialog.lastMenuKey==99) {
							pendingDialog = null;
							Dialogs.openUrl(GameConfig.portalUrl);
						} else if(pendingDialog.lastMenuKey==98) {
							pendingDialog = null;
							if(gameState.gameMode==1) {
								app.quit();
								return true;
							}
							open(new SubForm(14));
						}
					}
					pendingDialog = null;
				}
				blinkTimer--;
				if(blinkTimer<=0) {
					blinkTimer = 10;
					blinkPhase = blinkPhase+1&0x1;
				}
				if(uiManager.isPressed(0x80000)) {
					cursorRow = (cursorRow+1)%6;
				} else if(uiManager.isPressed(0x20000)) {
					cursorRow = (cursorRow-1+6)%6;
				} else if(uiManager.isPressed(0x100000)) {
					if(menuScreens[cursorRow]==19) {
						open(new RankForm());
					} else if(menuScreens[cursorRow]!=14||startedFlag!=0) {
						if(menuScreens[cursorRow]==18) {
							if(suspendState<0) {
								if(suspendState==-1) {
									open(createTextWindow(0,"\u30c0\u30d6\u30eb\u30a2\u30c3\u30d7\u4e2d\u306f\u4e2d\u65ad\u3067\u304d\u307e<br>\u305b\u3093\u3002"));
								} else if(suspendState==-2) {
									open(createTextWindow(0,"\u4e2d\u65ad\u3067\u304d\u307e\u305b\u3093\u3002"));
								}
							} else {
								SubForm confirm = createInfoScreen("\u30b2\u30fc\u30e0\u3092\u7d42\u4e86\u3057\u307e\u3059","\u306f\u3044\t\u3044\u3044\u3048");
								// The confirmation opens with its second option highlighted, so a
								// quick confirm does not quit.
								confirm.cursor = 1;
								pendingDialog = confirm;
								pendingDialog.lastMenuKey = 98;
								open(pendingDialog);
							}
						} else if(menuScreens[cursorRow]==20) {
							open(new InstallForm(0));
						} else {
							open(new SubForm(menuScreens[cursorRow]));
						}
					}
				} else if(uiManager.isPressed(0x2)) {
					JapanLobiLauncher.getInstance().launchLobi(0,0);
				} else if(gameState.isCommand(3)) {
					close();
				} else if(gameState.isCommand(11)) {
					Dialogs.openUrl(GameConfig.portalUrl);
				}
			} else if(screenType==14) {
				updateSaveScreen();
			} else if(screenType==15) {
				updateOptionKeys();
			} else if(screenType==16) {
				// blinkTimer wraps at 100 here and animates only the page arrows. Left and right
				// page through the four statistics pages with wrap-around.
				blinkTimer = (blinkTimer+1)%100;
				if(gameState.isCommandOrKey(3,0x100000)) {
					close();
				} else if(uiManager.isPressed(0x10000)) {
					statPage = (statPage-1+4)%4;
				} else if(uiManager.isPressed(0x40000)) {
					statPage = (statPage+1)%4;
				}
			} else if(screenType==17) {
				tickCounter = (tickCounter+1)%20;
				introTimer = (introTimer+1)%Integer.MAX_VALUE;
				blinkTimer--;
				if(blinkTimer<=0) {
					blinkTimer = 10;
					blinkPhase = blinkPhase+1&0x1;
				}
				int oldIndex = pageIndex;
				// Confirm or right advances, left goes back, and both wrap. The window text is
				// replaced only when the page actually changes.
				if(uiManager.isPressed(0x100000)||uiManager.isRepeat(0x40000)) {
					pageIndex = (pageIndex+1)%gameState.howToPages.length;
				} else if(uiManager.isRepeat(0x10000)) {
					pageIndex = ((pageIndex-1)+gameState.howToPages.length)%gameState.howToPages.length;
				}
				if(oldIndex!=pageIndex) {
					messageWindow.setText(gameState.howToPages[pageIndex]);
					messageWindow.showAll();
				}
				if(gameState.isCommand(3)) {
					close();
				}
			} else if(screenType==18) {
				if(uiManager.isPressed(0x100000)) {
					// Choice 1 closes. Choice 0 quits in gameMode 1 and otherwise opens the save
					// screen first.
					if(yesNoChoice==1) {
						close();
					} else if(gameState.gameMode==1) {
						app.quit();
					} else {
						open(new SubForm(14));
					}
				} else if(uiManager.isRepeat(0x10000)||uiManager.isRepeat(0x40000)) {
					yesNoChoice = yesNoChoice+1&0x1;
				} else if(gameState.isCommand(3)) {
					close();
				}
			} else if(screenType==9) {
				tickCounter = (tickCounter+1)%20;
				blinkTimer--;
				if(blinkTimer<=0) {
					blinkTimer = 10;
					blinkPhase = blinkPhase+1&0x1;
				}
				if(uiManager.isPressed(0x100000)) {
					// Cursor 0 starts a game with the current bet in lastResult. Cursor 1 buys a
					// rank-up with coins when the daily one is ready. Cursor 2 takes the bonus
					// challenge at the energy score.
					if(cursor==0) {
						lastResult = gameState.loadedData.values[1];
						gameState.playerResources.bonusCount++;
						close();
					} else if(cursor==1) {
						if(gameState.playerResources.isDailyReady()) {
							// The coin check runs before any state changes, so a short balance
							// leaves the timestamps and coins untouched.
							if(gameState.loadedData.longValues[0]<gameState.playerResources.getEnergyReward()) {
								open(createInfoScreen("\u30b3\u30a4\u30f3\u304c\u8db3\u308a\u307e\u305b\u3093\u3002",""));
							} else {
								gameState.playerResources.setDailyTimestamp(PlayerResources.now());
								gameState.loadedData.longValues[0] -= gameState.playerResources.getEnergyReward();
								gameState.playerResources.addEnergy();
								gameState.playerResources.addStamina(10);
								gameState.save();
								open(new SubForm(26));
							}
						}
					} else if(cursor==2) {
						int bettingAmount = gameState.playerResources.getEnergyScore();
						if(gameState.loadedData.longValues[0]<bettingAmount) {
							open(createInfoScreen("\u30b3\u30a4\u30f3\u304c\u8db3\u308a\u307e\u305b\u3093\u3002",""));
						} else {
							gameState.playerResources.setWeeklyTimestamp(PlayerResources.now());
							gameState.loadedData.values[1] = bettingAmount;
							lastResult = gameState.loadedData.values[1];
							gameState.playerResources.bonusCount++;
							close();
						}
					}
				} else if(uiManager.isRepeat(0x40000)) {
					gameState.loadedData.values[1]++;
					// The bet is clamped to the recovery rate first and then to the coins, giving
					// the lower of the two. With a rate of 50 and 30 coins, stepping from 30 gives
					// 31 and then 30.
					if(gameState.loadedData.values[1]>gameState.playerResources.getRecoveryRate()) {
						gameState.loadedData.values[1] = gameState.playerResources.getRecoveryRate();
					}
					if(gameState.loadedData.values[1]>gameState.loadedData.longValues[0]) {
						gameState.loadedData.values[1] = (int)gameState.loadedData.longValues[0];
					}
					gameState.cardBattleView.setBet(gameState.loadedData.values[1]);
				} else if(uiManager.isRepeat(0x10000)) {
					gameState.loadedData.values[1]--;
					// The bet never drops below 1.
					if(gameState.loadedData.values[1]<=0) {
						gameState.loadedData.values[1] = 1;
					}
					gameState.cardBattleView.setBet(gameState.loadedData.values[1]);
				} else if(gameState.isCommand(13)) {
					gameState.loadedData.values[1] = gameState.playerResources.getRecoveryRate();
					if(gameState.loadedData.values[1]>gameState.loadedData.longValues[0]) {
						gameState.loadedData.values[1] = (int)gameState.loadedData.longValues[0];
					}
					gameState.cardBattleView.setBet(gameState.loadedData.values[1]);
				} else if(uiManager.isPressed(0x2)) {
					JapanLobiLauncher.getInstance().launchLobi(1,0);
				} else if(uiManager.isPressed(0x4)) {
					JapanLobiLauncher.getInstance().launchLobi(1,1);
				} else if(gameState.isCommand(8)) {
					open(new SubForm(13));
				}
			} else if(screenType==10) {
				animTimer--;
				if(animTimer<=0) {
					animTimer = 10;
					animPhase = animPhase+1&0x1;
				}
				if(uiManager.isPressed(0x40000)) {
					cursor = (cursor+1)%3;
				} else if(uiManager.isPressed(0x10000)) {
					cursor = (cursor-1+3)%3;
				} else if(uiManager.isPressed(0x100000)) {
					// An empty slot opens the add-item screen for it. State 0 returns the slot and
					// closes. State 2 explains why the item is unavailable.
					if(gameState.playerResources.getSlot(cursor)<=0) {
						open(createNewCardScreen(cursor));
					} else if(cardStates[cursor]==0) {
						lastResult = cursor;
						close();
					} else if(cardStates[cursor]==2) {
						// Slot 1 uses message 3 while the card total is below 52; every other case
						// uses the message at the cursor. Cursor 1 with a total of 40 shows
						// message 3.
						int message = cursor!=1||gameState.cardBattleView.getCardTotal()>=52 ? cursor : changeMessage;
						open(createTextWindow(0, tutorialMessages[message]));
					}
				} else if(gameState.isCommand(3)) {
					close();
				}
			} else if(screenType==11) {
				int[] choiceCounts = {2,3};
				blinkTimer--;
				if(blinkTimer<=0) {
					blinkTimer = 10;
					blinkPhase = blinkPhase+1&0x1;
				}
				if(uiManager.isPressed(0x100000)) {
					if(cardMode==0) {
						// Maps the highlighted row to the caller's result. cardMode 0: row 0 gives
						// 1 and row 1 gives 0. cardMode 1: rows give 1, 2 and 0.
						int[] okChoices = {1,0};
						lastResult = okChoices[cursor];
					} else {
						int[] okChoices = {1,2,0};
						lastResult = okChoices[cursor];
					}
					close();
				} else if(uiManager.isPressed(0x20000)) {
					cursor = cursor-1;
					// Up and down wrap within the row count of the current mode, 2 or 3.
					if(cursor<0) cursor = choiceCounts[cardMode]-1;
				} else if(uiManager.isPressed(0x80000)) {
					cursor = cursor+1;
					if(cursor>choiceCounts[cardMode]-1) cursor = 0;
				}
			} else if(screenType==12) {
				blinkTimer--;
				if(blinkTimer<=0) {
					blinkTimer = 10;
					blinkPhase = blinkPhase+1&0x1;
				}
				if(uiManager.isPressed(0x100000)) {
					lastResult = cursor;
					close();
				} else if(uiManager.isPressed(0x20000)) {
					cursor--;
					if(cursor<0) cursor = 2;
				} else if(uiManager.isPressed(0x80000)) {
					cursor++;
					if(cursor>2) cursor = 0;
				} else if(gameState.isCommand(3)) {
					lastResult = -1;
					close();
				}
			} else if(screenType==8) {
				// selectedIndex serves as a frame countdown here, and the screen returns close()'s
				// result once it reaches 0.
				selectedIndex--;
				if(selectedIndex<=0) return close();
			} else if(screenType==20) {
				// -1 from now() means the clock read failed. The list closes and an info screen
				// takes its place.
				if(PlayerResources.now()==-1L) {
					close();
					open(createInfoScreen("\u6642\u523b\u306e\u53d6\u5f97\u306b\u5931\u6557\u3057\u3066\u3044\u307e\u3059<br>\u96fb\u6ce2\u306e\u3088\u3044\u3068\u3053\u308d\u3067\u518d\u8d77\u52d5\u3057\u3066\u304f\u3060\u3055\u3044\u3002", ""));
				} else {
					gameState.spriteSheet.anims[19].tick();
					gameState.spriteSheet.anims[20].tick();
					gameState.spriteSheet.anims[21].tick();
					if(gameStep==0) {
						// Slides the panel in from the right edge over 3 steps and enters step 1
						// once introTimer passes 3. Back during the slide jumps to step 2, which
						// runs introTimer down and slides the panel out.
						offsetX = Easing.interpolate(Dialogs.getDisplayWidth(), 0, 3, introTimer, 80);
						introTimer++;
						if(introTimer>3) {
							gameStep = 1;
						}
						if(gameState.isCommand(3)) {
							gameStep = 2;
						}
					} else if(gameStep==1) {
						if(!Dialogs.isDragging()) {
							flingSpeed = flingSpeed*70/100;
						}
						// Setting rowHeight here enables vertical drag scrolling in handleInput.
						rowHeight = 57;
						cellGap = 1;
						int totalHeight = visibleRows*57+(visibleRows-1)*1;
						int contentHeight = pageCount()*57+(pageCount()-1)*1;
						// Number of rows scrolled past: an offset of -130 gives row 2.
						int topIndex = Math.abs(scrollOffset)/58;
						boolean keyDownDown = uiManager.isRepeat(0x80000);
						boolean keyUpDown = uiManager.isRepeat(0x20000);
						boolean keyRightDown = uiManager.isRepeat(0x40000);
						boolean keyLeftDown = uiManager.isRepeat(0x10000);
						if(!keyDownDown&&!keyUpDown) {
							// inertial scrolling after a fling
							if(scrollVelocity!=0.0F) {
								// Adds the velocity to a remainder, divides the velocity by 1.2,
								// and drops it to 0 below 0.5. Only whole pixels are moved, so a
								// velocity of 10 moves 10, then 8, then 6 px and so on until it
								// fades.
								scrollRemainder += scrollVelocity;
								scrollVelocity /= 1.2F;
								if(Math.abs(scrollVelocity)<0.5F) {
									scrollVelocity = 0.0F;
								}
								int step = (int)scrollRemainder;
								scrollRemainder += -step;
								scrollOffset -= step;
							}
						} else {
							if(keyDownDown) {
								cursorPos.row++;
								// Down wraps from the last row to row 0 and scrolls the offset so
								// the cursor row stays within the three visible rows.
								if(cursorPos.row>pageCount()-1) cursorPos.row = 0;
								if(pageCount()>visibleRows) {
									if(cursorPos.row>topRow+visibleRows-1) {
										topRow = (topRow+1) % (pageCount()-visibleRows+1);
									} else if(cursorPos.row==0) {
										topRow = 0;
									}
								}
								if(cursorPos.row==pageCount()-1&&hasMorePagesValue()<pageCount()) {
									cursorPos.column = rowsOnCursorPage()-1;
								}
								if((cursorPos.row-topIndex)>visibleRows-1) {
									scrollOffset = (cursorPos.row-visibleRows+1)*-58;
								} else if(cursorPos.row<topIndex) {
									scrollOffset = cursorPos.row*-58;
								}
							} else if(keyUpDown) {
								cursorPos.row--;
								if(cursorPos.row<0) {
									// Up from row 0 wraps to the last row, at least 0, and snaps
									// the column when the last page is short.
									cursorPos.row = GameMenuScreen.max(pageCount()-1,0);
									if(hasMorePagesValue()<pageCount()) {
										cursorPos.column = rowsOnCursorPage()-1;
									}
								}
								if(pageCount()>visibleRows) {
									if(cursorPos.row<topRow) {
										topRow = (topRow-1+(pageCount()-visibleRows+1)) % (pageCount()-visibleRows+1);
									} else if(cursorPos.row==pageCount()-1) {
										topRow = pageCount()-visibleRows;
									}
								}
								if(cursorPos.row<topIndex) {
									scrollOffset = cursorPos.row*-58;
								}
								if(cursorPos.row>visibleRows+topIndex-1) {
									scrollOffset = (cursorPos.row-visibleRows+1)*-58;
								}
							}
							// The first and last rows snap the offset fully. With 10 rows the last
							// gives (10-3)*-58 = -406, the same limit as the drag clamp.
							if(cursorPos.row==0) {
								scrollOffset = 0;
								topRow = 0;
								topIndex = 0;
							} else if(cursorPos.row==pageCount()-1) {
								scrollOffset = (pageCount()-visibleRows)*-58;
								topIndex = pageCount()-visibleRows;
							}
							scrollVelocity = 0.0F;
						}
						if(keyRightDown||keyLeftDown) {
							if(keyRightDown) {
								cursorPos.column++;
								if(cursorPos.column>rowsOnCursorPage()-1) cursorPos.column = 0;
							} else if(keyLeftDown) {
								cursorPos.column--;
								if(cursorPos.column<0) cursorPos.column = rowsOnCursorPage()-1;
							}
						}
						// With pageRows 1 the flat cursor equals the row, and the next render
						// copies it into focusIndex.
						cursor = cursorPos.column+cursorPos.row*pageRows;
						topRow = GameMenuScreen.clamp(topIndex,0,rowCount-visibleRows);
						int maxScroll = pageCount()<visibleRows ? 0 : contentHeight-totalHeight;
						scrollOffset = GameMenuScreen.clamp(scrollOffset,-maxScroll,0);
						// The counter climbs to 10 while the list is still and jumps to -10 on any
						// motion. scrollShade is eased from it between 255 and 128 for the scroll
						// bar.
						if(scrollVelocity==0.0F&&!dragging&&!uiManager.isHeld(0x80000)&&!uiManager.isHeld(0x20000)) {
							shadeCounter++;
							if(shadeCounter>10) {
								shadeCounter = 10;
							}
						} else {
							shadeCounter = -10;
						}
						scrollShade = Easing.interpolate(255, 128, 10, shadeCounter, -80);
						if(uiManager.isPressed(0x100000)) {
							Stage focusedGame = (Stage)listItems.items[focusIndex];
							// selectedIndex 0 opens the store page for the focused game. Index 1
							// opens the bonus claim (type 21), which needs an open daily bonus and
							// a total above zero. That screen shares installedCounts.
							if(selectedIndex==0) {
								String str = IApplication.getInstance().getPackageName();
								int j = str.lastIndexOf(46);
								if(j!=-1) str = str.substring(j+1);
								Dialogs.openUrl(StringUtil.format("market://details?id=<0>&referrer=utm_source%3Dappli%26utm_medium%3Dhouse_ad%26utm_content%3D"
										+str+"_bonus%26utm_campaign%3Dbanner", focusedGame.getPackageId()));
							}
							// The bonus screen opens only with an open daily bonus, the bonus
							// strip chosen, and a total above 0; it shares installedCounts and the
							// focused game.
							if(hasDailyBonus()&&selectedIndex==1&&bonusCounter.getValue()>0) {
								SubForm sub = new SubForm(21);
								sub.installedCounts = installedCounts;
								sub.selectedGame = focusedGame;
								open(sub);
							}
						} else if(gameState.isCommand(3)) {
							gameStep = 2;
						}
					} else if(gameStep==2) {
						offsetX = Easing.interpolate(Dialogs.getDisplayWidth(), 0, 3, introTimer, 80);
						introTimer--;
						if(introTimer<0) {
							close();
						}
					}
				}
			} else if(screenType==21) {
				saveAndSubmit();
			} else if(screenType==22) {
				// Pops in over 10 steps and accepts back or confirm only at full size.
				snapshotScale = Easing.interpolate(0,100,10,introTimer,-100);
				introTimer++;
				if(introTimer>10) introTimer = 10;
				if(introTimer>=10&&gameState.isCommandOrKey(3,0x100000)) {
					close();
				}
			} else if(screenType==23) {
				// Set only after a successful purchase. When control returns here, the add-item
				// screen closes itself too.
				if(pendingPurchase!=null) {
					pendingPurchase = null;
					close();
				} else {
					animTimer--;
					if(animTimer<=0) {
						animTimer = 10;
						animPhase = animPhase+1&0x1;
					}
					if(uiManager.isPressed(0x100000)) {
						// Spends the item's ticket cost. On success the type 24 screen adds 3
						// charges when dismissed; on failure an info screen suggests the
						// recommended games.
						if(gameState.playerResources.spendStamina(PlayerResources.DEFAULT_SLOTS[selectedIndex])) {
							SubForm sub = new SubForm(24);
							sub.selectedIndex = selectedIndex;
							pendingPurchase = sub;
							open(pendingPurchase);
						} else {
							SubForm sub = createInfoScreen("\u30c1\u30b1\u30c3\u30c8\u304c\u8db3\u308a\u307e\u305b\u3093", "");
							sub.extraLines = new String[] {"\u30aa\u30b9\u30b9\u30e1\u30b2\u30fc\u30e0\u3092",
									"\u904a\u3093\u3067\u30c1\u30b1\u30c3\u30c8\u3092\u3082\u3089\u304a\u3046!"};
							open(sub);
						}
					} else if(gameState.isCommand(3)) {
						close();
					}
				}
			} else if(screenType==24) {
				snapshotScale = Easing.interpolate(0,100,10,introTimer,-100);
				introTimer++;
				if(introTimer>10) introTimer = 10;
				if(introTimer>=10&&gameState.isCommandOrKey(3,0x100000)) {
					// Charges are added on dismissal, so closing by any other path adds nothing.
					gameState.playerResources.addSlotCharge(selectedIndex,3);
					close();
				}
			} else if(screenType==25) {
				// Refreshes every frame so the arrow and number animations redraw.
				loop.refresh();
				if(uiManager.isRepeat(0x40000)) {
					pageIndex = (pageIndex+1)%3;
				} else if(uiManager.isRepeat(0x10000)) {
					pageIndex = (pageIndex-1+3) % 3;
				} else if(uiManager.isPressed(0x100000)) {
					// Option 0 spends the bonus ticket price and opens an info screen when there
					// are too few tickets. Any other option, or a successful spend, just closes.
					if(selectedIndex==0&&!gameState.playerResources.spendStamina(gameState.playerResources.getBonus())) {
						SubForm sub = createInfoScreen("\u30c1\u30b1\u30c3\u30c8\u304c\u8db3\u308a\u307e\u305b\u3093", "");
						sub.extraLines = new String[] {"\u30aa\u30b9\u30b9\u30e1\u30b2\u30fc\u30e0\u3092",
								"\u904a\u3093\u3067\u30c1\u30b1\u30c3\u30c8\u3092\u3082\u3089\u304a\u3046!"};
						open(sub);
					} else {
						close();
					}
				}
			} else if(screenType==26) {
				snapshotScale = Easing.interpolate(0,100,10,introTimer,-100);
				introTimer++;
				if(introTimer>10) introTimer = 10;
				if(introTimer>=10&&gameState.isCommandOrKey(3,0x100000)) {
					close();
				}
			} else if(screenType==27) {
				updateBonusAnim();
			}
		} else {
			// Scales in over 4 steps. Keys are read once the scale reaches 4 percent, so the first
			// frame ignores input.
			snapshotScale = Easing.interpolate(0,100,4,introTimer,90);
			introTimer++;
			if(introTimer>4) introTimer = 4;
			if(snapshotScale>=4) {
				if(uiManager.isRepeat(0x40000)) {
					cursor = (cursor+1)%choiceLabels.length;
				} else if(uiManager.isRepeat(0x10000)) {
					cursor = ((cursor-1)+choiceLabels.length)%choiceLabels.length;
				} else if(uiManager.isPressed(0x100000)) {
					lastResult = cursor;
					close();
					// After choosing, a visible popup is hidden, and a type 2 screen with choice 0
					// also opens the portal address.
					if(gameState.popup.visible) {
						gameState.popup.hide();
					}
					if(screenType==2&&lastResult==0) {
						Dialogs.openUrl(GameConfig.portalUrl);
					}
				} else if(gameState.isCommand(3)) {
					if(choiceLabels.length<=1) {
						lastResult = 0;
					} else {
						lastResult = 1;
					}
					close();
				}
			}
		}
		return true;
	}
	@Override
	public final boolean onPause() {
		return super.onPause();
	}
	@Override
	public final boolean release() {
		super.release();
		// The canvas is disposed before the bitmap it draws into is recycled, and both are nulled
		// so a second release does not free them again.
		if(snapshotCanvas!=null) {
			snapshotCanvas.dispose();
			snapshotCanvas = null;
		}
		if(snapshot!=null) {
			snapshot.recycle();
			snapshot = null;
		}
		// Runs on every release, whatever the screen type.
		gameState.cardBattleView.playJingle();
		return true;
	}
	public final boolean isSpecialDialog() {
		return screenType==3||screenType==4;
	}
	@Override
	public final String toString() {
		return "SubForm:"+screenType;
	}
}
