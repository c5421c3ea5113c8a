/*
 * Runs the game application. The constructor and setScene track a current scene and an idle
 * countdown that controls a sound volume. runGame loads soft-key and text tables from a resource
 * archive into LocaleUtil, then runs frames from the GameLoop singleton until its screen stack is
 * empty. Any Throwable ends that loop; when loaded data exists, a trimmed stack trace and the
 * screen stack are appended to a save text and the save slot is written. An alert is then shown
 * and, depending on the key state, a SaveForm is run before quit.
 */
package net.pelratra.android.ccbokujou;

import android.os.Bundle;

import app.game.GameLoop;
import app.game.SaveForm;
import app.menu.GameMenuScreen;
import game.GameScene;

import java.io.PrintWriter;
import java.io.StringWriter;

import ralrarex.android.screen.GameCallback;
import ralrarex.android.io.ResourceReader;
import ralrarex.android.ui.AlertDialog;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.Dialogs;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Scene;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.StopSceneException;
import ralrarex.android.util.ArchiveReader;
import ralrarex.android.util.LocaleUtil;
import ralrarex.android.util.StringUtil;
import ralrarex.app.config.GameConfig;

public class Main extends IApplication {

    public static Scene currentScene;

    public static int idleCounter;

    public Main() {
        // The application itself becomes the current scene, so setScene passes 0 as the volume
        // from the start.
        setScene(this);
    }

    /**
     * Each call resets the idle countdown to 20 frames. With no scene the volume comes from
     * settings[3] times 51, e.g. a setting of 5 gives 255.
     */
    public static void setScene(Scene scene) {
        GameMenuScreen game = GameMenuScreen.getInstance();
        SoundPlayer sound = SoundPlayer.getInstance();
        currentScene = scene;
        idleCounter = 20;
        if (currentScene == null) {
            sound.setVolume(0, game.saveData.settings[3] * 51);
        } else {
            sound.setVolume(0, 0);
        }
    }

    /**
     * メインループ及び初期化処理。
     */
    @Override
    protected final void runGame() {
        boolean errorRecovery = true;
    	GameMenuScreen game = GameMenuScreen.getInstance();
    	Dialogs dialogs = Dialogs.getInstance();
        dialogs.setBackgroundColor(Canvas2.rgb(70, 28, 142));
        GameLoop gameLoop = GameLoop.getInstance();
    	dialogs.setApplication(this);
        gameLoop.startWith(game.initialScreen);
        // Both tables are optional: a null readLines result skips that table, and any exception is
        // swallowed so startup continues; the archive is closed in finally either way.
        ArchiveReader r = null;
		try {
			r = new ArchiveReader(ResourceReader.load(1, 0));
	    	String[] lines = StringUtil.readLines(r, "softkey.txt", false);
	    	if (lines != null) {
	    		String[][] tbl = new String[lines.length][];
	    		for (int i = 0; i < tbl.length; i ++) {
	    			tbl[i] = StringUtil.split(lines[i], "\t", false, false);
	    		}
	    		LocaleUtil.setSoftKeys(tbl);
	    	}
	    	lines = StringUtil.readLines(r, "text.txt", false);
	    	if (lines != null) {
	    		String[][] tbl = new String[lines.length][];
	    		for (int i = 0; i < tbl.length; i ++) {
	    			// Literal backslash-n sequences become real line breaks before each line is
	    			// split on tabs.
	    			lines[i] = StringUtil.replace(lines[i], "\\n", "\n");
	    			tbl[i] = StringUtil.split(lines[i], "\t", false, false);
	    		}
	    		LocaleUtil.setTexts(tbl);
	    	}
		} catch (Exception e) {
		} finally {
			if (r != null) {
				r.close();
			}
		}
        try {
        	while (gameLoop.stackSize() > 0) {
        		try {
	        		// The frame rate is read before runFrame and restored after it, so a change
	        		// made during a frame is not kept; a StopSceneException only ends the current
	        		// frame.
	        		int fps = gameLoop.getFps();
                    gameLoop.runFrame();
    	    	    gameLoop.setFps(fps);
            	} catch (StopSceneException e1) {
	            }
            	// While the current scene is in state 3 or 0, the counter drops by one per frame.
            	// Starting from 20, the post-decrement test first holds on the 21st such frame,
            	// and setScene(null) then clears the scene.
            	if (currentScene != null && (currentScene.getState() == 3 || currentScene.getState() == 0) && idleCounter -- <= 0) {
            		setScene(null);
            	}
            }
        } catch (Throwable e) {
        	// Without loaded data only the alert is shown; errorRecovery then depends on bit 0x800
        	// of the dialog key state.
        	if (game.loadedData == null) {
        		AlertDialog ad = new AlertDialog(0, "ｴﾗｰ");
            	ad.setMessage("エラーが発生しました。");
            	ad.show();
            	errorRecovery = (dialogs.getKeyState() & 0x800) != 0;
        	} else {
	        	StringWriter sw = new StringWriter();
	        	e.printStackTrace(new PrintWriter(sw));
	        	String errorText = sw.toString();
	        	// Keeps the trace up to the end of the line after the first tab, that is, the
	        	// exception line plus its first frame.
	        	errorText = errorText.substring(0, errorText.indexOf("\n", errorText.indexOf("\t") + 1));
	        	String sceneStack = "";
	        	for (int i = 0; i < gameLoop.stackSize(); i ++) {
	        		sceneStack += gameLoop.describeScreen(i) + "\n";
	        	}
	        	game.saveData.texts[11] += errorText + ":" + sceneStack;
	        	// The log grows by one entry per crash and is cut to its last 1024 characters.
	        	if (game.saveData.texts[11].length() > 1024) {
	        		game.saveData.texts[11] = game.saveData.texts[11].substring(game.saveData.texts[11].length() - 1024);
	        	}
            	// A failed save is ignored so the alert still appears.
            	try {
            		game.writeSaveSlot();
            	} catch (Exception e1) {
            	}
        		AlertDialog ad = new AlertDialog(0, "ｴﾗｰ");
            	ad.setMessage("エラーが発生しました。");
            	ad.show();
            	errorRecovery = (dialogs.getKeyState() & 0x800) != 0;
        	}
        	// Stops all screens and runs a SaveForm until the stack is empty, ignoring exceptions
        	// in each frame.
        	if (errorRecovery) {
	        	gameLoop.stopScreens();
	        	gameLoop.changeForm(new SaveForm());
	        	while (gameLoop.stackSize() > 0) {
	                try {
	        			gameLoop.runFrame();
	                } catch (Exception e1) {
	        		}
	            }
	       	}
        }
        quit();
    }

    @Override
    public final void stopGame() {
        GameLoop.getInstance().reset();
    }
    
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameConfig.initUrls();
        GameScene.init();
    }

	@Override
	public final GameCallback getCallback() {
		// The GameLoop singleton that runs the frames is also the callback object returned here.
		return GameLoop.getInstance();
	}
}
