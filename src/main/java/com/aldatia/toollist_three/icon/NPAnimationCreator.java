package com.aldatia.toollist_three.icon;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * The animations of the tool-list menu items: out slides an item from the button to its offset,
 * in slides it back, each item a little after the one before; a click grows and fades the item.
 */
public class NPAnimationCreator {

	/**
	 * Milliseconds between items: item 3 starts 150 ms after item 0.
	 */
	private static final int ITEM_DELAY = 50;

	public static Animation createItemOutAnimation(Context context, int index, long duration, int x, int y) {
		// x and y are offsets in pixels from the item's own position.
		Animation out = new TranslateAnimation(0, x, 0, y);
		out.setStartOffset(index * ITEM_DELAY);
		out.setDuration(duration);
		return out;
	}

	public static Animation createItemInAnimation(Context context, int index, long duration, int x, int y) {
		// This is the reverse of the out animation, with the same stagger, so item 0 moves first
		// here too.
		Animation in = new TranslateAnimation(x, 0, y, 0);
		in.setStartOffset(index * ITEM_DELAY);
		in.setDuration(duration);
		return in;
	}

	public static Animation createItemClickAnimation(Context context) {
		// The set's 300 ms duration applies to both the scale and the fade; nothing is kept after
		// the animation ends.
		AnimationSet click = new AnimationSet(true);
		// The pivot at 0.5 of the item's own size makes it grow from its centre to 1.5 times its
		// size.
		click.addAnimation(new ScaleAnimation(1f, 1.5f, 1f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f));
		click.addAnimation(new AlphaAnimation(1f, 0f));
		click.setDuration(300);
		return click;
	}
}
