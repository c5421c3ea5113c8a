/*
 * Keeps per-channel volume and mute settings and the last BGM and sound-effect ids in one lazily
 * created shared instance. setVolume and setMute only store settings, so applyVolume must run
 * afterwards before applied reflects them.
 */
package ralrarex.android.ui;

/**
 * Sound channels 0 (BGM) and 1 (SE): keeps the volume (0..255) and mute of each and the level
 * last applied. No audio is played; the last requested tracks are remembered.
 */
public class SoundPlayer {

    private static SoundPlayer instance;

    private final int[] volume = {255, 255};
    private final boolean[] mute = new boolean[2];
    private final int[] applied = {255, 255};
    private int bgm = -1;
    private int lastSe = -1;

    /**
     * Synchronized so that two threads racing on the first call cannot each build their own
     * instance.
     */
    public static synchronized SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    public void setVolume(int channel, int vol) {
        // Clamps out-of-range levels: -10 stores 0 and 300 stores 255. A channel other than 0 or 1
        // throws ArrayIndexOutOfBoundsException.
        volume[channel] = Math.max(0, Math.min(255, vol));
    }

    public int getVolume(int channel) {
        return volume[channel];
    }

    public void setMute(int channel, boolean flag) {
        mute[channel] = flag;
    }

    /** The level each channel plays at: its volume, or 0 while muted. */
    public void applyVolume() {
        for (int i = 0; i < applied.length; i++) {
            applied[i] = mute[i] ? 0 : volume[i];
        }
    }

    public void playSe(int id) {
        lastSe = id;
    }

    public void playBgm(int id) {
        bgm = id;
    }

    public void stopBgm() {
        bgm = -1;
    }
}
