/*
 * Listener that DirtyWordsAdapter attaches to the slide part of a row's removal animation. All
 * three of its callbacks are empty, so the follow-up work comes from RemoveCompleteRunnable
 * instead.
 */
package com.fenrinia.gpstracking.adapters;

import android.view.animation.Animation;

final class RemoveAnimationListener implements Animation.AnimationListener {
	
	final DirtyWordsAdapter adapter;
	
	RemoveAnimationListener(DirtyWordsAdapter adapter) {
		this.adapter = adapter;
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
