/*
 * Root scene with three layers, built once by init: it loads the Sound and BaseForm layers from
 * the system.dat archive and adds them, then the banner overlay, as children. layout fits those
 * static layers to the window on each call, using host density, bar height, the network setting
 * and save slots. It puts Dialogs into compact mode when the stack does not fit. render clears the
 * screen, draws the children, then draws and prunes EffectManager's active effects. init must run
 * before layout, render or drawOverlay, since all of them use the static layers.
 */
package game;

import save.SaveManager;
import app.ads.Ads;
import app.banner.BannerPainter;
import app.game.GameLoop;
import ralrarex.android.scene.Scene;
import ralrarex.android.screen.Screen;
import ralrarex.android.io.Storage;
import ralrarex.android.ui.Bitmap2;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.Dialogs;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.ArchiveReader;
import ralrarex.app.config.GameConfig;
import app.menu.GameMenuScreen;

public final class GameScene extends Scene {
	protected static GameScene instance;
	public static Sound primaryLayer;
	public static BaseForm secondaryLayer;
	public static BannerPainter overlay;
	protected boolean reversedOrientation;

	
	private GameScene() {
	}
	
	public static void init() {
		if (instance == null) {
			instance = new GameScene();
			IApplication host = IApplication.getInstance();
			// True when isPortrait() agrees with the measured sides (portrait with width below
			// height, or not portrait with width above); layout compares the current agreement
			// against this value.
			if (!host.isPortrait()) {
				instance.reversedOrientation = (host.getWidth() > host.getHeight());
			} else {
				instance.reversedOrientation = (host.getWidth() < host.getHeight());
			}
			Dialogs.getInstance().addScene(instance);
			ArchiveReader ar = null;
			try {
				// A failing read is swallowed and the finally block still closes the archive; the
				// layers are added below either way.
				ar = new ArchiveReader(Storage.open(false, "system.dat"));
				Sound.load(ar);
				BaseForm.load(ar);
			} catch (Exception e) {
			} finally {
				if (ar != null) ar.close();
			}
			instance.children.add((primaryLayer = Sound.getInstance()));
			instance.children.add((secondaryLayer = BaseForm.getInstance()));
			instance.children.add((overlay = BannerPainter.getInstance()));
		}
	}
	
	@Override
	public void layout() {
		GameMenuScreen game = GameMenuScreen.getInstance();
		Dialogs dialogs = Dialogs.getInstance();
		EffectManager effectManager = EffectManager.getInstance();
		GameLoop gameLoop = GameLoop.getInstance();
		Screen bottomScreen = gameLoop.getScreen(0);
		// Read before any resizing: true when the form had zero height on entry, which decides the
		// pause after a compact-mode switch.
		boolean underPrimary = secondaryLayer.getHeight() == 0;
		SaveManager service = SaveManager.getInstance();
		Ads ads = Ads.getInstance();
		boolean oldState = GameConfig.networkEnabled;
		// networkEnabled changes only once the save service has started, and becomes true unless
		// the ad settings are disabled.
		if (service.isStarted()) {
			GameConfig.networkEnabled = !ads.getSettings().isDisabled();
		}
		// On the switch from off to on, slot 13 gets the rotation, advanced a quarter turn when
		// width exceeds height: rotation 3 at 1280x720 gives (3+1)%4 = 0.
		if (GameConfig.networkEnabled&&(!oldState)) {
			game.saveData.slots[13] = 0;
			IApplication.getInstance().refreshSize();
			int orient = (IApplication.getInstance().getRotation());
			if(IApplication.getInstance().getWidth()>IApplication.getInstance().getHeight()){
				orient++;
				orient = orient % 4;
			}
			game.saveData.slots[13] = orient;
		}
		dialogs.refresh();
		BaseForm.barRatio = GameConfig.networkEnabled ? 65 : 90;
		if (!dialogs.isBarShown()) {
			dialogs.showBar();
		}
		if (!dialogs.isNavShown()) {
			dialogs.showNav();
		}
		
		IApplication host = IApplication.getInstance();
		int hostWidth = host.getWidth();
		int otherSide = host.getHeight();
		int windowWidth = Dialogs.getScreenWidth();
		int windowHeight = dialogs.getScreenHeight();
		// span: the side along which the primary layer and the form are stacked
		int span;
		// In the first branch the width is the span and windowHeight takes the width; in both
		// branches otherSide ends up holding the other side.
		if (!reversedOrientation && (host.isPortrait() ? hostWidth < otherSide : hostWidth > otherSide) || reversedOrientation && (host.isPortrait() ? hostWidth > otherSide : hostWidth < otherSide)) {
			// Reached when the agreement between isPortrait() and the sides differs from what init
			// stored; equal sides never reach here.
			windowHeight = windowWidth;
			span = hostWidth;
		} else {
			span = otherSide;
			otherSide = hostWidth;
		}
		// The bar height is taken off only when the span is the longer side and the network is
		// enabled.
		if (span > otherSide && GameConfig.networkEnabled) {
			span -= dialogs.getBarHeight();
			windowHeight -= dialogs.getBarHeight();
		}
		int density = host.getDensity();
		// The secondary scale comes out at three quarters of density: 200 gives 200*240/100 = 480,
		// then 480*100/320 = 150.
		int persentage = density;
		persentage *= 240;
		persentage /= 100;
		primaryLayer.setScale(density);
		secondaryLayer.setScale(((persentage) * 100) / 320);
		// Sizes before this pass, compared at the end to drop effects on any layer whose size
		// changed.
		int primaryWidth = primaryLayer.getWidth();
		int primaryHeight = primaryLayer.getHeight();
		int secondaryWidth = secondaryLayer.getWidth();
		int secondaryHeight = secondaryLayer.getHeight();
		int primaryBase = primaryLayer.getScale();
		int secondaryBase = secondaryLayer.getScale();
		// Primary starts as a square 2.4 times its scale, e.g. 480 for scale 200; formGap
		// subtracts that height.
		primaryLayer.setSize(((primaryBase) * 240) / 100, ((primaryBase) * 240) / 100);
		secondaryLayer.setSize(primaryLayer.getWidth(), windowHeight);
		// The default form height is 1.6x its scale, the mode-1 cap is barRatio percent of it, and
		// the minimum gap is 0.4x: scale 150 gives 240, 97 with barRatio 65, and 60.
		int formContentHeight = ((secondaryBase) * 160) / 100;
		int maxFormHeight = (BaseForm.barRatio * secondaryBase) / 100;
		int minFormGap = (secondaryBase) * 40;
		minFormGap /= 100;
		int formGap = span;
		formGap -= primaryLayer.getHeight();
		int mode;
		// Mode is 1 when the space under the primary is below either height; otherwise slot 15
		// picks it, or 0 without save data. E.g. span 1200 and primary 480 leave a gap of 720 ≥
		// 240, so slot 15 decides.
		if (formGap < minFormGap) {
			mode = 1;
		} else if (formGap < formContentHeight) {
			mode = 1;
		} else if (game.saveData == null || game.saveData.slots == null) {
			mode = 0;
		} else {
			mode = game.saveData.slots[15];
		}
		if (mode != secondaryLayer.getMode()) {
			secondaryLayer.setMode(mode);
		}
		if (mode != 0) {
			if (mode == 1) {
				// Mode 1 gives the form the gap minus the bar, capped: gap 200 and bar 50 give
				// 150, cut to 97 by the cap above.
				formContentHeight = formGap;
				formContentHeight -= dialogs.getBarHeight();
				if (formContentHeight >= maxFormHeight) {
					formContentHeight = maxFormHeight;
				}
			} else {
				// Any mode other than 0 and 1 collapses the form to zero height; mode 0 keeps the
				// default.
				formContentHeight = 0;
			}
		}
		secondaryLayer.setHeight(formContentHeight);
		boolean layoutChanged = false;
		// Compact when mode is 2, when primary, form and bar together overflow the span, or when
		// the game loop's overlay is open.
		if (mode == 2) {
			layoutChanged = true;
		} else if (primaryLayer.getHeight() + formContentHeight + dialogs.getBarHeight() > span) {
			layoutChanged = true;
		}
		if (gameLoop.isOverlayOpen()) {
			layoutChanged = true;
		}
		// Dialogs is changed only when the compact state flips; the 100 ms pause follows only if
		// the form had zero height on entry.
		if (layoutChanged != dialogs.isCompact()) {
			dialogs.setCompact(layoutChanged);
			if (underPrimary) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
		}
		// Window sizes are read again because setCompact may have changed them; the bar is taken
		// off by the same rule as before.
		windowWidth = Dialogs.getScreenWidth();
		windowHeight = dialogs.getScreenHeight();
		if (span > otherSide && GameConfig.networkEnabled) {
			windowHeight -= dialogs.getBarHeight();
		}
		if (mode == 2) {
			primaryLayer.setSize(windowWidth, windowHeight);
			primaryLayer.setPosition(0, 0);
		} else {
			// Cap of 3.1x the scale (310 for scale 100), not applied over a type-2 bottom screen.
			primaryBase = (primaryBase * 310) / 100;
			// Otherwise the primary takes what the form leaves and sits centred just above it:
			// window 1000 and form 240 give 760, capped to 620 at scale 200, so y = 1000 - (240 +
			// 620) = 140.
			primaryLayer.setHeight(windowHeight - formContentHeight);
			if (bottomScreen.getType() != 2 && primaryLayer.getHeight() > primaryBase) {
				primaryLayer.setHeight(primaryBase);
			}
			primaryLayer.setPosition((windowWidth - primaryLayer.getWidth()) / 2, windowHeight - (formContentHeight + primaryLayer.getHeight()));
		}
		secondaryLayer.setSize(windowWidth, windowHeight);
		secondaryLayer.setPosition((windowWidth - secondaryLayer.getWidth()) / 2, 0);
		// A form taller than the window would push the primary above the top, so y is clamped to
		// 0.
		if (primaryLayer.getY() < 0) {
			primaryLayer.setPosition(primaryLayer.getX(), 0);
		}
		// Effects anchored to a layer whose size changed in this pass are dropped.
		if (secondaryWidth != secondaryLayer.getWidth() || secondaryHeight != secondaryLayer.getHeight()) {
			effectManager.removeFor(secondaryLayer);
		}
		if (primaryWidth != primaryLayer.getWidth() || primaryHeight != primaryLayer.getHeight()) {
			effectManager.removeFor(primaryLayer);
		}
		// The banner sits one pixel below the window, as wide as the non-span side and as tall as
		// the bar.
		overlay.setPosition(0, windowHeight + 1);
		overlay.setSize(otherSide, Dialogs.getInstance().getBarHeight());
	}
	
	@Override
	public void render(Canvas2 g) {
		Dialogs dialogs = Dialogs.getInstance();
		EffectManager effectManager = EffectManager.getInstance();
		g.clear(0, 0, 0);
		g.fillRect(0, 0, dialogs.getWidth(), dialogs.getHeight());
		super.render(g);
		// Effects are drawn after the children, so they land on top. Only phase 0 is drawn, and
		// any exception for one effect is swallowed so the rest still draw.
		for (int i = 0; i < effectManager.activeEffects.size; i++) {
			try {
				Effect effectNow = ((Effect) effectManager.activeEffects.items[i]);
				// Offsets and sizes are in layer-scale units: a layer scale of 150 gives 1.5.
				float scale = effectNow.particle.getScale() / 100.0F;
				// elapsed time in 50 ms steps
				int deltime = (int) (System.currentTimeMillis() - effectNow.startTime) / 50;
				switch (effectNow.phase) {
				case 0:
					// The phase-0 payload is an Object[] of the bitmap and a float[] whose first
					// two entries are its width and height; entries 2 to 5 are rounded to ints for
					// the draw call.
					Object[] data = ((Object[]) effectNow.payload);
					Bitmap2 effect = (Bitmap2) data[0];
					float[] effectSize = (float[]) data[1];
					// n falls from 160 by 18 per step and sets the blend weights: step 4 gives 88,
					// step 8 gives 16, and from step 9 nothing is drawn.
					int n = 160 - deltime * 18;
					if (n > 0) {
						// The image grows 2.5 units per step and is shifted back by half the
						// growth to stay centred: step 4 at scale 1 grows by 10 and moves 5 left
						// and up.
						float grow = 2.5F * deltime * scale;
						float effectNowX = effectNow.particle.getX() + effectNow.offsetX * scale - grow / 2.0F;
						float effectnowY = effectNow.offsetY * scale + effectNow.particle.getY() - grow / 2.0F;
						float effect0Width = effectSize[0] * scale;
						float effect0Height = effectSize[1] * scale;
						g.setBlend(1, n, 255 - n);
						g.drawScaledImage(effect, effectNowX, effectnowY, effect0Width + grow, effect0Height + grow, (int) ((effectSize[2] + 0.5f)), (int) (effectSize[3] + 0.5f), (int) (effectSize[4] + 0.5f), (int) (effectSize[5] + 0.5f));
						g.setBlend(0, 255, 0);
					}
					break;
				}
			} catch (Exception e) {
			}
		}
		// Finished effects are pruned backwards after drawing, so a removal never skips an entry.
		for (int i = effectManager.activeEffects.size - 1; i >= 0; i--) {
			if (((Effect) effectManager.activeEffects.items[i]).isFinished()) {
				effectManager.activeEffects.remove(i);
			}
		}
	}

	@Override
	public void drawOverlay(Canvas2 g) {
		// The overlay is drawn only while the form is visible and at least one layer is ready.
		if(!secondaryLayer.visible||(!secondaryLayer.isReady()
				&& !primaryLayer.isReady())){
			return;
		}
		super.drawOverlay(g);
	}
}
