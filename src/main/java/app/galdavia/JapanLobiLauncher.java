package app.galdavia;

import app.menu.GameMenuScreen;
import game.util.LongHolder;

public final class JapanLobiLauncher extends LobiLauncher {

    private GameMenuScreen gameData;
    
    private JapanLobiLauncher() {
        gameData = GameMenuScreen.getInstance();
    }

    public static JapanLobiLauncher getInstance() {
        if(LobiLauncher.instance == null) {
            LobiLauncher.instance = new JapanLobiLauncher();
        }
        return (JapanLobiLauncher) LobiLauncher.instance;
    }

    @Override
    protected final LongHolder[][] buildDataTable() {
        // Pairs of [key, value], key 0 with high score 2 and key 1 with the player's energy, which
        // buildPayload writes in mode 1.
        return new LongHolder[][] {
            {
                new LongHolder(0L),
                new LongHolder(gameData.getHighScore(2))
            },
            {
                new LongHolder(1L),
                new LongHolder(gameData.playerResources.getEnergy())
            }
        };
    }

}
