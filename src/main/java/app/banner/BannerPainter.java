/*
 * Draws a rotating image banner chosen at random from a banner.dat archive, and opens the portal
 * URL on a type 5 event. Each paint call first decides whether the banner is active and frees the
 * image if not. When active, it may show the app's ad view after a delay. While no ad view is
 * showing, it reloads a banner at most every 20 seconds, then fills the widget black and draws the
 * image scaled to the widget's height and centred. The static image and bannerIndex together track
 * what is on screen, and clearImage resets both.
 */
package app.banner;

import app.game.GameLoop;
import app.menu.GameMenuScreen;
import game.EffectManager;
import java.util.Random;
import java.util.Vector;
import ralrarex.app.config.GameConfig;
import ralrarex.android.ad.AdView;
import ralrarex.android.io.Storage;
import ralrarex.android.screen.Screen;
import ralrarex.android.scene.Particle;
import ralrarex.android.scene.Scene;
import ralrarex.android.widget.WidgetEvent;
import ralrarex.android.ui.Bitmap2;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.Dialogs;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.ArchiveReader;
import lombok.SneakyThrows;

public final class BannerPainter extends Particle
{
	/**
	 * Created lazily by getInstance; the bitmap in image is static too, so it is shared across
	 * paints rather than owned per call.
	 */
	protected static BannerPainter instance;

	/**
	 * A banner's position in this array is its identity in bannerIndex, in the candidate filter
	 * and in the hit area.
	 */
	protected static final String[] bannerNames = new String[] {
			"friend_banner_00.png", "ad_off_banner_00.png",
			"park_banner_00.png", "park_banner_01.png", "park_banner_02.png", "park_banner_03.png",
			"park_banner_04.png" };
	protected static Bitmap2 image;
	/**
	 * An image older than 20000 ms is replaced on the next paint that may load.
	 */
	protected long lastLoadTime;

	protected IApplication app;
	protected Dialogs screenManager;
	protected EffectManager effectManager;
	protected Random random;

	/**
	 * Index into bannerNames of the shown banner, or -1 when none is loaded.
	 */
	protected int bannerIndex;

	protected String bannerText;
	protected long startTime;
	protected boolean enabled;

	private BannerPainter()
	{
		app = IApplication.getInstance();
		screenManager = Dialogs.getInstance();
		effectManager = EffectManager.getInstance();
		random = new Random();

		bannerIndex = -1;

		startTime = System.currentTimeMillis();
		enabled = app.isAdEnabled();
	}

	public static BannerPainter getInstance()
	{
		if (instance == null)
			instance = new BannerPainter();

		return instance;
	}

	/**
	 * Recycles the bitmap and forgets its index, so the next paint treats the banner as never
	 * loaded.
	 */
	private void clearImage()
	{
		if (image != null)
			image.recycle();

		image = null;
		bannerIndex = -1;
	}

	@Override
	protected final void onEvent(WidgetEvent event)
	{
		if (event.type == 5)
			Dialogs.openUrl(GameConfig.portalUrl);
	}

	@Override
	@SneakyThrows
	public final void paint(Canvas2 canvas)
	{
		// Nothing is drawn or loaded while a covering scene is on top.
		Scene scene = screenManager.getScene();
		if (scene != null && scene.isCovering())
			return;

		boolean active;

		// Inactive when the top edge is at or below the screen height, or when an ad view exists
		// and is blocking.
		if (app.getScreenHeight() <= getY())
		{
			active = false;
		}
		else
		{
			AdView adView = screenManager.getAdView();

			if (adView == null || !adView.isBlocking())
				active = true;
			else
				active = false;
		}

		if (!active)
		{
			clearImage();
			return;
		}

		AdView adView = screenManager.getAdView();

		if (enabled && adView != null && !adView.isShown())
		{
			// The hidden ad view is shown only once 10 seconds have passed since construction.
			if (System.currentTimeMillis() - startTime >= 10000L)
				adView.show();
		}

		// Loads only while no ad view is showing, and only when nothing is loaded or the current
		// image is more than 20 seconds old.
		if ((adView == null || !adView.isShown())
				&& (image == null || System.currentTimeMillis() - lastLoadTime > 20000L))
		{
			ArchiveReader archive = null;

			try
			{
				archive = new ArchiveReader(Storage.open(false, "banner.dat"));
				bannerText = new String(archive.read("friend_banner.txt"));

				Vector newIndices = new Vector();

				// Skipping i == bannerIndex makes each reload switch banners when another exists;
				// with entries 0 and 2 present, the picks alternate 0, 2, 0 every 20 seconds.
				for (int i = 0; i < bannerNames.length; i++)
				{
					// Until a banner has been loaded, only the first one is a candidate.
					if (image == null && i != 0 || i == bannerIndex)
						continue;

					if (archive.find(bannerNames[i]) != -1L)
					{
						// Index 1 is offered only while neither of the menu screen's two items is
						// among the loop's screens.
						if (i == 1)
						{
							GameMenuScreen menuScreen = GameMenuScreen.getInstance();
							GameLoop loop = GameLoop.getInstance();
							boolean ok = true;

							for (int j = 0; j < loop.stackSize(); j++)
							{
								Screen screen = loop.getScreen(j);

								if (screen == menuScreen.firstItem)
									ok = false;
								if (screen == menuScreen.secondItem)
									ok = false;
							}

							if (!ok)
								continue;
						}

						newIndices.addElement(new Integer(i));
					}
				}

				// Cleared only after the loop, because the loop reads the old image and
				// bannerIndex; if no candidate is left, the image stays null and the next frame
				// retries with index 0 only.
				clearImage();

				if (newIndices.size() > 0)
				{
					// nextInt() % size lies in -(size-1)..size-1, so abs gives a valid index; with
					// 3 candidates the result is 0, 1 or 2.
					bannerIndex = ((Integer) newIndices.elementAt(Math.abs(random.nextInt() % newIndices.size())))
							.intValue();
					image = Bitmap2.create(archive.read(bannerNames[bannerIndex]));
					lastLoadTime = System.currentTimeMillis();
				}
			}
			catch (Throwable e)
			{
				// Any failure while reading leaves no banner, so the next frame tries again.
				clearImage();
			}
			finally
			{
				if (archive != null)
					archive.close();
			}
		}

		canvas.setColorRgb(0, 0, 0);
		canvas.fillRect(getX(), getY(), getWidth(), getHeight());

		if (image != null)
		{
			// With a widget 240 wide and 50 high and an image of 100x40, the scale is 1.25, the
			// drawn size is 125x50 and x is getX() + 57.5.
			float scale = (float) getHeight() / image.getHeight();
			float width = image.getWidth() * scale;
			float height = image.getHeight() * scale;
			float x = getX() + (getWidth() - width) / 2.0F;
			float y = getY();

			// While area 0 is pressed the image is drawn plainly; otherwise it goes through the
			// blend set just before and reset just after.
			if (isAreaPressed(0))
			{
				canvas.drawScaledImage(image, x, y, width, height, 0, 0, image.getWidth(), image.getHeight());
			}
			else
			{
				canvas.setBlend(1, 240, 15);
				canvas.drawScaledImage(image, x, y, width, height, 0, 0, image.getWidth(), image.getHeight());
				canvas.resetBlend();
			}

			// Area 0 is re-registered every frame at the drawn bounds relative to the widget,
			// tagged with bannerIndex.
			setArea(0, (int) (x - getX()), (int) (y - getY()), (int) width, (int) height, bannerIndex, null);
		}
	}

	@Override
	public final void onHide()
	{
	}

	@Override
	public final boolean isTransparent()
	{
		return false;
	}
}
