/*
 * A reusable, mutable record of one effect. start overwrites every field and stamps the wall-clock
 * time, and isFinished compares the time elapsed since then with 450 ms.
 */
package game;

import ralrarex.android.scene.Particle;
import ralrarex.android.scene.Sprite;

/**
 * One running effect of EffectManager, drawn by GameScene relative to its particle: phase 0 grows
 * and fades out over nine 50 ms steps.
 */
public final class Effect {

	/** Phase 0 is drawn for steps 0 to 8 of 50 ms. */
	private static final long DURATION = 450L;

	public Particle particle;
	public long startTime;
	public int phase;
	public Object payload;
	public float offsetX;
	public float offsetY;
	public Sprite target;

	public void start(Particle particle, int phase, float x, float y, Sprite target, Object payload) {
		this.particle = particle;
		this.phase = phase;
		this.offsetX = x;
		this.offsetY = y;
		this.target = target;
		this.payload = payload;
		this.startTime = System.currentTimeMillis();
	}

	public boolean isFinished() {
		// Any phase other than 0 counts as finished at once; phase 0 ends once 450 ms have passed
		// since start.
		return phase != 0 || System.currentTimeMillis() - startTime >= DURATION;
	}
}
