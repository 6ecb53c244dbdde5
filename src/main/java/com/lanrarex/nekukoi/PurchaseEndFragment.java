/*
 * Lists a purchase button for each product ID in the ends string array and starts the billing
 * purchase flow when one is tapped. Each button's tag is its index, which selects both the product
 * ID and the request code. The IabHelper is set up when the view is created and disposed when the
 * fragment is destroyed. The purchase listener only logs the outcome, so granting the end happens
 * wherever that request code is handled.
 */
package com.lanrarex.nekukoi;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanrarex.nekukoi.models.BLCast;
import com.lanrarex.nekukoi.util.IabHelper;
import com.lanrarex.nekukoi.util.IabResult;
import com.lanrarex.nekukoi.util.Purchase;

/**
 * One purchase button per end of R.array.ends. The result comes back to
 * MainActivity.onActivityResult with request code 20000 + the end's index.
 */
public class PurchaseEndFragment extends Fragment implements View.OnClickListener {

	/**
	 * Created in onCreateView and cleared in onDestroy; onClick uses it, so taps rely on the view
	 * having been created.
	 */
	IabHelper mHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.purchase_end, container, false);
		LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.endLinearLayout);
		Resources res = getResources();

		// three per cast in the order kita, kishi, kuzu, washi, each normal, good, best
		String[] ends = res.getStringArray(R.array.ends);
		int[] endNames = new int[] { R.string.normal_end, R.string.good_end, R.string.best_end };
		for (int i = 0; i < ends.length; i++) {
			Button button = new Button(getActivity());
			// i / 3 + 1 skips the prologue cast and i % 3 picks the rank; for i = 4 that is
			// Cast.values()[2] (kishi) with the good-end string.
			button.setText(String.format("%s・%s", BLCast.castName(BLCast.Cast.values()[i / 3 + 1]), res.getString(endNames[i % 3])));
			button.setTag(i);
			button.setOnClickListener(this);
			linearLayout.addView(button);
		}

		// Setup runs asynchronously; a failure is only logged, so the buttons stay active either
		// way.
		mHelper = new IabHelper(getActivity(), res.getString(R.string.base64EncodedPublicKey));
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.d(getResources().getString(R.string.app_name), "Problem setting up In-app Billing: " + result);
				}
			}
		});
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null check covers a fragment destroyed before its view was ever created.
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
	}

	@Override
	public void onClick(View v) {
		int index = (Integer) v.getTag();
		String sku = getResources().getStringArray(R.array.ends)[index];
		// Called on the helper before each launch, ahead of launchPurchaseFlow.
		mHelper.flagEndAsync();
		// The request code is 20000 plus the button index, so index 5 comes back as 20005.
		mHelper.launchPurchaseFlow(getActivity(), sku, 20000 + index, new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				Log.d(getResources().getString(R.string.app_name), "Purchase finished: " + result);
			}
		}, "");
	}
}
