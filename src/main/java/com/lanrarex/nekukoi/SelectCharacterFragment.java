/*
 * Shows the character selection screen and opens a PurchaseStoryFragment for the tapped character.
 * Each cast's image view is found by the id name <cast>ImageView. The fourth cast, washi, is
 * dimmed and disabled unless the user state allows it to be played. A billing helper then queries
 * the inventory for every story in the stories array; each owned story gets the
 * chara_sel_<cast>_play image and a selected state, and an owned washi is re-enabled. Leaving the
 * view restores the activity's title logo and menu button.
 */
package com.lanrarex.nekukoi;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanrarex.nekukoi.models.BLCast;
import com.lanrarex.nekukoi.models.BLCast.Cast;
import com.lanrarex.nekukoi.models.BLUserState;
import com.lanrarex.nekukoi.util.IabHelper;
import com.lanrarex.nekukoi.util.IabResult;
import com.lanrarex.nekukoi.util.Inventory;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class SelectCharacterFragment extends Fragment implements View.OnClickListener {
	/**
	 * Created in onCreateView and released in onDestroy.
	 */
	IabHelper mHelper;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Resources res = getResources();
		final View view = inflater.inflate(R.layout.select_chara, container, false);

			Cast[] casts = new Cast[] { 
					Cast.kita, 
					Cast.kishi, 
					Cast.kuzu, 
					Cast.washi 
					};

			for (int i = 0; i < casts.length; i++) {
				int imageResID = getResources().getIdentifier(casts[i].toString()+"ImageView", "id", getActivity().getPackageName());
				ImageView charaButton = (ImageView) view.findViewById(imageResID);
				
				// Index 3 is washi in the casts array. When it cannot be played, it gets the
				// wrapped drawable, is disabled, and receives no listener or tag.
				if (i == 3 && !(BLUserState.getInstance(getActivity()).canPlay(Cast.washi.toString()))) {
					Util.AutoButtonBgDrawable buttonBgDrawable = new Util.AutoButtonBgDrawable(charaButton.getDrawable());
					charaButton.setImageDrawable(buttonBgDrawable);
					charaButton.setEnabled(false);
				} else {
					charaButton.setOnClickListener(this);
					// The tag holds the cast ID that onClick reads back to build the purchase
					// fragment.
					charaButton.setTag(BLCast.castID(casts[i]));
				}
			}
			
			// Create the helper, passing it our context and the public key to verify signatures with
			String storySKU = res.getString(R.string.base64EncodedPublicKey);
			mHelper = new IabHelper(getActivity(), storySKU);
			
	        final IabHelper.QueryInventoryFinishedListener mQueryInventoryFinishedListener 
	        	= new IabHelper.QueryInventoryFinishedListener() {
	            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
	                if (result.isFailure()) {
	                    // Leave the buttons unchanged
	                } else {
	            		// Uses the same order as the array above, so index 3 again means washi.
	            		Cast[] casts = new Cast[] { Cast.kita, Cast.kishi, Cast.kuzu, Cast.washi };
	            		for (int i = 0; i < casts.length; i++) {
	            			int buttonResID = getResources().getIdentifier(casts[i].toString()+"ImageView", "id", getActivity().getPackageName());
	        				ImageView charaButton = (ImageView) view.findViewById(buttonResID);
	        				
	        				String storyPurchaseID = getString(getResources().getIdentifier("story_"+casts[i].toString()+"_purchase_id", "string", getActivity().getPackageName()));
	        				if (inv.hasPurchase(storyPurchaseID)) {
	        					int drawableResID = getResources().getIdentifier("chara_sel_"+casts[i].toString()+"_play", "drawable", getActivity().getPackageName());
	        					charaButton.setImageResource(drawableResID);
	        					
	        					if (i == 3) {
	        						charaButton.setEnabled(true);
	        					}
	        				}
	        				// The selected state follows ownership, so the state of unowned
	        				// buttons is explicitly set to false as well.
	        				charaButton.setSelected(inv.hasPurchase(storyPurchaseID));
	            		}
	                }
	            }
	        };
	        
			mHelper.startSetup(new
					IabHelper.OnIabSetupFinishedListener() {
		               public void onIabSetupFinished(IabResult result) {
		                  if (!result.isSuccess()) {
		                     // Oh no, there was a problem.
		                	  Log.d(getResources().getString(R.string.app_name), "Problem setting up In-app Billing: " + result);
		                  } else {
		                	  List<String> additionalSkuList = new ArrayList<String>();
		            		  // Requests details for every product ID in the stories array
		            		  // resource, not just one cast's.
		            		  String[] storyPurchaseIDs = getResources().getStringArray(R.array.stories);
		            		  for (String storyPurchaseID : storyPurchaseIDs) {
		            			  additionalSkuList.add(storyPurchaseID);
		            		  }
		            		  
		            		  mHelper.queryInventoryAsync(true, additionalSkuList, mQueryInventoryFinishedListener);
		                  }
		               }
		            });
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		((ImageView) getActivity().findViewById(R.id.titleImageView)).setImageResource(R.drawable.title_logo);
		getActivity().findViewById(R.id.menuImageButton).setVisibility(View.VISIBLE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
	}

	@Override
	public void onClick(View v) {
		Integer castID = (Integer) v.getTag();
		
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		// Fades in on entry and fades out on pop; the exit animation of 0 means the outgoing side
		// plays no animation when the new fragment is added.
		fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, 0, android.R.anim.fade_out);
		// Adds rather than replaces, so this view stays underneath; the back-stack entry lets Back
		// remove the purchase fragment and return here.
		fragmentTransaction.add(R.id.contentFrame, new PurchaseStoryFragment(castID));
		fragmentTransaction.addToBackStack("sel_chara");
		fragmentTransaction.commit();
	}
}
