/*
 * Blends linear progress p with a quadratic curve, weighted by |curve| percent capped at 100. From
 * 0 to 100 over 4 steps at t 2, curve 100 gives 75 and curve 0 gives 50. t outside 0..steps, or
 * steps 0, returns the nearer end.
 */
package ralrarex.android.anim;

/**
 * Integer tweening for slide-ins and zooms. curve is a strength in percent: above 0 the value
 * slows down toward the end, below 0 it starts slowly, 0 is a straight line.
 */
public final class Easing {

	private Easing() {
	}

	public static int interpolate(int from, int to, int steps, int t, int curve) {
		if(steps<=0 || t>=steps) return to;
		if(t<=0) return from;
		float p = (float)t/steps;
		float eased = curve>0 ? 1.0F-(1.0F-p)*(1.0F-p) : p*p;
		float w = Math.min(Math.abs(curve),100)/100.0F;
		float q = p+(eased-p)*w;
		return from+Math.round((to-from)*q);
	}
}
