package com.lanrarex.nekukoi;

import com.lanrarex.nekukoi.ads.InterstitialAd;

/**
 * The story player of the free read: an interstitial ad at each chapter end.
 */
public class StoryAdActivity extends StoryActivity {

	@Override
	public void displayInterstitial() {
		new InterstitialAd(this).show();
	}
}
