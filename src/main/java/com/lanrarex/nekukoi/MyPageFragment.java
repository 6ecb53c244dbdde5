/*
 * Builds the still gallery as a grid of square image views, one per entry of
 * BLUserState.allStills(). Stills in the user's achieved set show their image and get a click
 * listener; the others show a lock image and no listener. A click starts StillActivity with the
 * still's name, taken from the view's tag, and fades between the two screens.
 */
package com.lanrarex.nekukoi;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.lanrarex.nekukoi.models.BLUserState;

import java.io.File;
import java.util.Set;

/**
 * The still gallery: achieved stills show their image and open StillActivity, the others a lock.
 */
public class MyPageFragment extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mypage, container, false);
		GridLayout gridLayout = (GridLayout) view.findViewById(R.id.stillGridLayout);
		Resources res = getResources();
		// Three tiles per row, each a third of the screen width minus 8dp; at 1080px wide and
		// density 3 that is 360 - 24 = 336px.
		int size = res.getDisplayMetrics().widthPixels / 3 - Util.dpToPx(res, 8);

		// Read once per view creation, so stills achieved while this view exists show only after
		// it is rebuilt.
		Set<String> achievedStills = BLUserState.getInstance(getActivity()).achievedStills();
		for (String still : BLUserState.allStills()) {
			ImageView imageView = new ImageView(getActivity());
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			if (achievedStills.contains(still)) {
				// a drawable of that name, else the downloaded image
				int resID = res.getIdentifier(still, "drawable", getActivity().getPackageName());
				if (resID != 0) {
					imageView.setImageResource(resID);
				} else {
					// The same ".nekukoi" folder that Download renames into place, with the
					// still's name plus ".png".
					imageView.setImageBitmap(BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(), ".nekukoi/" + still + ".png").getAbsolutePath()));
				}
				// onClick reads this tag, so only achieved stills carry a name and a listener.
				imageView.setTag(still);
				imageView.setOnClickListener(this);
			} else {
				imageView.setImageResource(R.drawable.still_locked);
			}
			GridLayout.LayoutParams params = new GridLayout.LayoutParams();
			params.width = size;
			params.height = size;
			// 4dp on the top and left only, so the space the size formula leaves per tile is taken
			// up by the gaps.
			params.setMargins(Util.dpToPx(res, 4), Util.dpToPx(res, 4), 0, 0);
			gridLayout.addView(imageView, params);
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		// The still name travels as the "still" extra that StillActivity reads.
		Intent intent = new Intent(getActivity(), StillActivity.class);
		intent.putExtra("still", (String) v.getTag());
		startActivity(intent);
		getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
