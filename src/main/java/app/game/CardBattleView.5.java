package app.game;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import ralrarex.android.ui.Bitmap2;
import ralrarex.android.ui.Canvas2;

public class CardBattleView extends BaseScreen{
	public static final int[][] offsets = {{0, 0}, {12, 8}, {0, 8}, {0, 0}, {0, 0}};
	public static int screenWidth = 240;
	public static final int[] stageTypes = {0, 0, 0, 2, 1};
	public static final int[] moveCodes = {-1, 1, 2, 65537, 131073, 196609, 262145};
	public static final int[] multipliers = {0, 2, 2, 3, 4, 8, 30};
	public static final int[][] layouts = {{800, 160, 656, 0, 0, 0, 1, 9, 10}, {832, 160, 1088, 1, 0, 0, 1, 6, 7}};
	public static final int[] cardPositions = {0, 0, 416, 2, 0, 0, 5, 15, 16};
	public static final int[] cardSizes = {0, 0, 48, 3, 0, 0, 5, 17, 18};
	public static final int[] displayOrder = {1, 3, 4, 5, 2};
	public static final int[] buttonLayout = {192, 0, 48, 4, 0, 0, 2, 3, 4};
	public static final int[] stackLayout = {416, -240, 192, 5, 0, 0, 1, 12, 13};
	public static final int[][] buttonLayouts = {{832, 160, 576, 6, 0, 1, 11, -1, 10}, {960, 160, 240, 7, 0, 1, 13, -1, 12},
			{1184, 160, 560, 8, 0, 1, 11, -1, 10}};
	
	private int[] deck = new int[208];
	private int[] slots = new int[ 5];
	private int[] backupSlots = new int[5];
	private int[] badges;
	
	public int mode;
	public int state;
	private int busy;
	private int phase;
	private int active;
	private int cardCount;
	private int comboCount;
	private int[][] grid;
	private int bonus;
	private int codeC;
	private int deckIndex;
	private int comboCard;
	private int cardStyle;
	private long bestChain;
	private int betAmount;
	private int baseScore2;
	private int blockedB;
	private int actionId;
	private int bonusScore;
	private int activeV;
	private int[] bufferA;
	private int[] bufferB;
	private int hasExtraCue;
	private int hasSecondCue;
	private int doorOpen;
	private int dealFlag;
	private int autoPlay;
	private int hintFlagD;
	private int hintFlagA;
	private int[][] sprites;
	private int animTick4;
	private boolean blinkOn;
	private Bitmap2 bitmapSource;
	private boolean dirty2;
	private int bonusBase;
	private int cursorY;
	private int maxCursorX;
	private int cursorX;
	private Widget firstWidget;
	private Widget secondWidget;
	private Widget thirdWidget;
	
	private Canvas2 canvasBuffer;
	private Matrix matrix;
	private int[][] cardPos;
	
	protected int bonusIndex;
	protected int frame;
	protected int delay;
	protected int bonusCount;
	protected boolean dirty;
	protected int count;
	protected boolean finished;
	
	// packs each card's high and low nibble into one byte of the save data
	private void storeDeck() {
		// Only the first 52 of the 208 deck entries are saved, and bits outside the two nibbles
		// are dropped.
		for (int i = 0; i < 52; i++) {
			byte b = (byte) ((((deck[i] >> 16) & 0xf) << 4) | (deck[i] & 0xf));
			Game.save.bytes[0][i] = b;
		}
	}
	
	private void setupSlots() {
		deckIndex = comboCount + 5;
		// Capped at 52 so the index never passes the 52 entries kept by the save.
		if (deckIndex > 52) deckIndex = 52;
		
		// loadState leaves comboCard at -1 unless flag bit 16 is set. Only then is it replaced by
		// the card at deckIndex.
		if (comboCard != -1) {
			comboCard = deck[deckIndex];
			bufferA[0] = 3840;
			bufferA[1] = 1760;
			cardCount = 20;
			computeStep(bufferB, 240, 110, 214, 110, 20);
		}
		
		if (Game.stage == 5) {
			if (Game.save.values[14] == 0) {
				grid[0][0] = 1184;
				grid[0][1] = 1456;				
				grid[1][0] = 1984;
				grid[1][1] = 1456;
			}			
		}
		else
			if (Game.stage == 6) {
			if (Game.save.values[14] == 0) {
				grid[0][0] = 1184;
				grid[0][1] = 1456;
				grid[1][0] = -1;
				grid[1][1] = -1;
				grid[1][2] = -1;
				
				// Slots 1-4 get high nibble 5, which drawIcon skips.
				for (int i = 1; i < 5; i++) slots[i] = 5 << 16;				
			}
		}		
	}
	
	private void loadState() {
		active = 1;
		activeV = Game.save.values[2];
		comboCount = Game.save.values[3];
		cardStyle = Game.save.values[4];
		bestChain = Game.save.totals[0];
		betAmount = Game.save.values[7];
		baseScore2 = Game.save.values[8];
		blockedB = Game.save.values[9];
		bonusScore = Game.save.values[16];
		bonus = Game.save.values[5];
		
		for (int i = 0; i < 52; i++) {
			byte b = Game.save.bytes[0][i];
			// Card codes keep the high nibble in bits 16-19 and the low nibble in bits 0-3, so
			// saved byte 0x25 loads as (2 << 16) + 5 = 131077.
			deck[i] = (int) (((b >> 4) & 0xf) << 16) + (int) (b & 0xf);
		}
		
		
		for (int i = 0; i < 5; i++) {
			byte b = Game.save.bytes[1][i];
			// A byte of -1 (0xFF) marks an empty slot, so a card whose nibbles are both 15 reads
			// back as empty rather than as a card.
			if (b == -1) slots[i] = -1;
			else slots[i] = (((b >> 4) & 0xf) << 16) + (b & 0xf);
		}
		for (int i = 0; i < 5; i++) {
			byte b = Game.save.bytes[1][i + 5];
			if (b == -1) backupSlots[i] = -1;
			else backupSlots[i] = (((b >> 4) & 0xf) << 16) + (b & 0xf);
		}
		
		for (int i = 0; i < 5; i++) {
			byte b = Game.save.bytes[1][i + 10];
			badges[i] = (int) b;
		}
		
		for (int i = 0; i < 2; i++) {
			byte b = Game.save.bytes[1][i + 15];
			if (b == -1) grid[i][2] = -1;
			else grid[i][2] = (((b >> 4) & 0xf) << 16) + (b & 0xf);
		}
		
		hintFlagA = 0;
		hintFlagD = 0;
		dealFlag = 0;
		doorOpen = 0;
		comboCard = -1;
		autoPlay = 0;
		// Bits 1, 2, 4, 8, 16 and 32 of values[6] each set one flag. Flags with a clear bit keep
		// the defaults assigned above.
		int flags = Game.save.values[6];
		if ((flags & 1) != 0) hintFlagA = 1;
		if ((flags & 2) != 0) hintFlagD = 1;
		if ((flags & 4) != 0) dealFlag  = 1;
		if ((flags & 8) != 0) doorOpen  = 1;
		if ((flags & 16) != 0) comboCard = 1;
		if ((flags & 32) != 0) autoPlay = 1;
		
	}
	
	
	private void resetGame() {
		Game.stats.count += 1;
		// 1 << 18 is high nibble 4, low nibble 0. frame is high nibble 6, low nibble 2.
		bonus = 1 << 18;
		frame = (6 << 16) + 2;
		showLevel();
		Game.save.values[32] = 1;
	}
	
	
	
	
	
	private boolean hasBonus() {
		return baseScore2 > 0 || blockedB > 0;
	}
	
	
	private void drawSpinningCard(Canvas2 g, int x, int y) {
		// A negative cursorX means no flip is running, and the card is drawn flat at (x, y).
		if(cursorX<0){
			int cIdx = cursorY;
			matrix.reset();
			matrix.postTranslate(x, y);
			drawBitmap2(g, renderCard(cIdx, 255), matrix);			
		}
		else{
			// The sine runs 0 to 1 to 0 as cursorX goes from 0 to maxCursorX. At cursorX =
			// maxCursorX / 2, sx = 0 and sy = 1.1, so the card is edge-on and 10% taller.
			double rad = (double)cursorX /maxCursorX*Math.PI;
			float sx = 1 - (float)Math.sin(rad) * 1.0F;
			float sy = 1 + (float)Math.sin(rad) * 0.1F;
			
			matrix.reset();
			matrix.setScale(sx, sy);
			matrix.postTranslate(
				(int)(x + (1 - sx) * 10) - (sx * 42 - 42) / 2, 
				(int)(y + (sy - 1) * 10) - (int)(sy - 1) * (30) - (sy * 60 - 60) / 2
				);
			canvasBuffer.resetColor();
			
			canvasBuffer.fillRect(0, 0, 42, 60);
			canvasBuffer.setColor(0, 0, 0);
			canvasBuffer.drawLine(1.0F,  0,   41, 0);
			canvasBuffer.drawRect(0,  1, 42, 58);
			canvasBuffer.drawLine(1.0F,  60-0, 41, 60-0);
			
			Bitmap bm = (Bitmap)bitmapSource.getBitmap();
			for(int yy=0; yy<60; ++yy ) {
				for(int xx=0; xx<42; ++xx ) {
					// Masking with 0x80FFFFFF keeps RGB but leaves alpha at 0x80 or 0: pixels with
					// alpha 128 or more draw at half opacity, the rest vanish.
					bm.setPixel(xx, yy, bm.getPixel(xx, yy)&0x80FFFFFF);
				}
			}
			// Clearing the four corner pixels leaves the card outline with cut corners.
			bm.setPixel(0, 0, 0);
			bm.setPixel(41, 0, 0);
			bm.setPixel(0, 59, 0);
			bm.setPixel(41, 59, 0);
			drawBitmap2(g, bm, matrix);

			
			int cIdx = cursorY;
			matrix.reset();
			matrix.setScale(sx, sy);
			matrix.postTranslate(x - (sx * 48 - 48) / 2, y - (int)(sy - 1) * (30) - (sy * 60 - 60) / 2);
			
			drawBitmap2(g, renderCard(cIdx, 255), matrix);
		}
		
		
	}
	
	
	
	
	
	/**
	 * Positions are fixed point with 4 fraction bits, so 88 is 5.5 px per tick. anim[3] is the
	 * phase: 1 rises until anim[2] turns negative, 2 ends when y first falls under 152 px, 3 is at
	 * rest, and 4 drops until off screen.
	 */
	private final void stepAnimation(int[] anim) {
		if (anim[3] == 3) {
			return;
		}
		if (anim[3] == 4) {
			anim[1] += 88;
			if (anim[1] >> 4 > Display.getHeight()) dirty2 = true;				
		}
		else {
			anim[2] -= 88;
			anim[1] = anim[1] - anim[2];
			
			if (anim[3] == 1) {
				if (anim[2] < 0) anim[3]++;
			}
			else if (anim[3] == 2) {
				if (anim[1] < 152 << 4) {
					anim[3]++;
					// Snaps to exactly 152 px so the resting height does not depend on the last
					// step size.
					anim[1] = 152 << 4;
				}
			}			
		}
	}
	
	private Bitmap renderCard(int cIdx, int alpha) {
		canvasBuffer.clear();
		drawCardFace(canvasBuffer, 0, 0, cIdx);
		Bitmap bm = (Bitmap)bitmapSource.getBitmap();
		for(int yy=0; yy<60; ++yy ) {
			for(int xx=0; xx<42; ++xx ) {
				bm.setPixel(xx, yy, bm.getPixel(xx, yy) & ~0);
			}
		}		
		return bm;
	}
	
	
	
	private void centerCanvas(Canvas2 g) {
		// Centres the 240x240 play area. A 320x480 display gives origin (40, 120).
		g.setOrigin((Display.getWidth() - 240) / 2, (Display.getHeight() - 240) / 2);
	}
	
	/**
	 * The high nibble picks the row (11 px apart) and the low nibble the column (8 px apart). Code
	 * (1 << 16) + 3 draws at (158, 68). Rows 4 and 5 are never drawn.
	 */
	private final void drawIcon(int iconCode, int offsetY) {
		int i = (iconCode >> 16) & 15;
		int j = iconCode & 15;
		if ((i == 4) || (i == 5)) {
			return;
		}
		Game.ui.draw(Game.screen, j * 8 + 134, i * 11 + 57, 8, j + offsetY);
	}
	
	private final void drawScene(Canvas2 g) {
		if (actionId > 0) {
			// actionId packs the kind in bits 16-19 and a 1-based variant in bits 0-3. For
			// example, 589826 = (9 << 16) + 2 is kind 9, variant 2.
			int kind = actionId >> 16 & 15;
			

			if (kind <= 8) {
				if (kind == 0) {
					// The low nibble minus 1 indexes layouts, so kind 0 needs variant 1 or 2.
					int n2 = ((actionId & 0xF) - 1);
					
					Game.cards.draw(g, 1.0F, sprites[0][1] >> 4, 9, layouts[n2][5]);
					Game.cards.draw(g, sprites[1][0] >> 4, sprites[1][1] >> 4, layouts[n2][3], layouts[n2][4]);
					// Runs layouts[n2][7] - layouts[n2][6] + 1 times. Row 0 covers frames 9..10,
					// so two cards, with cardPos[i] paired with frame 9 + i.
					for (int i = 0, n1 = layouts[n2][6]; n1 <= layouts[n2][7]; i++) {
						if ((cardPos[i][1] >> 4) < Display.getHeight()) {
							Game.cards.draw(g, cardPos[i][0] >> 4, cardPos[i][1] >> 4, layouts[n2][3], layouts[n2][6] + i);
						}
						
						n1++;
					}
					if (hasExtraCue == 1) Game.cards.draw(g, 120.0F, 218.0F, layouts[n2][3], layouts[n2][8]);
					Sound.player.play(2);
				}
				else if (kind == 1) {
					Game.cards.draw(g, 1.0F, sprites[0][1] >> 4, 9, 0);
					for (int i = 0, j = 1; j <= 5; i++) {
						if (sprites[j][3] != 0) {
							Game.cards.draw(g, sprites[j][0] >> 4, sprites[j][1] >> 4, cardPositions[3], 
									cardPositions[4] + i);
						}
						
						j++;
					}
					// j runs 5..15, drawing 11 cards from cardPos[0..10] with frames 5..15.
					for (int i = 0, j = 5; j <= 15; i++) {
						if ((cardPos[i][1] >> 4) < Display.getHeight()) {
							Game.cards.draw(g, cardPos[i][0] >> 4, cardPos[i][1] >> 4, 2, 5 + i);
						}
						
						j++;
					}
					if (hasExtraCue == 1) Game.cards.draw(g, 120.0F, 218.0F, 2, 16);
					Sound.player.play(2);
				}
				else if (kind == 2) {
					Game.cards.draw(g, 1.0F, sprites[0][1] >> 4, 9, 0);
					for (int i = 0, j = 1; j <= 5; i++) {
						if (sprites[j][3] != 0) {
							Game.cards.draw(g, sprites[j][0] >> 4, sprites[j][1] >> 4, cardSizes[3], 
									cardSizes[4] + i);
						}
						
						j++;
					}
					for (int i = 0, j = 5; j <= 17; i++) {
						if ((cardPos[i][1] >> 4) < Display.getHeight()) {
							Game.cards.draw(g, cardPos[i][0] >> 4, cardPos[i][1] >> 4, 3, 5 + i);
						}
						
						j++;
					}
					if (hasExtraCue == 1) Game.cards.draw(g, 120.0F, 218.0F, 3, 18);
					Sound.player.play(2);
				}
				else if (kind == 3) {
					Game.cards.draw(g, 1.0F, sprites[0][1] >> 4, 9, 0);
					Game.cards.draw(g, sprites[2][0] >> 4, sprites[2][1] >> 4, buttonLayout[3], 
							buttonLayout[4] + 1);
					Game.cards.draw(g, sprites[1][0] >> 4, sprites[1][1] >> 4, buttonLayout[3], 
							buttonLayout[4]);
					Game.cards.draw(g, cardPos[1][0] >> 4, cardPos[1][1] >> 4, 
							4, 3);
					Game.cards.draw(g, cardPos[0][0] >> 4, cardPos[0][1] >> 4, 
							4, 2);
					if (hasExtraCue == 1) {
						Game.cards.draw(g, 120.0F, 221.0F, 4, 4);
					}
					Sound.player.play(2);
				}
				else if (kind == 4) {
					Game.cards.draw(g, 1.0F, sprites[0][1] >> 4, 9, 0);
					Game.cards.draw(g, sprites[1][0] >> 4, sprites[1][1] >> 4, stackLayout[3], stackLayout[4]);
					// Walks from index 11 down to 0, so lower indices draw last and end up on top.
					// Only entries with cardPos[i][3] > 0 are drawn.
					for (int i = stackLayout[7] - stackLayout[6]; i >= 0; i--) {
						if (cardPos[i][3] > 0) {
							Game.cards.draw(g, cardPos[i][0] >> 4, cardPos[i][1] >> 4, stackLayout[3], 
									stackLayout[6] + i);
						}
					}
					if (hasExtraCue == 1) Game.cards.draw(g, 120.0F, 218.0F, 5, 13);
					Sound.player.play(2);
				}
				if (kind == 7) {
					int m1 = g.getOriginX();
					int m2 = g.getOriginY();
					// These three sprites are placed relative to the bottom of the display. The
					// previous origin is restored afterwards so later draws stay centred.
					g.setOrigin(0, Display.getHeight());
					for (int i = 0; i < 3; i++) {
						Game.ui.draw(g, sprites[(i + 0)][0] >> 4, (
								(sprites[(i + 0)][1] >> 4) - 57 - 185 + 5), 10, 14 + i);
					}
					g.setOrigin(m1, m2);
					Game.ui.draw(g, sprites[3][0] >> 4, sprites[3][1] >> 4, 11, 0);
					if (hasExtraCue == 1) Game.ui.draw(g, 170.0F, 70.0F, 12, 0);
					Sound.player.play(2);
					
					// blinkOn flips on each draw where animTick4 is a multiple of 10.
					blinkOn = animTick4 % 10 == 0 ? !blinkOn : blinkOn;
					if (blinkOn) {
						Game.overlay.images[10].draw(g, 240.0F - 15.0F, Display.getHeight() - g.getOriginY() - 4, Game.overlay.attrs);
					}
				}
				else if (kind == 8) {
					int n2 = ((actionId & 0xF) - 1);
					
					Game.ui.draw(g, sprites[0][0] >> 4, sprites[0][1] >> 4, 11, n2 + 1);
					
					if (hasExtraCue == 1) Game.ui.draw(g, sprites[1][0] >> 4, sprites[1][1] >> 4, 12, n2 + 1);
					Sound.player.play(2);
					
					blinkOn = animTick4 % 10 == 0 ? !blinkOn : blinkOn;
					if (blinkOn) {
						Game.overlay.images[10].draw(g, 240.0F - 15.0F, Display.getHeight() - g.getOriginY() - 4, Game.overlay.attrs);
					}
				}
			}
			else if (kind == 9) {
				Game.ui.drawCentered(g, screenWidth / 2, sprites[0][1] >> 4, 20, 2);
				Sound.player.play(2);
				if (actionId == 589826) {
					Game.ui.draw(g, sprites[1][0] >> 4, sprites[1][1] >> 4, 11, 0);
					if (hasSecondCue == 1) Game.ui.draw(g, 169.0F, 162.0F, 12, 0);
				}
			}
			else if (kind == 10) {
				Game.ui.draw(g, sprites[0][0] >> 4, sprites[0][1] >> 4, 11, 10);
				for (int i = 0; i < 4; i++) {
					if (sprites[(i + 1)][0] != 0) {
						Game.ui.draw(g, sprites[(i + 1)][0] >> 4, sprites[(i + 1)][1] >> 4, 
								11, 6 + i);
					}
				}
				if (hasExtraCue == 1) {
					Game.ui.draw(g, 83.0F, 113.0F, 12, 5);
				}
				if (hasSecondCue == 1) {
					Game.ui.draw(g, 42.0F, 215.0F, 12, 4);
				}
				Sound.player.play(2);
			}
			else if (kind == 11) {
				Game.ui.drawCentered(g, screenWidth / 2, sprites[0][1] >> 4, 21, 2);
			}
			else if (kind == 12) {
				// Variant 1..3 selects a row of buttonLayouts.
				int n2 = ((actionId & 0xF) - 1);
				Game.cards.draw(g, 1.0F, sprites[0][1] >> 4, 9, buttonLayouts[n2][5]);
				Game.cards.draw(g, sprites[1][0] >> 4, sprites[1][1] >> 4, buttonLayouts[n2][3], 
						buttonLayouts[n2][4]);
				Game.cards.draw(g, cardPos[0][0] >> 4, cardPos[0][1] >> 4, buttonLayouts[n2][3], 
						buttonLayouts[n2][6]);
				if (hasExtraCue == 1) {
					Game.cards.draw(g, 120.0F, 218.0F, buttonLayouts[n2][3], buttonLayouts[n2][8]);
				}
				Sound.player.play(2);
			}
			
			// Only restored when an action was drawn; with actionId <= 0 the canvas is left
			// untouched.
			g.restore();
		}
	}
	
	public static void onExit2() {}
	
	public static void onReset() {}
	
	public static void onResume() {}
	
	/**
	 * Keeps activeV within 1..999.
	 */
	private void addActive(int amount) {
		activeV += amount;
		if (activeV <= 0) {
			activeV = 1;
		}
		if (activeV > 999) {
			activeV = 999;
		}
	}
	
	public static void onClear() {}
	
	private final void awardScore(int type) {
		int i = 0;
		if (type == 0) {
			i = bonusScore;
		}
		else {
			i = bonusScore + betAmount;
		}
		// Capped at 999,999,999 for the single award and again for the running total.
		if (i > 999999999) {
			i = 999999999;
		}
		// values[16] is where loadState reads bonusScore, so clearing it leaves no pending bonus
		// after a reload.
		Game.save.values[16] = 0;
		Game.save.totals[0] += i;
		if (Game.save.totals[0] > 999999999L) {
			Game.save.totals[0] = 999999999L;
		}
		long best = Game.records.totals[0];
		long time = elapsedTime();
		// Keeps the largest elapsed time seen as the record.
		if (best < time) {
			Game.records.totals[0] = time;
		}
		if (Game.save.values[23] < i) {
			Game.save.values[23] = i;
		}
		phase = 2;
		saveState(2);
	}
	
	public static void onEnter() {}
	
	private final void setState(int state) {
		this.state = state;
	}
	
	private void setMode(int newMode) {
		// The layout is drawn before mode changes, so the draw still sees the old mode.
		drawLayout(newMode);
		mode = newMode;
	}
	
	private void drawLayout(int layoutId) {
		int[] layout = offsets[layoutId];
		if (layout == null) {
			return;
		}
		int x = layout[0];
		int y = layout[1];
		drawIcon(Assets.current.iconCodes[x], Assets.current.iconCodes[y]);
	}
	
	private final void setRatio(int ratio) {
		frame = ratio;
	}
	
	private final void setBonusBase(int limit) {
		bonusBase = limit;
	}
	
	public static void onDestroy() {}
	
	private final void resetStateCode(int code) {
		codeC = 131073;
	}
	
	private static int lowNibble(int value) {return value & 0xF;}
	
	public static void onTick() {}
	
	private static int highNibble(int value) {return (value >> 16) & 0xF;}
	
	private final int computeScore(int baseValue) {
		int result = 0;
		if (baseValue == 1) {
			// busy indexes multipliers (0..6). At busy 6 and activeV 999 the result is 999 * 30 =
			// 29970.
			int multiplier = multipliers[busy];
			result = activeV * multiplier;
		}
		else if (baseValue == 2) {
			if (activeV == 1) {
				int i = 0;
				// rankTable rows end at a row whose first column is -1. A non-zero second column
				// means the inclusive range [c0, c1], zero means an exact match on c0. With no
				// match the result is 0.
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
				// For activeV 3 this is 2000 + creditSteps[comboCount]. Any baseValue other than 1
				// or 2 returns 0.
				result = (activeV - 2) * 2000 + base;
			}
		}
		
		return result;
	}
}
