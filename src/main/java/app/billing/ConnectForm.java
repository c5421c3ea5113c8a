/*
 * Shows a centred "connecting" panel with a localized label and a row of 0 to 3 dots that grows
 * over time. The static show method lazily builds one shared instance, calls init once, then on
 * every call draws the panel and advances it. The static busy flag is the only way out: update
 * closes the screen once another part of the program sets it to true. Any exception raised while
 * drawing or updating is swallowed inside show.
 */
package app.billing;

import save.TextUtil;
import app.game.GameLoop;
import app.game.BaseScreen;
import app.menu.GameMenuScreen;
import java.io.IOException;
import ralrarex.android.io.Storage;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.Dialogs;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.TextStyle;

public final class ConnectForm extends BaseScreen
{
    /**
     * Advanced once per update and read by render to work out how many dots to draw.
     */
    public static int waitTick;

    /**
     * When true, the next update closes this screen. While false, update only sleeps.
     */
    public static boolean busy;
    protected static Sprite dialog;
    private static ConnectForm instance = null;
    public ConnectForm()
    {
        super(902);
    }

    public static void show(Canvas2 g)
    {
        try
        {
            if (instance == null)
            {
                // The instance is created and initialised only on the first call, so init runs
                // once per instance, not on every frame.
                instance = new ConnectForm();
                instance.init();
            }
            instance.render(g);
            instance.update();
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public final void render(Canvas2 g) throws Exception
    {
        super.render(g);
        // Centres a 240 by 240 area and moves it down by 13. On a 480 by 320 display the origin
        // becomes (120, 53).
        g.setOrigin((Dialogs.getDisplayWidth() - 240) / 2,(Dialogs.getDisplayHeight() - 240) / 2 + 13);

        try
        {
	
            int[] bounds = drawPanelSimple(g, 212, 102, "", 5, 6, 7, 4);
			g.setColor(Canvas2.rgb(30, 30, 30));
            String tx = TextUtil.localize("通信中");

            // Midpoint of bounds[9] and bounds[7], shifted left 19. With 10 and 222 this
            // gives 116 - 19 = 97.
            int x = (bounds[9] + (bounds[7] - bounds[9]) / 2) - 19;
            int y = bounds[6] + (bounds[8] - bounds[6]) / 2 - 6;
			g.drawString(TextStyle.of(",-20"), tx, x, y, 1);
            // The width of the label in the same style, so the dots start exactly where the label
            // ends.
            int dx = g.getFont().stringWidth(TextStyle.of(",-20"), tx);

            // animated dots after the text
            String dots = "";
			
            // The dot count cycles 0 to 3 and advances every 4 ticks. waitTick = 13 gives 3 dots, and
            // waitTick = 16 gives none.
            for (int c = 0; c < (waitTick / 4) % 4; c++)
            {
                dots = dots + ".";
            }
			x += dx;
			g.drawString(dots, x, y);
			
        }
        finally
        {
            // Runs even if drawing throws, so later drawing is never left shifted by this origin.
            g.setOrigin(0, 0);
        }

    }

    @Override
    public final boolean init()
        throws IOException
    {
        super.init();
        this.gameState = GameMenuScreen.getInstance();
		this.uiManager = Dialogs.getInstance();
		this.loop = GameLoop.getInstance();
		// The sprite is static, so it is loaded from storage only once, however many instances
		// run.
		if (dialog == null)
        {
				dialog = new Sprite();
				dialog.load(Storage.open(false, "connect.dat"));
        }

        // Restarts the dot animation at zero dots.
        waitTick = 0;
        setSoftKeys("", "");
        return true;
    }

    @Override
    public final boolean update()
        throws IOException, InterruptedException
    {
        super.update();
        // The modulo sends the counter back to 0 just before it could overflow, so it never turns
        // negative and the dot count stays in range.
        waitTick = (waitTick + 1) % 2147483647;
		boolean ok;
		// If busy is false, the screen stays open and sleeps 50 ms to pace the loop. An interrupt
		// is ignored.
		if (busy)
		{
			ok = close();
		}
		else
		{
			try {
				Thread.yield();
				Thread.sleep(50L);
			}
			catch (Exception ex) {

			}
			ok = true;
		}
		return ok;
    }

    @Override
    public final boolean isReady()
    {
        return super.isReady();

    }

    @Override
    public final boolean onExit()
    {
        return super.onExit();

    }

    @Override
    public final String toString()
    {
        return "ConnectForm";
    }
}
