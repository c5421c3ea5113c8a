/*
 * Pools Effect objects behind a lazily created singleton: spawn reuses a pooled effect not
 * currently in activeEffects, or creates and pools a new one, then starts it and appends it to
 * activeEffects, which GameScene draws and prunes.
 */
package game;

import ralrarex.android.scene.Particle;
import ralrarex.android.scene.Sprite;
import ralrarex.android.util.ObjectList;

public final class EffectManager {
	protected static EffectManager instance;
	public ObjectList<Effect> activeEffects;
	private ObjectList<Effect> pooledEffects;

	private EffectManager() {
		activeEffects = new ObjectList<Effect>();
		pooledEffects = new ObjectList<Effect>();
	}

	public static EffectManager getInstance() {
		return instance != null ? instance : (instance = new EffectManager());
	}
	
	public Effect spawn(Particle anchorParticle, int direction, float x, float y, Sprite target, Object data) {
		Effect result = null;
		for (int i = 0; i < pooledEffects.size; i++) {
			if (!activeEffects.contains((result = (Effect) pooledEffects.items[i]))) {
				break;
			}
			// Reset so that, when every pooled effect is active, the loop ends with null and a new
			// one is made.
			result = null;
		}
		if (result == null) {
			pooledEffects.add((result = new Effect()));
		}
		result.start(anchorParticle, 0, x, y, target, data);
		activeEffects.add(result);
		return result;
	}

	public void removeFor(Particle particle) {
		// Walks backwards, so a removal never shifts an entry not yet checked.
		for (int i = activeEffects.size - 1; i >= 0; i--) {
			if (((Effect) activeEffects.items[i]).particle == particle) {
				activeEffects.remove(i);
			}
		}
	}
}
