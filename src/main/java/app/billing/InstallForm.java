/*
 * Runs one of three stage flows, one step per update. Stage 0 loads save data and then runs the
 * bonus flow on a worker thread. Stage 1 reloads, opens AppLauncher.guideUrl and closes, and stage
 * 2 shows a wait panel until the static online flag is set. The worker reports back only through
 * state (1 running, 2 done, 3 failed), which the next update reads. In that update it closes the
 * form, because mode stays 0. render draws only when this form is on top, or when only special or
 * same-stage sub forms sit above it, and soft keys come from frameTable.
 */
package app.billing;

import save.SaveManager;
import save.TextUtil;
import app.game.GameLoop;
import app.game.BaseScreen;
import app.game.SubForm;
import app.menu.GameMenuScreen;
import app.session.BonusSession;
import java.io.IOException;
import ralrarex.android.screen.Screen;
import ralrarex.android.service.AppLauncher;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.Dialogs;

public final class InstallForm extends BaseScreen
    implements Runnable
{

    /**
     * Per stage: entries 0 and 1 pick soft key labels from GameMenuScreen.softKeyLabels, and entry 2
     * is the extra vertical offset. Any stage outside 0 to 2 makes update throw on the index.
     */
    private static final int frameTable[][] = {
        {
            0, 3, 13
        }, {
            0, 0, 13
        }, {
            0, 0, 13
        }
    };
	
    private int offsetX;
    private int offsetY;
    
	private int frame;

    /**
     * Shared by all instances. When true, waitForFrame closes a stage 2 form, and init for stage 2
     * clears it.
     */
    public static boolean online;

    public int stage;
	
	private int waitTick;

    /**
     * True until the first update, so render draws nothing before update has run once.
     */
    public boolean skipDraw;
	
    /**
     * Position inside the stage 0 or stage 1 sequence. Each update moves it on by at most one
     * step.
     */
    private int step;

    private int mode;

    /**
     * Written by update (0, 1) and by the worker thread in run (2, 3), then read on the next
     * update.
     */
    private int state;

    /**
     * Counted once per update while the worker is running. render unpauses the loop when it
     * reaches 1.
     */
    private int progress;

    private String errorMessage;

    public int savedX;
    public int savedY;

	private Thread worker;

    /**
     * Closes the form once online is true. Until then it sleeps 50 ms per call and reports true.
     */
    private boolean waitForFrame()
    {
        waitTick = (waitTick + 1) % 2147483647;
		boolean ok;
		if (online) {
			ok = close();
		} else {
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

    public InstallForm(int stage)
    {
        super(905);
        this.savedX = -1;
        this.savedY = -1;
        this.stage = stage;
        this.skipDraw = true;
    }
    /**
     * Without an argument stage stays 0, so this builds a stage 0 form.
     */
    public InstallForm()
    {
        super(905);
        this.savedX = -1;
        this.savedY = -1;
        this.skipDraw = true;
    }

    @Override
    public final void render(Canvas2 g) throws Exception
    {
        super.render(g);
        int ox = this.offsetX;
        int oy = this.offsetY;
		GameLoop screenManager = this.loop;
		Screen screen = screenManager.getScreen(0);
        // Adds the 13 extra rows from frameTable only when the bottom screen of the stack is the
        // card battle view.
        if (screen == gameState.cardBattleView) {
            oy += frameTable[this.stage][2];
        }
		// Centres the 240 by 240 layout on larger displays. At 480 by 320 it adds 120 and 40.
		if (Dialogs.getDisplayWidth() > 240 || Dialogs.getDisplayHeight() > 240) {
            ox += (Dialogs.getDisplayWidth() - 240) / 2;
            oy += (Dialogs.getDisplayHeight() - 240) / 2;
        }
        g.setOrigin(ox, oy);
        try
        {
			if (!this.skipDraw) 
			{
				// When this form is not on top, the current screen must be a sub form that is
				// special or has the same stage. Otherwise nothing is drawn.
				boolean flag = !GameMenuScreen.isTop(this);
				if (flag) 
				{
					screenManager = this.loop;
					screen = screenManager.getCurrent();
					int type = screen.getType();
					if (type != 4) 
					{
						return;
					}
					SubForm sub = (SubForm)screen;
					flag = sub.isSpecialDialog();
					if (!flag && sub.screenType != this.stage) 
					{
						return;
					}
					// every screen stacked above this one must be a finished sub form
					for (int i = screenManager.stackSize() - 2; i >= 0; i--) 
					{
						screen = screenManager.getScreen(i);
						if (screen == this) {
							break;
						}
						type = screen.getType();
						if (type != 4 || !((SubForm)screen).isSpecialDialog()) {
							return;
						}
					}
				}
				if (this.isCurrent()) {
					// While the worker runs, nothing is drawn. On the first counted update the
					// game loop is unpaused, and later updates skip the sleep.
					if (this.state != 0) {
						if (this.progress == 1) {
							GameLoop.getInstance().setPaused(false);
						}
						if (this.progress > 1) {
							return;
						}
						try
						{
							Thread.yield();
							Thread.sleep(50L);
							return;
						}
						catch (Exception e) {
							return;
						}
					}
					// Only stage 2 draws a panel. Stages 0 and 1 draw nothing of their own.
					if (this.stage != 0) {
						if (this.stage != 1) {
							if (this.stage == 2)
							{
								int bounds[] = this.drawPanelSimple(g, 212, 102, "", 5, 6, 7, 4);
								g.setColorRgb(30, 30, 30);
								String tx = "しばらくお待ちください";

								// 106 is half of the first size argument, 212, and the text is
								// drawn with alignment flag 2.
								int x = bounds[9] + 106;
								int y = bounds[6] + (bounds[8] - bounds[6]) / 2 - 6;
								g.drawString(tx, x, y, 2);

							}
						}
					}
                }
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            // Drawing errors are swallowed above, and the origin is reset in every case.
            g.setOrigin(0, 0);
        }		
    }

    @Override
    public final boolean init()
        throws IOException
    {
		super.init();
		// Stages 0 and 1 restart their sequence, and stage 2 waits again until online is set.
		if (this.stage == 0) {
			this.step = 0;
		}
		else if (this.stage == 1) {
			this.step = 0;
		}
            else if (this.stage == 2) {
                this.online = false;
			}
		return true;
    }

    @Override
    public final boolean update()
        throws IOException, InterruptedException
    {
		super.update();
        // Allows render to draw from now on.
        this.skipDraw = false;
		
        poll:
        {
            if (this.state != 0)
            {
                if (this.state == 1)
                {
                    // While the worker runs, update only counts progress and skips key and stage
                    // handling.
                    this.progress++;
                    break poll;
                }
                else if (this.state == 2)
                {
                    // Success and failure are handled the same: state goes back to 0 and the form
                    // closes.
                    this.state = 0;
                    if (this.mode == 0) {
                        this.close();
                        break poll;
                    }
                }
                else if (this.state == 3)
                {
                    this.state = 0;
                    if (this.mode == 0) {
                        this.close();
                        break poll;
                    }
                }
            }

            // several direction keys at once are discarded
            int pressed = 0;
            if (this.uiManager.isHeld(131072)){
			
                pressed += 1;
            }
            if (this.uiManager.isHeld(524288)) {
			
                pressed += 1;
            }
            if (this.uiManager.isHeld(65536)) {
			
                pressed += 1;
            }
            if (this.uiManager.isHeld(262144)) {

                pressed += 1;
            }
            if (pressed > 1) {
			
                this.uiManager.clearKeys();
            }

		    // Wraps before overflow, in the same way as waitTick.
		    frame = ((frame + 1) % 2147483647);

            this.gameState.spriteSheet.anims[6].tick();
            this.gameState.spriteSheet.anims[7].tick();
            if (this.stage == 0) 
		    {
                if (this.step == 0) {
                    // Loads save data first, then moves on to start the worker.
                    SaveManager.getInstance().load();
                    this.step = 1;
                } else if (this.step == 1) {
                    this.mode = 0;
                    // state is set before the thread starts, so the next update already sees it as
                    // running and does not start a second worker.
                    this.state = 1;
                    this.errorMessage = null;
                    this.progress = 0;
                    this.worker = new Thread(this);
				    this.worker.start();
                }

            }
            else if (this.stage == 1) {

                // Runs across three updates: reload everything, open the guide (showing a message
                // form if that fails), then close.
                if (this.step == 0) {
                    this.step = 1;
                    this.loop.reloadAll();
                }else if (this.step == 1) {
                    this.step = 2;
                    if (!Dialogs.openUrl(AppLauncher.guideUrl)) {
                        open(SubForm.createMessage(TextUtil.localize("通信に失敗しました")));
                    }
                }	else if (this.step == 2) {
                    this.close();
                }

            } else if (this.stage == 2) {
                this.waitForFrame();
            }
        }
        // While state is not 0, both soft keys use softKeyLabels[0].
        int leftKey = frameTable[this.stage][0];
        int rightKey = frameTable[this.stage][1];
        if (this.state != 0) {

            leftKey = 0;
            rightKey = 0;
        }
        // An out-of-range stage throws here on the frameTable index.
        this.setSoftKeys(GameMenuScreen.softKeyLabels[leftKey], GameMenuScreen.softKeyLabels[rightKey]);
        return true;
    }

    @Override
    public final boolean isReady()
    {
        super.isReady();
        return true;
    }

    @Override
    public final boolean onExit()
    {
        super.onExit();
        return true;
    }

    @Override
    public final void run()
    {
        // Runs on the worker thread. Normal completion sets state 2, and any Throwable stores its
        // text and sets state 3.
        try {
            BonusSession bs = BonusSession.getInstance();
            if (this.mode == 0) 
			{
                bs.startBonusFlow();
				
            } 
            this.state = 2;
            return;
        } catch (Throwable e) {
            this.errorMessage = e.toString();
            this.state = 3;

        } finally {
            // Cleared whatever the outcome.
            this.worker = null;
        }

    }

    @Override
    public final String toString()
    {
        return "InstallForm:" + this.stage;
    }
}
