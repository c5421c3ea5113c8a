/*
 * Runs the title screen. init loads the title assets, applies the saved sound settings, starts
 * music, seeds two oscillating slide animations and picks the small or large screen layout. Each
 * update advances the animations, handles the left and right keys, acts on dialogs it opened on
 * earlier frames and on soft-key commands, and starts or resumes a game when the confirm key is
 * released. render draws the backdrop, the sliding sprite and the animated sprites, then the start
 * button and the hint panel in full-screen coordinates. loadGame and resumeGame hand control to
 * gameState.cardBattleView.
 */
package app.game;

import java.io.IOException;

import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.Dialogs;
import ralrarex.app.config.GameConfig;
import app.menu.GameMenuScreen;
import game.Sound;
import game.util.GameUtil;

public final class TitleForm extends BaseScreen {
	/**
	 * init applies only index 0; each value indexes GameMenuScreen.softKeyLabels.
	 */
	private static final int[][] softKeyPairs = {
        { 11, 2 }, 
        { 0, 3 }, 
    };

	/**
	 * Rewritten from screenInfo on every render; used to place the start button and the hint
	 * panel.
	 */
	public static int screenWidth = 240;
	public static int screenHeight = 240;
	private int state;
	private int menuSelection;
	/**
	 * Dialogs opened by this form; on a later update, each non-null one is checked, acted on and
	 * cleared.
	 */
	private SubForm portalConfirm;
	private SubForm quitConfirm;
	private SubForm resumeMessage;

	public TitleForm() {
		super(1);
	}

	/**
	 * settings[6] == 1 resumes saved data. Otherwise a new game starts at startMode 1.
	 */
	private boolean loadGame() {
		try {
			boolean resume;
			if (gameState.saveData.settings[6] == 1) {
				resume = true;
			} else {
				resume = false;
			}

			if (resume) {
				gameState.prepareLoad();
				uiManager.setSoftKeys("", "");
				uiManager.clearKeys();

				gameState.load();
				gameState.restoreState();
				// Past startMode 2 the resume message is shown first, and resuming is set before the
				// dialog opens.
				if (gameState.startMode > 2) {
					resumeMessage = SubForm.createMessage("前回中断した" + "<br>"
							+ "続きから始めます");
					resuming = true;
					return loop.showForm(resumeMessage); 
				} else {
					loop.changeForm(gameState.cardBattleView);
				}
			} else {
				gameState.startMode = 1;
				gameState.startNew("");
				loop.changeForm(gameState.cardBattleView);
			}
		} catch (Exception e) {
			
			// A failed load drops the suspend data and shows a message, and loadGame still returns
			// true.
			gameState.suspendData = null;
			loop.showForm(SubForm.createMessage("ロードに失敗しました"));
		}

		return true;
	}

	/**
	 * Per-axis centre, half-range and step cap of the slide animation, in sixteenths of a pixel
	 * because render shifts by 4. Axis 0 (x) moves within 13..51 and axis 1 (y) within 99..189.
	 */
	public static final int[] slideCentres = { 32, 144 };
	public static final int[] slideHalfRanges = { 19, 45 };
	public static final int[][] slideBounds = {
			{ slideCentres[0] - slideHalfRanges[0], slideCentres[0] + slideHalfRanges[0] },
			{ slideCentres[1] - slideHalfRanges[1], slideCentres[1] + slideHalfRanges[1] } };

	public static final int[] slideMaxSteps = { 3, 7 };

	private int hintX;
	private int hintY;
	private int animFrame;
	private int optionValue;

	private int buttonTick;

	private int cursorPos;
	private boolean pendingRedraw;
	public static final String[] titleLabels = { "スタート" };

	@Override
	public final int getOption(int key, int value) {
		int result;

		// Only the upper 16 bits choose the option: 0x20000 reads optionValue and 0x30000 reads
		// menuSelection, the same keys setOption writes. Any other key goes to BaseScreen with its
		// lower half cleared.
		switch (key & 0xFFFF0000) {
		case 0x20000:
			result = this.optionValue;
			break;
		case 0x30000:
			result = this.menuSelection;
			break;
		default:
			result = super.getOption(key & 0xFFFF0000, value);
		}

		
		return result;
	}

	@Override
	public final void render(Canvas2 g) throws Exception {
		super.render(g);
		
		g.setOrigin(
				(this.screenInfo.getWidth() - 240) / 2,
                (this.screenInfo.getHeight() - 240) / 2
			);
		
		screenWidth = this.screenInfo.getWidth();
		screenHeight = this.screenInfo.getHeight();
		
		// Fills the band above the centred 240x240 area: it starts at -originY and is originY
		// tall, so it ends at the area's top edge and is empty on a 240-pixel-high screen.
		g.setColorRgb(0x007e,240, 255 );
		g.fillRect(
				0.0f, 
                -g.getOriginY(),
                this.screenInfo.getWidth(), 
                g.getOriginY()
			);
		
		gameState.titleImages.draw(g, 0.0f, 0.0f, 0);

		if (this.state == 0) {
			
			// The shift by 4 turns offsets into pixels, so the starting y offset of 144 becomes 9.
			int posX = this.slideOffsets[0] >> 4;
			int posY = this.slideOffsets[1] >> 4;
			
			gameState.titleImages.draw(g, posX, posY, 1, 0);
			
			
			// animFrame runs 0..31, so frames 0-14 draw the even sprite frames and frames 15-31
			// draw the odd ones.
			int offset = 0;
			if (this.animFrame >= 15) {
				offset = 1;
			}
			
			gameState.titleImages.draw(g, 10.0f, 196.0f, 2, 10);
			gameState.titleImages.draw(g, 24.0f, 190.0f, 2, 11);
			gameState.titleImages.draw(g, 38.0f, 204.0f, 2, offset + 0);

			gameState.titleImages.draw(g, 84.0f, 190.0f, 2, offset + 6);
			
			gameState.titleImages.draw(g, 67.0f, 207.0f, 2, offset + 2);
			
			gameState.titleImages.draw(g, 104.0f, 214.0f, 2, offset + 4);
			
			gameState.titleImages.draw(g, 121.0f, 199.0f, 2, offset + 8);

			
			// The button and the panel are laid out against the real screen size, so the centred
			// origin is saved, cleared and restored after them.
			int saveX = g.getOriginX();
			int saveY = g.getOriginY();

			g.setOrigin(0, 0);

			// Centres the 145-wide button and keeps its top 114 pixels above the bottom of the
			// screen.
			int px = screenWidth / 2 - 72;
			int py = screenHeight - 114 - 0;
			
			gameState.titleImages.draw(g, px, py, 3);
            
            g.setColor(GameMenuScreen.buttonTextColor);
			
			g.drawString(titleLabels[0], 
					px + 72,
					py+18,
					34
				);
            
            // Bobs by one pixel and switches every 10 buttonTick frames.
            gameState.titleImages.draw(g,
                    px, py + 3 + (this.buttonTick / 10) % 2, 
                    2,
                    12
                );
            
            // 196608 is the same 0x30000 key that setOption maps to menuSelection.
            Sound.addArea(g,
            		2,
                    px,
                    py,
                    145,
                    36,
                    196608
                );

            // Centres the 230-wide, 55-tall panel and leaves 2 pixels below it; the alpha set next
            // applies only to this panel.
            int rx = screenWidth / 2 - 115;
            int ry = screenHeight - 55 - 2;
            GameUtil.setAlpha(g, 224);

            GameUtil.drawPanel(g,
            		rx, ry, 230, 55,
                    GameUtil.color(43, 168, 156),
                    GameUtil.color(255, 255, 255),
                    GameUtil.color(56, 192, 184)
                );
            GameUtil.resetAlpha(g);
			
            g.setColorRgb(255, 252, 2);
            
			g.drawString("ｹﾞｰﾑのﾋﾝﾄ",
					rx + 115,
					(ry+ 5), 
					GameMenuScreen.textStyle,
					2
				);

			g.setColor(GameMenuScreen.hintTextColor);
			
			// Both lines come from the hint chosen by gameState.hintIndex and are centred at rx +
			// 115.
			String [] lines = GameMenuScreen.hintLines[gameState.hintIndex];
			
			g.drawString(
					lines[0],
					rx + 115,
					(ry+ 21), 
					GameMenuScreen.textStyle,
					2
				);
			g.drawString(
					lines[1],
					rx + 115,
					(ry+ 37), 
					GameMenuScreen.textStyle,
					2
				);
			
			g.setOrigin(saveX, saveY);
		}

		if (this.pendingRedraw) {
			g.setColor(Canvas2.rgb(
                    0xff, 0, 0
                ));
			g.drawString("☆", 2.0f, 16.0f);
		}

	}

	public boolean resuming = false;
    /**
     * Per-axis direction (1 rising, 0 falling), offset and current step of the slide animation,
     * seeded at the centre with the maximum step in init.
     */
    private int[] slideDirs = new int[2];
    private int[] slideOffsets = new int[2];
    private int[] slideSteps = new int[2];
	@Override
	public final boolean init() throws IOException {
		super.init();
		
		uiManager.setBackgroundColor(Canvas2.rgb(0xff, 0xff, 0xff));
		
		gameState.initTitle();

		int[] pair = softKeyPairs[0];

		
		if (pair != null) {
			int leftLabel = pair[0];
			int rightLabel = pair[1];

			setSoftKeys(GameMenuScreen.softKeyLabels[leftLabel],
					GameMenuScreen.softKeyLabels[rightLabel]);
		}
		
		this.state = 0;
		this.hintX = -120;
		this.menuSelection = 0;
		this.hintY = 0;

		SoundPlayer player = SoundPlayer.getInstance();

		// Settings 3 and 4 are multiplied by 51 to give the volumes of channels 0 and 1, so 5
		// gives 255; a value of 0 also mutes the channel.
		player.setVolume(0, gameState.saveData.settings[3] * 51);
		player.setMute(0, gameState.saveData.settings[3] == 0);

		player.setVolume(1, gameState.saveData.settings[4] * 51);
		player.setMute(1, gameState.saveData.settings[4] == 0);

		gameState.playMusic(0);
		this.cursorPos = 0;
		this.pendingRedraw = false;

		
		
		this.buttonTick = 0;

		this.animFrame = 0;
		this.slideDirs[0] = 1;

		this.slideOffsets[0] = slideCentres[0];
		this.slideSteps[0] = slideMaxSteps[0];
		this.slideDirs[1] = 1;

		this.slideOffsets[1] = slideCentres[1];
		this.slideSteps[1] = slideMaxSteps[1];
		

		boolean smallScreen;
		
		gameState.setup();

		// With settings[6] == 0 the size is measured and stored in settings[23] and SubForm.mode;
		// otherwise the saved settings[23] decides. For example, 600x800 = 480000 is above 409920,
		// so the large layout (1) is chosen.
		if (gameState.saveData.settings[6] == 0) {
			
			
			smallScreen = true;
			
			if (app.getWidth() * app.getHeight() > 409920) {
				smallScreen = false;
			}
			uiManager.setSmallScreen(smallScreen);
			
			SubForm.mode = smallScreen ? 0 : 1;
			gameState.saveData.settings[23] = smallScreen ?
					0 : 1;
		} else {
			
			if (gameState.saveData.settings[23] == 0) {
				smallScreen = true;
			} else {
				smallScreen = false;
			}
		}

		uiManager.setSmallScreen(smallScreen);
		
		return true;
	}

	@Override
	public final void setOption(int key, int value) {
		switch (key & 0xFFFF0000) {
		case 131072:
			this.optionValue = value;
			return;
		case 196608:
			this.menuSelection = value;
			return;
		default:
			super.setOption(key & 0xFFFF0000, value);
			return;
		}
	}

	@Override
	public final boolean update() throws IOException, InterruptedException {
		boolean result = true;
		super.update();
		

		// The modulo keeps buttonTick from overflowing; after Integer.MAX_VALUE - 1 it returns to
		// 0.
		this.buttonTick = (this.buttonTick + 1) % Integer.MAX_VALUE;

		// + binds tighter than &, so this is (animFrame + 1) & 31, which cycles 0..31.
		this.animFrame = this.animFrame + 1 & 31;
		for (int i = 0; i < 2; i++) {
			if (this.slideDirs[i] == 1) {
				// The step accelerates by 1 per frame and is clamped to ±slideMaxSteps. For i =
				// 0 it never exceeds 3.
				this.slideSteps[i] += 1;
				if (this.slideSteps[i] > slideMaxSteps[i]) {
					this.slideSteps[i] = slideMaxSteps[i];
				}
			} else {
				this.slideSteps[i] -= 1;
				if (this.slideSteps[i] < -slideMaxSteps[i]) {
					this.slideSteps[i] = -slideMaxSteps[i];
				}
			}
			// The offset keeps moving while the step reverses, so it overshoots: axis 0 climbs 35,
			// 38, ..., 53 and flips, then steps of 2, 1 and 0 carry it to 56 before it falls.
			this.slideOffsets[i] += this.slideSteps[i];
			// Direction flips once the offset passes slideBounds. For i = 0 the bounds are 13 and
			// 51.
			if (this.slideDirs[i] == 1) {
				if (this.slideOffsets[i] >= slideBounds[i][1]) {
					this.slideDirs[i] = 0;
				}
			} else if (this.slideOffsets[i] <= slideBounds[i][0]) {
				this.slideDirs[i] = 1;
			}
		}
		
		// Each frame moves a fifth of the remaining gap: -120, -81, -50, -25 and so on. Integer
		// division stops it at 71, where the gap of 4 divided by 5 gives 0.
		if (this.hintX < 75) {
			this.hintX += (75 - this.hintX) / 5;
		}

		if (this.state != 0) {

		} else {
			gameState.spriteSheet.anims[6].tick();

			// Both keys clamp menuSelection to 0, the only index of titleLabels, so it never
			// changes.
			if (uiManager.isPressed(131072)) {
				this.menuSelection -= 1;
				if (this.menuSelection < 0) {
					this.menuSelection = 0;
				}
			}

			if (uiManager.isPressed(524288)) {
				this.menuSelection += 1;
				if (this.menuSelection > 0) {
					this.menuSelection = 0;
				}
			}

			// The first update after the resume message is shown clears the reference; the game
			// resumes only if loadGame set resuming.
			if (this.resumeMessage != null) {
				this.resumeMessage = null;
				// The resume message has closed: the suspended game goes on.
				if (this.resuming) {
					resumeGame();
				}
			} else if (this.portalConfirm != null) {
				// The portal link opens only when the dialog has screenType 1 and returned 0; the
				// dialog is dropped either way.
				if (this.portalConfirm.screenType == 1) {
					if (this.portalConfirm.lastResult == 0) {
						this.portalConfirm = null;
						Dialogs.openUrl(GameConfig.portalUrl);
					}
				}

				this.portalConfirm = null;
			} else if (this.quitConfirm != null) {
				// Closing the quit dialog resets gameMode to 0, replacing the 1 set when the
				// dialog opened.
				gameState.gameMode = 0;
				this.quitConfirm = null;
			}

			// Command 2 sets gameMode to 1 and opens the quit dialog. Otherwise command 11 opens
			// the portal directly, and releasing key 1048576 with the start entry selected runs
			// loadGame, whose result becomes update's result.
			if (gameState.isCommand(2)) {
				gameState.gameMode = 1;
				this.quitConfirm = new SubForm(18, (byte)0);

				result = open(this.quitConfirm);
			} else {
				if (gameState.isCommand(11)) {
					Dialogs.openUrl(GameConfig.portalUrl);
				}

				if (uiManager.isKeyReleased(1048576)) {
					if (this.menuSelection == 0) {
						result = loadGame();
					}

				}
			}
		}

		return result;
	}
    
    public final void resumeGame() throws IOException {
    	// Clearing the flag first keeps a later update from resuming a second time.
    	this.resuming = false;
    	gameState.clearSuspended();
		loop.changeForm(gameState.cardBattleView);
    }

	@Override
	public final boolean isReady() {
		// The game loop is reset each time this form is asked whether it is ready.
		GameLoop.getInstance().reset();

		return super.isReady();
	}

	@Override
	public final boolean onExit() {

		return true;
	}

	@Override
	public final String toString() {
		return "TitleForm:" + this.state;
	}
}
