/*
 * Shows the character introduction layout inside a ScrollView, with six character buttons and a
 * scroll-to-top button. Each character button carries its array position as a tag; a click uses
 * that tag to add a four-image ImageScrollFragment for the character on top of this one, with a
 * back stack entry. When this fragment's view is destroyed, the activity's title image is set to
 * the logo.
 */
package com.lanrarex.nekukoi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

public class IntroCharacterFragment extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final ScrollView scrollView = new ScrollView(getActivity());
		View view = inflater.inflate(R.layout.intro_chara, container, false);

		// Position i here must match nicknames[i] in onClick, because the tag links them:
		// kishiImageButton gets tag 2, which opens bg_chara_kishi_01 to bg_chara_kishi_04.
		int[] buttonID = new int[] { R.id.okaImageButton, R.id.kitaImageButton, R.id.kishiImageButton, R.id.kuzuImageButton,
				R.id.washiImageButton, R.id.sunImageButton };
		for (int i = 0; i < buttonID.length; i++) {
			view.findViewById(buttonID[i]).setOnClickListener(this);
			view.findViewById(buttonID[i]).setTag(i);
		}
		view.findViewById(R.id.topImageButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.fullScroll(ScrollView.FOCUS_UP);
					}
				});
			}
		});

		scrollView.addView(view);
		return scrollView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		((ImageView) getActivity().findViewById(R.id.titleImageView)).setImageResource(R.drawable.title_logo);
	}

	@Override
	public void onClick(View v) {
		String[] nicknames = new String[] { "oka", "kita", "kishi", "kuzu", "washi", "sub" };
		FragmentManager fragMan = getFragmentManager();
		FragmentTransaction fragTran = fragMan.beginTransaction();
		// Enter fades in, exit fades out, pop-enter has no animation and pop-exit fades out.
		fragTran.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, 0, android.R.anim.fade_out);
		// add, not replace, keeps this fragment's view underneath, so popping the "intro_chara"
		// entry returns to it with its scroll position.
		fragTran.add(R.id.contentFrame, new ImageScrollFragment("bg_chara_" + nicknames[(Integer) v.getTag()], 4, true));
		fragTran.addToBackStack("intro_chara");
		fragTran.commit();
	}

}
