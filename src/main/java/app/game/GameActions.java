/*
 * Commands that screens and the debug menu send to the running card game; GameMenuScreen's
 * constructor points actions at its CardBattleView, so every call lands there.
 */
package app.game;

/**
 * What the debug menu and the screens ask of the running card game (GameMenuScreen.actions; the
 * game screen implements it).
 */
public interface GameActions {

    /** Re-reads the layout after a display setting changed. */
    void refreshLayout();

    void setCoins(long coins);

    void changeStage(int step);

    void changePokerHand(int step);

    String pokerHandName();

    /** The coin jingle (debug "無限ﾁｬﾘﾁｬﾘ" plays it every frame). */
    void playJingle();

    void startDoubleUp();

    void restart();

    void toggleDeckCards();

    void openHand();

    void gameOver();

    void triggerPokerHand();

    void stageClear();
}
