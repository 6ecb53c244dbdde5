/*
 * Builds a scrollable purchase page for one cast member: five stacked background images scaled to
 * the screen width, with purchase buttons laid over them and, for the kuzu cast only, a free-read
 * button. The cast ID travels in the fragment's arguments and is read back in onCreate, so it
 * survives re-creation through the empty constructor. When the view is built, an IabHelper is set
 * up; once setup succeeds it queries the inventory for the story's SKU. The result relabels every
 * button tagged as a purchase button, either adding the price or turning the button into a play
 * button. Purchases and play taps both end in startGame, which opens a story activity with the SKU
 * as the save-data key.
 */
package com.lanrarex.nekukoi;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.lanrarex.nekukoi.models.BLCast;
import com.lanrarex.nekukoi.models.BLUserState;
import me.grantland.widget.AutofitTextView;
import com.lanrarex.nekukoi.util.IabHelper;
import com.lanrarex.nekukoi.util.IabResult;
import com.lanrarex.nekukoi.util.Inventory;
import com.lanrarex.nekukoi.util.Purchase;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class PurchaseStoryFragment extends Fragment {
	/**
	 * Marks the buttons that the inventory callback relabels; both purchase buttons carry this
	 * tag, and the free-read button does not.
	 */
	final String PURCHASEBUTTON = "purchaseButton";
	/**
	 * Created in onCreateView and released in onDestroy; the click listeners and billing callbacks
	 * read it from here.
	 */
	IabHelper mHelper;
	/**
	 * Product ID of this cast's story, read from a string resource named after the cast nickname;
	 * it is also passed to the story activities as the save-data identifier.
	 */
	String storySku;
	int castID;
	/**
	 * Holds the save-conflict alert so that its own button listener can dismiss it.
	 */
	Dialog dialog;
	
	public PurchaseStoryFragment() {
	}

	/**
	 * Puts the cast ID in the arguments bundle rather than a field, so the framework can restore
	 * it when it rebuilds the fragment through the empty constructor.
	 */
	public PurchaseStoryFragment(int castID) {
		Bundle arguments = new Bundle();
		arguments.putInt("castID", castID);
		setArguments(arguments);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the ID back on every creation, including after a restore.
		this.castID = getArguments().getInt("castID");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null check covers a fragment destroyed before onCreateView created the helper.
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Resources res = getResources();
		
		// Retrieve the width of the device
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int width;
		// getSize exists only from API 13, so older devices fall back to the deprecated getWidth;
		// this is why the class suppresses the NewApi and deprecation warnings.
		if (Build.VERSION.SDK_INT < 13) {
			width = display.getWidth();
		} else {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
		}
		
		final String nickname = BLCast.castNickname(castID);
		ScrollView scrollView = new ScrollView(getActivity());
		final FrameLayout frameLayout = new FrameLayout(getActivity());
		frameLayout.setBackgroundColor(Color.TRANSPARENT);
		
		LinearLayout linearLayout = new LinearLayout(getActivity());
		linearLayout.setBackgroundColor(Color.TRANSPARENT);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		// Stacks the slices bg_chara_<nickname>_00 to _04 vertically, each decoded for roughly the
		// screen width.
		for (int i = 0; i < 5; i++) {
			Bitmap tempBitmap = Util.decodeSampledBitmapFromResource(res, res.getIdentifier(String.format("bg_chara_%s_%02d", nickname, i), "drawable", getActivity().getPackageName()), width);
			int height = tempBitmap.getHeight();
			int bitmapWidth = tempBitmap.getWidth();
			
			// Scales each slice to the full screen width and keeps its aspect ratio: a 720x360
			// bitmap on a 1080-pixel screen gets 1080*360/720 = 540 pixels of height. Multiplying
			// before dividing keeps integer precision.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width*height/bitmapWidth);
			ImageView imageView = new ImageView(getActivity());
			imageView.setImageBitmap(tempBitmap);
			linearLayout.addView(imageView, params);
		}
		frameLayout.addView(linearLayout);
		
		View.OnClickListener onClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Clears the helper's in-progress async flag before a new purchase flow is
				// launched.
				mHelper.flagEndAsync();
				IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
				= new IabHelper.OnIabPurchaseFinishedListener() {
				    public void onIabPurchaseFinished(IabResult result,
				            Purchase purchase) {
				        // A failure is only logged; on success the story starts only when the
				        // returned SKU matches this fragment's story.
				        if (result.isFailure()) {
				            // Handle error
				        	Log.d(getResources().getString(R.string.app_name), "Error purchasing: " + result);
				            return;
				        } else if (purchase.getSku().equals(storySku)) {
				        	Toast.makeText(getActivity(), "PurchaseStoryFragment", Toast.LENGTH_LONG).show();
				        	Log.d(getResources().getString(R.string.app_name), "Purchase State: " + String.valueOf(purchase.getPurchaseState()));
				        	startGame(false);
				        }
				    }
				};
				
				// Offsets the request code by the cast ID so each cast's purchase has its own
				// code; for example, cast 2 uses 10002.
				int purchaseRequestCode = castID+10000;
				mHelper.launchPurchaseFlow(getActivity(), storySku, purchaseRequestCode, 
						mPurchaseFinishedListener, "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
			}
		};
		
		// Title shown on the buttons before the inventory answers; a nickname outside the four
		// known casts leaves it empty.
		String title = "";
		if (nickname.equals(BLCast.Cast.kita.toString())) {
			title = "喜多嶋・本編";
		} else if (nickname.equals(BLCast.Cast.kishi.toString())) {
			title = "岸・本編";
		} else if (nickname.equals(BLCast.Cast.kuzu.toString())) {
			title = "葛原・本編";
		} else if (nickname.equals(BLCast.Cast.washi.toString())) {
			title = "鷲見・本編";
		}
		
		// Only kuzu gets the extra free-read button, placed 100dp from the top, below the purchase
		// button at 20dp; it opens the trial activity.
		if (nickname.equals(BLCast.Cast.kuzu.toString())) {
			AutofitTextView topButton = startStoryButton();
			LayoutParams params = (LayoutParams) topButton.getLayoutParams();
			params.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
			params.setMargins(0, Util.dpToPx(res, 100), 0, 0);
			topButton.setText(res.getString(R.string.read_free));
			frameLayout.addView(topButton, params);
			topButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startGame(true);
				}
			});
		}
		
		// The top and bottom purchase buttons share one listener and the PURCHASEBUTTON tag, so
		// the inventory callback updates both together.
		AutofitTextView topButton = startStoryButton();
		LayoutParams params = (LayoutParams) topButton.getLayoutParams();
		params.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
		params.setMargins(0, Util.dpToPx(res, 20), 0, 0);
		topButton.setText(String.format(res.getString(R.string.purchase), title));
		topButton.setTag(PURCHASEBUTTON);
		frameLayout.addView(topButton, params);
		topButton.setOnClickListener(onClickListener);
		
		AutofitTextView bottomButton = startStoryButton();
		LayoutParams params2 = (LayoutParams) bottomButton.getLayoutParams();
		params2.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
		params2.setMargins(0, 0, 0, Util.dpToPx(res, 60));
		bottomButton.setText(String.format(res.getString(R.string.purchase), title));
		bottomButton.setTag(PURCHASEBUTTON);
		frameLayout.addView(bottomButton, params2);
		bottomButton.setOnClickListener(onClickListener);
		
		scrollView.addView(frameLayout);
		
		// The helper is created after the buttons exist because the inventory callback walks
		// frameLayout's children to find them.
		String base64EncodedPublicKey = res.getString(R.string.base64EncodedPublicKey);
		mHelper = new IabHelper(getActivity(), base64EncodedPublicKey);
		
		// storySku must be set here, before setup starts, because the click listener and the
		// inventory callback both read it.
		int purchaseStringID = res.getIdentifier("story_" + BLCast.castNickname(castID) + "_purchase_id", "string", getActivity().getPackageName());
		storySku = res.getString(purchaseStringID);
		
        final IabHelper.QueryInventoryFinishedListener mQueryInventoryFinishedListener 
        	= new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                if (result.isFailure()) {
                    // Leave the buttons unchanged
                } else {
                    String skuPrice = inv.getSkuDetails(storySku).getPrice();
                    String skuTitle = inv.getSkuDetails(storySku).getTitle();
                    boolean hasPurchase = inv.hasPurchase(storySku);
                    
                	// Cuts the store title at its first '(' so that only the text before it goes
                	// into the button label.
                	int endIndex = skuTitle.indexOf("(");
                	skuTitle = skuTitle.substring(0, endIndex);
                	
                	// Checks every direct child of the frame and changes only the ones tagged as
                	// purchase buttons; the untagged free-read button keeps its label and
                	// listener.
                	for (int i = 0; i<frameLayout.getChildCount(); i++) {
                		View tempView = frameLayout.getChildAt(i);
                		if (tempView.getTag() != null && tempView.getTag().toString().equals(PURCHASEBUTTON)) {
                			// For an owned story, the button gets a play label and a new listener
                			// that replaces the purchase one. For an unowned story, the button
                			// keeps the purchase listener and its label gains the store price.
                			if (hasPurchase) {
                				((AutofitTextView)tempView).setText(String.format(res.getString(R.string.play), skuTitle));
                				tempView.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										// If save data exists, the user is asked whether to
										// restart or continue; otherwise the story starts straight
										// away.
										if (BLUserState.getInstance(getActivity()).hasSaveData(storySku)) {
											dialog = Util.showAlert(getActivity(), 
													res.getString(R.string.had_save_delete_or_continue), 
													new String[]{res.getString(R.string.restart), res.getString(R.string.continue_from_saved)}, 
													new View.OnClickListener() {
														public void onClick(View v) {
															dialog.dismiss();
															// The alert tags its buttons with their index. Index
															// 0 is restart, which resets and deletes the saved
															// progress before starting; any other index
															// continues from the save.
															if ((Integer) v.getTag() == 0) {
																BLUserState userState = BLUserState.getInstance(getActivity());
																userState.saveData(storySku).reset();
																BLUserState.getInstance(getActivity()).deleteSaveData(storySku);
															}
															startGame(false);
														}
													}
											);

											dialog.show();
										} else {
											startGame(false);
										}
									}
								});
                			} else {
                				((AutofitTextView)tempView).setText(String.format(res.getString(R.string.purchase), skuTitle) + " " + skuPrice);
                			}
                		}
                	}
                }
            }
        };
        
        // Setup runs asynchronously, and the inventory query, which also fetches details for the
        // story SKU, starts only after setup reports success. A failed setup leaves the buttons
        // with their default labels.
        mHelper.startSetup(new
        		IabHelper.OnIabSetupFinishedListener() {
               public void onIabSetupFinished(IabResult result) {
                  if (!result.isSuccess()) {
                     // Oh no, there was a problem.
                	  Log.d(getResources().getString(R.string.app_name), "Problem setting up In-app Billing: " + result);
                  } else {
                	  List<String> additionalSkuList = new ArrayList<String>();
            		  additionalSkuList.add(storySku);
            		  mHelper.queryInventoryAsync(true, additionalSkuList, mQueryInventoryFinishedListener);
                  }
               }
            });
		
		return scrollView;
	}
	
	/**
	 * Builds a button sized to the btn_chara_purchase bitmap as decoded for a 250dp target, with
	 * white, bold, single-line text that shrinks to no less than 8dp to fit. Its FrameLayout
	 * params are set on the view so callers can fetch and adjust them before adding it.
	 */
	private AutofitTextView startStoryButton() {
		Resources res = getResources();
		int width = Util.dpToPx(res, 250);
		
		Bitmap tempBitmap = Util.decodeSampledBitmapFromResource(res, res.getIdentifier("btn_chara_purchase", "drawable", getActivity().getPackageName()), width);
		int bmpHeight = tempBitmap.getHeight();
		int bmpWidth = tempBitmap.getWidth();
		
		LayoutParams params = new FrameLayout.LayoutParams(bmpWidth, bmpHeight);
		AutofitTextView startTextView = new AutofitTextView(getActivity());
		startTextView.setBackgroundResource(R.drawable.btn_chara_purchase);
		startTextView.setTextColor(0xFFFFFFFF);
		startTextView.setTypeface(null, Typeface.BOLD);
		startTextView.setShadowLayer(Util.dpToPx(res, 1), Util.dpToPx(res, 1), Util.dpToPx(res, 1), Color.GRAY);
		startTextView.setGravity(Gravity.CENTER);
		startTextView.setSingleLine(true);
		startTextView.setMinTextSize(Util.dpToPx(res, 8));
		
		startTextView.setLayoutParams(params);
		
		return startTextView;
	}
	
	/**
	 * Trial mode opens StoryAdActivity and otherwise StoryActivity; both receive the story SKU as
	 * saveDataIdentifier and the cast ID, and the switch uses a fade transition.
	 */
	private void startGame(boolean trialMode) {
		Intent intent = new Intent(getActivity(), StoryActivity.class);
		if (trialMode) {
			intent = new Intent(getActivity(), StoryAdActivity.class);
		}
		
		Bundle bundle = new Bundle();
		bundle.putString("saveDataIdentifier", storySku);
		bundle.putInt("castID", castID);
		
		intent.putExtras(bundle);
		startActivityForResult(intent, 0);
		getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
