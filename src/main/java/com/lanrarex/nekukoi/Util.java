/*
 * Shared helpers: access to the private "config" preferences and the key names kept there, a
 * dialog built on R.layout.dialog with up to two buttons, dp-to-pixel conversion, a power-of-two
 * sampled bitmap decode, and a LayerDrawable that darkens when pressed and fades when disabled.
 * showAlert builds on createDialog and leaves showing the dialog to the caller.
 */
package com.lanrarex.nekukoi;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class Util {

	public enum ConfigKey {
		last_name, first_name, language, purchasedEnd, stills, ends, tickets, used_tickets, first_time, save_data, speed, vibe
	}

	public static SharedPreferences getConfigSharedPreferences(Context context) {
		// Every call opens the same file, "config", in private mode, so all callers share one set
		// of values.
		return context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	/**
	 * The bare alert: R.layout.dialog with contentTextView, button1 and button2, not yet shown.
	 */
	public static Dialog createDialog(Context context) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog);
		// Not cancelable, so only the buttons' listener can close the dialog.
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * One button per title (two at most); each button's tag is its index from 0.
	 */
	public static Dialog showAlert(Context context, String message, String[] buttonTitles, View.OnClickListener listener) {
		Dialog dialog = createDialog(context);
		((TextView) dialog.findViewById(R.id.contentTextView)).setText(message);
		int[] buttonIDs = new int[] { R.id.button1, R.id.button2 };
		// Titles past the second are ignored; with one title, button2 is hidden and button1 gets
		// tag 0.
		for (int i = 0; i < buttonIDs.length; i++) {
			Button button = (Button) dialog.findViewById(buttonIDs[i]);
			if (i < buttonTitles.length) {
				button.setText(buttonTitles[i]);
				button.setTag(Integer.valueOf(i));
				button.setOnClickListener(listener);
			} else {
				// GONE rather than INVISIBLE, so a single button takes up the row alone.
				button.setVisibility(View.GONE);
			}
		}
		return dialog;
	}

	public static int dpToPx(Resources res, int dp) {
		// The cast truncates: at density 1.5, 5dp is 7.5 and becomes 7px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
	}

	/**
	 * Decodes the image halving its size while it stays at least reqWidth wide.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only the size into options, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		int inSampleSize = 1;
		// For a 2000px-wide image and reqWidth 400: 1000 and 500 both stay at least 400, 250 does
		// not, so the sample is 4 and the width 500.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth) {
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * Wraps an image so that the pressed state darkens it and the disabled state fades it.
	 */
	public static class AutoButtonBgDrawable extends LayerDrawable {

		public AutoButtonBgDrawable(Drawable drawable) {
			super(new Drawable[] { drawable });
		}

		@Override
		protected boolean onStateChange(int[] states) {
			boolean enabled = false;
			boolean pressed = false;
			for (int state : states) {
				if (state == android.R.attr.state_enabled) {
					enabled = true;
				} else if (state == android.R.attr.state_pressed) {
					pressed = true;
				}
			}
			// mutate keeps the filter and alpha on this drawable instead of on others sharing its
			// constant state.
			mutate();
			if (pressed) {
				setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
			} else {
				clearColorFilter();
			}
			// A state set without state_enabled counts as disabled and drops the alpha to 100 of
			// 255.
			setAlpha(enabled ? 255 : 100);
			invalidateSelf();
			return super.onStateChange(states);
		}

		@Override
		public boolean isStateful() {
			// Returning true is what makes the framework deliver state changes to onStateChange.
			return true;
		}
	}
}
