/*
 * Types a text into this TextView one character at a time. animateText stores the text and posts
 * characterAdder on the main-thread Handler; each run shows one more character and posts itself
 * again until the whole text is shown. skipAnimate cancels the pending post and shows the full
 * text at once, and isAnimating reports whether a post is still pending.
 */
package com.lanrarex.nekukoi;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows a text one character per delay, like a typewriter.
 */
public class TypeWriterTextView extends TextView {

	private CharSequence mText;
	private int mIndex;
	private int mDelay = 25;
	private boolean mAnimating = false;
	private final Handler mHandler = new Handler();

	/**
	 * For "abc" with the default 25ms it shows "a", "ab", then "abc" at about 25, 50 and 75ms, and
	 * then clears mAnimating.
	 */
	private final Runnable characterAdder = new Runnable() {
		@Override
		public void run() {
			setText(mText.subSequence(0, ++mIndex));
			if (mIndex < mText.length()) {
				mHandler.postDelayed(characterAdder, mDelay);
			} else {
				mAnimating = false;
			}
		}
	};

	public TypeWriterTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void animateText(CharSequence text) {
		mText = text;
		mIndex = 0;
		setText("");
		// Drops a pending step from an earlier text, so two texts never type over each other.
		mHandler.removeCallbacks(characterAdder);
		// An empty text never posts, because the runnable would call subSequence(0, 1) on it.
		mAnimating = text.length() > 0;
		if (mAnimating) {
			mHandler.postDelayed(characterAdder, mDelay);
		}
	}

	public void skipAnimate() {
		// When no animation is running, nothing changes, so a finished text is not set a second
		// time.
		if (mAnimating) {
			mHandler.removeCallbacks(characterAdder);
			mAnimating = false;
			setText(mText);
		}
	}

	public boolean isAnimating() {
		return mAnimating;
	}

	/**
	 * Affects only the steps posted after the change, including the rest of a running animation.
	 */
	public void setCharacterDelay(int millis) {
		mDelay = millis;
	}
}
