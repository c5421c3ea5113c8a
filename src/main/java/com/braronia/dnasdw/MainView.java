/*
 * Draws a fixed 180 by 60 white box centred on a solid background, with a centred label, and hands
 * every completed touch to the owning activity.
 */
package com.braronia.dnasdw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * The redirect screen: a plain button; a tap on it opens the game through Main.startActivity().
 */
public class MainView extends View {
	private final Main main;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MainView(Main main) {
		super(main);
		this.main = main;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xff461c8e);
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		paint.setColor(0xffffffff);
		canvas.drawRect(cx - 90, cy - 30, cx + 90, cy + 30, paint);
		paint.setColor(0xff000000);
		paint.setTextSize(28);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText("START", cx, cy + 10, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			main.startActivity();
		}
		// Returning true for every event keeps the view receiving the gesture through to
		// ACTION_UP; the tap may land anywhere on the view, not only inside the box.
		return true;
	}
}
