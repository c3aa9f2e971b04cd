/*
 * Each call that replaces the drawable starts a fresh 400 ms alpha animation from fully
 * transparent to opaque.
 */
package com.meldedex.noagendroid.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

/**
 * An ImageView that fades each newly set image in.
 */
public class FadeInImageView extends ImageView {

	private static final int FADE_DURATION_MS = 400;

	public FadeInImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * setImageBitmap ends here too.
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// startAnimation replaces any fade already running, so quick successive image changes each
		// restart from transparent.
		AlphaAnimation fade = new AlphaAnimation(0, 1);
		fade.setDuration(FADE_DURATION_MS);
		startAnimation(fade);
	}
}
