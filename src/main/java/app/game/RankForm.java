/*
 * Shows the player's three high scores, one page each, and turns a downloaded ranking reply into
 * rank text and table rows. init loads the image sheet and builds one chain of Painter objects per
 * score level. render draws the mode-0 high-score window and picks a painter from the level of the
 * shown score. When run executes as the Runnable, it fills downloadedData and sets loadDone; the
 * next update sees loadDone with loadThread cleared, parses the reply according to mode, switches
 * mode and clears both fields. When no reply is pending, update moves the period and page cursors
 * from key input.
 */
package app.game;

import android.graphics.Point;

import java.io.IOException;

import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Sprite;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.Base64Encoder;
import ralrarex.android.io.HttpClient;
import ralrarex.android.io.ResourceReader;
import ralrarex.android.screen.Screen;
import app.menu.GameMenuScreen;
import game.Sound;
import game.util.GameUtil;

public final class RankForm extends BaseScreen implements Runnable {
	/**
	 * Indexed by mode (0..3) in layoutForMode. Each pair holds indexes into
	 * GameMenuScreen.softKeyLabels for the left and right soft keys, so mode 2 shows label 10 on
	 * the left.
	 */
	private static final int[][] modeSoftKeys = {
        { 0, 3 }, 
        { 0, 3 }, 
        { 10, 3 }, 
        { 0, 3 }, 
    };
	
	private static final String[] modeLabels = { 
        "自分の順位を表示", 
        "ランキングを表示", 
    };
	
	private static final String[] periodLabels = { 
        "今日", 
        "最近1週間", 
        "最近1ヶ月", 
        "歴代", 
    };
	
	public static final int[] greenRgb = {
		102,255, 102
	};
	public static final int[] grayRgb = {
		30, 30, 30
	};
	
	/**
	 * Painter draw positions: 0-1 for CenterIcons, 2-3 for BottomRightIcons, 4-5 for
	 * BottomLeftIcons and 6 for LastIcon. Every painter adds 79 to y, so each icon lands at y 144.
	 */
	private static final Point[] labelPositions = { 
		new Point(40, 65), 
		new Point(185, 65), 

		new Point(55, 65), 
		new Point(151, 65), 

		new Point(84, 65), 
		new Point(129, 65), 

		new Point(110, 65)
	};
	
	private int cursor;
	private int frameCounter;
	/**
	 * Switches between 0 and 1 every 10 frames of frameCounter; StarRow adds it to frame 14, so
	 * the stars alternate between frames 14 and 15.
	 */
	private int blinkPhase;
	
	/**
	 * Page shown, 0..2. It is also the gameState score slot that is read, updated and saved.
	 */
	private int selectedIndex;
	
	private int mode;
	private int periodIndex;
	
	private int scrollOffset;
	
	private Sprite imageSheet;
	/**
	 * Built from a mode-0 reply as fields[0] + "位/" + fields[1] + "位", so the entry "3|120"
	 * becomes "3位/120位".
	 */
	private String[] rankLines;
	
	private int rankCount;
	private int rankPage;
	/**
	 * One row per comma-separated entry of a ranking reply, split on '|'. Field 1 is replaced by
	 * its formatNumber text and field 2 by its Base64-decoded text.
	 */
	private String[][] rankRows;
	public static final String[] rankTitles = { 
		"最高継続枚数", 
		"最高継続枚数(ｱｲﾃﾑ未使用)", 
		"最高コイン枚数", 
	};
	private static final long[] scoreLimits = { 26, 52, 78, 104, Long.MAX_VALUE };
	/**
	 * Limits for the coin-count page (rankTitles[2]); the last one is Long.MAX_VALUE, so every
	 * value falls into one of the five levels.
	 */
	private static final long[] countLimits = { 500, 1000, 10000, 100000, Long.MAX_VALUE };

	/**
	 * Returns the index of the first limit the value does not exceed, so 26 gives 0, 27 gives 1
	 * and 200 gives 4. The last limit is Long.MAX_VALUE, so the loop always returns and the throw
	 * is never reached. The result indexes levelPainters[0..4].
	 */
	private static int scoreLevelFor(long value) throws Exception {
		for (int i = 0; i < scoreLimits.length; i++) {
			if (value <= scoreLimits[i]) {
				return i;
			}
		}
		throw new Exception();
	}
	/**
	 * Every mode change goes through here, so the soft keys always follow modeSoftKeys for the new
	 * mode.
	 */
	private void setMode(int newMode) {
		mode = newMode;
		layoutForMode();
	}
	
	/**
	 * Same search as scoreLevelFor, but over countLimits: 500 gives 0, 501 gives 1 and 100001
	 * gives 4.
	 */
	private static int countLevelFor(long v) throws Exception {
		for (int i = 0; i < countLimits.length; i++) {
			if (v <= countLimits[i]) {
				return i;
			}
		}
		throw new Exception();
	}

	/**
	 * mode indexes modeSoftKeys, so it must be 0..3. Each pair names the two GameMenuScreen command
	 * slots for that mode.
	 */
	private void layoutForMode() {
		int[] pair = modeSoftKeys[mode];
		if (pair != null) {
			int leftLabel = pair[0];
			int rightLabel = pair[1];

			setSoftKeys(GameMenuScreen.softKeyLabels[leftLabel],
					GameMenuScreen.softKeyLabels[rightLabel]);
		}
	}
	private int scoreOffset;
	private int dataKey;
	private String dataUrl;
	/**
	 * Reply bytes written by run and read once by update, which then sets the field back to null.
	 */
	private byte[] downloadedData;
	/**
	 * Non-null while a download is running; update does nothing else while it is set, and run
	 * clears it in finally.
	 */
	private Thread loadThread;
	private boolean loadDone;
	public RankForm() {
		super(3);
	}
	@Override
	public void run() {
		try {
			this.downloadedData = HttpClient.request(dataUrl, null, true);
		} catch (Exception e) {
			return;
		} finally {
			// Runs in finally, so loadDone also turns true when the request throws, and update
			// then reports the error through HttpClient.getStatus.
			this.loadDone = true;
			this.loadThread = null;
		}
	}
	private int ticks;
	
	/**
	 * Always answers 0, whatever the key.
	 */
	@Override
	public final int getOption(int key, int value) {
		return 0;
	}
	@Override
	public final void render(Canvas2 g) throws Exception {
		super.render(g);
		
		g.setOrigin(
				(this.screenInfo.getWidth() - 240) / 2 + 0,
                (this.screenInfo.getHeight() - 240) / 2 + 13
			);


		try {
			// dimPending is cleared here, so the full-screen tiled backdrop is drawn once and only
			// while this form is on top. The origin moves to 0,0 so the tiles cover the whole
			// screen, then it is restored.
			if (loop.dimPending && GameMenuScreen.isTop(this)) {
				loop.dimPending = false;
				int saveX = g.getOriginX();
				int saveY = g.getOriginY();
				g.setOrigin(0, 0);
				
				GameUtil.drawTiled(g, GameMenuScreen.getInstance().spriteSheet.anims[13], 0,
						this.screenInfo.getWidth(),
						this.screenInfo.getHeight(),
						16
					);

				
				g.setOrigin(saveX, saveY);
			}
			// Centres the 240x240 layout and lifts it 20 pixels; every window coordinate below is
			// relative to this origin.
			g.setOrigin(
					(this.screenInfo.getWidth() - 240) / 2,
	                (this.screenInfo.getHeight() - 240) / 2 - 20
				);
			
			Font font = g.getFont();
			long score = gameState.getHighScore(0 + this.selectedIndex);
			
				if (this.mode == 0) {
					gameState.drawWindow(g, 200, 160, "ハイスコア " + (this.selectedIndex + 1) + "/" + 3);
					
					// The offset (frameCounter % 20) / 5 runs 0..3: the left arrow steps from x 54
					// to 51 and the right one from 183 to 186, then both snap back every 20
					// frames.
					Sound.addArrow(g, 54 - (frameCounter % 20) / 5, 47, gameState.spriteSheet.anims[4], 3, 16);
					Sound.addArrow(g, 183 + (frameCounter % 20) / 5, 47, gameState.spriteSheet.anims[4], 1, 18);
					g.setColor(Canvas2.rgb(60, 100, 200));
					g.drawString(rankTitles[this.selectedIndex], 120.0f - font.stringWidth(rankTitles[this.selectedIndex]) / 2.0f, 64.0f);
					this.imageSheet.draw(g, 29.0f, 83.0f, 0);
					// Pages 0 and 1 grade the score with scoreLimits and page 2 with countLimits.
					// A score of 60 on page 0 gives level 2, which paints CenterIcons, LastIcon,
					// BottomLeftIcons and BottomRightIcons.
					if (this.selectedIndex == 0) {
						this.levelPainters[scoreLevelFor(score)].paint(g);
					}
					if (this.selectedIndex == 1) {
						this.levelPainters[scoreLevelFor(score)].paint(g);
					}
					if (this.selectedIndex == 2) {
						this.levelPainters[countLevelFor(score)].paint(g);
					}
					g.setColor(Canvas2.rgb(60, 100, 200));
					g.drawString("ﾊｲｽｺｱ", 58.0f, 181.0f);
					String scoreText = GameMenuScreen.formatNumber(score) + "枚";
					g.setColor(Canvas2.rgb(200, 100, 60));
					// Subtracting the text width right-aligns the score so that it ends at x 186.
					g.drawString(scoreText, 186.0f - font.stringWidth(scoreText), 181.0f);
				}
			
		} finally {
			// Resets the origin even when drawing throws, so later drawing starts from 0,0.
			g.setOrigin(0, 0);
		}
	}
	
	private final int[] dirX = { 0, 1, 0, -1 };


	@Override
	public final boolean init() throws IOException {
		super.init();
		
		this.periodIndex = 0;
		this.scrollOffset = 0;
		
		this.loadDone = false;
		
		setMode(0);
		
        this.imageSheet = new Sprite();
        // render and every painter draw from this sheet, and onExit disposes of it, so render
        // relies on init having run.
        this.imageSheet.load(ResourceReader.load(1, 7));
		
		
		setMode(0);
		

		this.ticks = 0;
	
		// one painter per score level; each one draws the painter it wraps first
		CenterIcons painter = new CenterIcons();
		// Levels 0-2 stack icons: level 0 draws CenterIcons then LastIcon, level 1 adds
		// BottomLeftIcons and level 2 adds BottomRightIcons. Levels 3 and 4 draw CenterIcons plus
		// 3 or 5 stars.
		this.levelPainters[0] = new LastIcon(painter);
		this.levelPainters[1] = new BottomLeftIcons(this.levelPainters[0]);
		this.levelPainters[2] = new BottomRightIcons(this.levelPainters[1]);
		this.levelPainters[3] = new StarRow(painter);
		this.levelPainters[4] = new BackButtonRow(painter);
		cursor = 0;

		return true;
	}
	
	@Override
	public final void setOption(int key, int value) {
		
	}
	
	@Override
	public final boolean update() throws IOException, InterruptedException {

		boolean result = true;
		super.update();
		
		if (this.loadThread != null) {
			// download still running
		} else if (this.loadDone) {
			layoutForMode();
			// Status -1 opens a yes/no dialog and any other non-zero status a plain message, both
			// with networkErrorMessage; the reply is not parsed.
			if (HttpClient.getStatus() != 0) {
				if (HttpClient.getStatus() == -1) {
					loop.showForm(SubForm.createYesNoScreen(GameMenuScreen.networkErrorMessage()));
				} else {
					loop.showForm(SubForm.createMessage(GameMenuScreen.networkErrorMessage()));
				}
			} else {
				try {
					// A mode-0 reply has two lines: comma-separated "a|b" entries, then the server
					// score as a long. A missing field or bad number throws and ends in the
					// generic error message.
					if (this.mode == 0) {
						String reply = new String(this.downloadedData);
						String[] lines = StringUtil.split(reply, "\n");
						String[] entries = StringUtil.split(lines[0], ",");
						this.rankLines = new String[entries.length];
						for (int i = 0; i < this.rankLines.length; i++) {
							String[] fields = StringUtil.split(entries[i], "|");
							this.rankLines[i] = fields[0] + "位/" + fields[1] + "位";
						}
						long score = Long.parseLong(lines[1]);
						gameState.setServerScore(0 + this.selectedIndex, score);
						// The server score is always stored, but it replaces the local high score,
						// and sets its note, only when it is higher. save runs in both cases.
						if (gameState.getHighScore(0 + this.selectedIndex) < score) {
							gameState.setHighScore(0 + this.selectedIndex, score);
							gameState.saveData.scoreNotes[0 + this.selectedIndex] = "[以前のスコア]";
						}
						gameState.save();
						setMode(3);
					} else if (this.mode == 1 || this.mode == 2) {
						// items[0] is "count,page" and items[1] holds the rows; each row needs at
						// least three '|' fields.
						String[] items = StringUtil.split(new String(this.downloadedData), "\n");
						String[] info = StringUtil.split(items[0], ",");
						
						this.rankCount = Integer.parseInt(info[0]);
						this.rankPage = Integer.parseInt(info[1]);

						String[] rows = StringUtil.split(items[1], ",");
						this.rankRows = new String[rows.length][];
						for (int i = 0; i < this.rankRows.length; i++) {
							this.rankRows[i] = StringUtil.split(rows[i], "|");
							this.rankRows[i][1] = GameMenuScreen.formatNumber(Long.parseLong(this.rankRows[i][1]));
							this.rankRows[i][2] = new String(Base64Encoder.decode(this.rankRows[i][2]));
						}

						this.scoreOffset = this.dataKey;
						setMode(2);
					}
				} catch (Exception e) {
					loop.showForm(SubForm.createMessage("エラーが発生しました"));
				}
			}
			// Cleared after success or error alike, so a reply is never parsed twice.
			this.downloadedData = null;
			this.loadDone = false;
		} else {
			// The modulo keeps the counter from overflowing: after Integer.MAX_VALUE - 1 comes 0.
			this.frameCounter = (this.frameCounter + 1) % Integer.MAX_VALUE;
			this.blinkPhase = (this.frameCounter / 10) % 2;
			gameState.updateScore(0 + this.selectedIndex);
			if (this.mode == 0) {
				
				if (uiManager.isPressed(131072)) {
					// Wraps within the four periodLabels entries.
					this.periodIndex = (this.periodIndex - 1 + periodLabels.length) % periodLabels.length;
				} else if (uiManager.isPressed(524288)) {
					this.periodIndex = (this.periodIndex + 1) % periodLabels.length;
				}

				
				if (uiManager.isPressed(65536)) {
					// (0 - 1 + 3) % 3 = 2, so stepping left from the first page wraps to the last.
					this.selectedIndex = (this.selectedIndex - 1 + 3) % 3;
				} else if (uiManager.isPressed(262144)) {
					this.selectedIndex = (this.selectedIndex + 1) % 3;
				} else if (gameState.isCommand(3)) {
					result = loop.close();
				}
			}
		}

		return result;
	}
	


	@Override
	public final boolean isReady() {
		// The result of super.isReady is ignored; this form always reports ready.
		super.isReady();
		
		return true;
	}

	@Override
	public final boolean onExit() {
		super.onExit();
		
		if(this.imageSheet != null){
			this.imageSheet.dispose();
		}
		this.imageSheet = null;
		return true;
	}
	
	@Override
	public final String toString() {
		return "RankForm:" + this.mode;
	}
	/**
	 * Each implementation draws the painter it wraps first and then its own icons, so a chain
	 * paints from back to front.
	 */
	interface Painter {
		public void paint(Canvas2 g);
	}

	class StarRow implements Painter {
		protected Painter previous;

		public StarRow(Painter previous){
			this.previous = previous;
		}

		@Override
		public void paint(Canvas2 g) {
			this.previous.paint(g);
			drawStars(g, 3);
		}

		/**
		 * Centres count icons of width 15 with gaps of 10 across 240 pixels. With 3 icons the
		 * total is 65, so x = 88, 113, 138; with 5 icons the total is 115, so x = 63, 88, 113,
		 * 138, 163.
		 */
		protected final void drawStars(Canvas2 g, int count) {
			int sw = 240;
			int iconWidth = 15;
			int gap = 10;

			int startX = sw / 2 - (iconWidth * count + gap * (count - 1)) / 2;

			for (int i = 0; i < count; i++) {
				int x = startX + i * (iconWidth + gap);
				RankForm.this.gameState.uiSheet.draw(g, x, 142.0f, 13, RankForm.this.blinkPhase + 14);
			}
		}
	}

	/**
	 * Base of every chain: frames 2 and 3 at (40, 144) and (185, 144).
	 */
	final class CenterIcons implements Painter {
		CenterIcons() {
		}

		@Override
		public final void paint(Canvas2 g) {
			for (int i = 0; i < 2; i++) {
				
				RankForm.this.imageSheet.draw(
						g,
						labelPositions[i].x,
						labelPositions[i].y + 79,
						0,
						i + 2
						);
			}
		}
	}

	/**
	 * Adds frames 4 and 5 at (55, 144) and (151, 144).
	 */
	final class BottomRightIcons implements Painter {
		private Painter previous;

		public BottomRightIcons(Painter backgroundDrawer) {
			this.previous = backgroundDrawer;
		}

		@Override
		public final void paint(Canvas2 g) {
			this.previous.paint(g);
			
			for (int i = 0; i < 2; i++) {
				
				RankForm.this.imageSheet.draw(
						g,
						labelPositions[i + 2].x,
						labelPositions[i + 2].y + 79,
						0,
						i + 4
						);
			}
		}
	}

	/**
	 * Adds frames 6 and 7 at (84, 144) and (129, 144).
	 */
	final class BottomLeftIcons implements Painter {
		private Painter previous;

		public BottomLeftIcons(Painter backgroundDrawer) {
			this.previous = backgroundDrawer;
		}

		@Override
		public final void paint(Canvas2 g) {
			this.previous.paint(g);
			
			for (int i = 0; i < 2; i++) {
				
				RankForm.this.imageSheet.draw(
						g,
						labelPositions[i + 4].x,
						labelPositions[i + 4].y + 79,
						0,
						i + 6
						);
			}
		}
	}

	/**
	 * Adds frame 8 at (110, 144).
	 */
	final class LastIcon implements Painter {
		private Painter previous;

		public LastIcon(Painter backgroundDrawer) {
			this.previous = backgroundDrawer;
		}

		@Override
		public final void paint(Canvas2 g) {
			this.previous.paint(g);
			
			int i = 6;
			RankForm.this.imageSheet.draw(
					g,
					labelPositions[i].x,
					labelPositions[i].y + 79,
					0,
					8
					);
		}
	}

	/**
	 * Reuses StarRow's wrapped painter and drawStars, but draws five stars instead of three.
	 */
	final class BackButtonRow extends StarRow implements Painter {
		public BackButtonRow(Painter backgroundDrawer) {
			super(backgroundDrawer);
		}

		@Override
		public final void paint(Canvas2 g) {
			this.previous.paint(g);
			drawStars(g, 5);
		}
	}

	/**
	 * Has six slots, but scoreLevelFor and countLevelFor return only 0..4, and init fills exactly
	 * those five.
	 */
	private Painter[] levelPainters = new Painter[6];
}
