/*
 * Builds a vertically scrolling column of drawable images, each stretched to the display width
 * with its aspect ratio kept, and optionally adds a button that scrolls back to the top. The
 * constructor stores the base name, image count and button flag in the arguments bundle, and
 * onCreateView reads them back, so the values survive recreation through the no-arg constructor.
 * With a count of 1 the drawable named exactly by the base name is loaded; otherwise two-digit
 * suffixes _01, _02 and so on are appended. All views are built in code, with no layout inflation.
 */
package com.lanrarex.nekukoi;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class ImageScrollFragment extends Fragment {

	/**
	 * Base drawable name, image count and button flag; filled from the arguments in onCreateView,
	 * not in the constructor.
	 */
	String mImageName;
	int mImageNum;
	boolean showTopButton;

	/**
	 * The framework recreates fragments through a public no-arg constructor; such an instance gets
	 * its values from the restored arguments bundle.
	 */
	public ImageScrollFragment() {
	}

	public ImageScrollFragment(String imageName, int imageNum, boolean topButton) {
		Bundle arguments = new Bundle();
		arguments.putString("imageName", imageName);
		arguments.putInt("imageNum", imageNum);
		arguments.putBoolean("topButton", topButton);
		setArguments(arguments);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.mImageName = getArguments().getString("imageName");
		this.mImageNum = getArguments().getInt("imageNum");
		this.showTopButton = getArguments().getBoolean("topButton");
		// get display width
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int width;
		// Display.getSize exists only from API 13, so older devices use the deprecated getWidth.
		if (Build.VERSION.SDK_INT < 13) {
			width = display.getWidth();
		} else {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
		}

		final ScrollView scrollView = new ScrollView(getActivity());
		LinearLayout linearLayout = new LinearLayout(getActivity());
		linearLayout.setBackgroundColor(0);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		if (mImageNum == 1) {
			Resources res = getResources();
			// getIdentifier resolves the drawable name to a resource id at runtime; the display
			// width is passed to the Util decoder as the target size.
			Bitmap bitmap = Util.decodeSampledBitmapFromResource(res, res.getIdentifier(mImageName, "drawable", getActivity()
					.getPackageName()), width);
			int imageHeight = bitmap.getHeight();
			int imageWidth = bitmap.getWidth();
			// Height keeps the bitmap's aspect ratio: at width 720, a 360x1000 bitmap gets
			// 720*1000/360 = 2000 px. Multiplying before the integer division keeps precision.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width * imageHeight / imageWidth);
			ImageView imageView = new ImageView(getActivity());
			imageView.setImageBitmap(bitmap);
			linearLayout.addView(imageView, params);
		} else {
			for (int i = 0; i < mImageNum; i++) {
				Resources res = getResources();
				// Names are 1-based and zero-padded: base "bg_introduction" with count 4 loads
				// bg_introduction_01 to bg_introduction_04.
				Bitmap bitmap = Util.decodeSampledBitmapFromResource(res, res.getIdentifier(String.format("%s_%02d", mImageName, i + 1),
						"drawable", getActivity().getPackageName()), width);
				int imageHeight = bitmap.getHeight();
				int imageWidth = bitmap.getWidth();
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width * imageHeight / imageWidth);
				ImageView imageView = new ImageView(getActivity());
				imageView.setImageBitmap(bitmap);
				linearLayout.addView(imageView, params);
			}
		}

		if (showTopButton) {
			FrameLayout frameLayout = new FrameLayout(getActivity());

			Resources res = getResources();
			// The button is 142 by 35 dp. Its margins are 20 dp on the right and 40 dp at the
			// bottom, all converted to pixels with the display metrics.
			int btnHeight = Util.dpToPx(res, 35);
			int btnWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 142, res.getDisplayMetrics());
			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, res.getDisplayMetrics());
			// The FrameLayout sits inside the ScrollView and wraps the whole image column, so
			// bottom-right places the button at the end of the content, not at a fixed screen
			// spot.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(btnWidth, btnHeight, Gravity.BOTTOM | Gravity.RIGHT);
			params.setMargins(0, 0, margin, margin * 2);

			ImageButton topButton = new ImageButton(getActivity());
			topButton.setImageResource(R.drawable.btn_page_top);
			topButton.setBackgroundColor(0);
			topButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Posting defers the scroll to the view's message queue; fullScroll with
					// FOCUS_UP then jumps to the top of the content.
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.fullScroll(ScrollView.FOCUS_UP);
						}
					});
				}
			});

			// The image column is added first so the button draws above it.
			frameLayout.addView(linearLayout);
			frameLayout.addView(topButton, params);
			scrollView.addView(frameLayout);

		} else {
			scrollView.addView(linearLayout);
		}

		return scrollView;
	}
}
