/*
 * Builds the story selection screen, with one row per cast, each holding a play button and a reset
 * button, and keeps those rows in step with stored save data and with in-app purchases.
 * onCreateView wires the four rows by looking up resources whose names are built from the cast
 * name, then draws each row through updateRow. It then sets up the billing helper asynchronously,
 * queries the inventory for the SKUs in the stories array, deletes save data of stories the
 * inventory lacks and redraws those rows. Play starts StoryActivity with the cast's save key.
 * Reset asks for confirmation and then clears that save. onDestroy disposes the helper.
 */
package com.lanrarex.nekukoi;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanrarex.nekukoi.models.BLCast;
import com.lanrarex.nekukoi.models.BLSaveData;
import com.lanrarex.nekukoi.models.BLUserState;
import com.lanrarex.nekukoi.util.IabHelper;
import com.lanrarex.nekukoi.util.IabResult;
import com.lanrarex.nekukoi.util.Inventory;

import java.util.ArrayList;
import java.util.List;

public class SelectStoryFragment  extends Fragment {

    /**
     * The alert opened by the most recent reset tap, kept in a field so the alert's own button
     * listener can dismiss it after handling the choice.
     */
    Dialog dialog;
    /**
     * Created in onCreateView; setup and the inventory query run asynchronously, and onDestroy
     * disposes it and sets it to null.
     */
    IabHelper mHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final Resources res = getResources();
        final String packageName = getActivity().getPackageName();

        final View view = inflater.inflate(R.layout.select_story, container, false);

        // Each play button carries its cast as tag. The cast name builds the string resource name
        // "story_<cast>_purchase_id" (for kita, "story_kita_purchase_id"), and that string's value
        // is the save-data key passed to startGame with the cast ID.
        View.OnClickListener playClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                BLCast.Cast cast = (BLCast.Cast)v.getTag();
                int saveDataIdentifierID = getResources().getIdentifier("story_" + cast.toString() + "_purchase_id", "string", getActivity().getPackageName());
                String saveID = getResources().getString(saveDataIdentifierID);
                startGame(BLCast.castID(cast), saveID);
            }
        };

        View.OnClickListener resetClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                final Resources res = getResources();

                final BLCast.Cast cast = (BLCast.Cast)v.getTag();

                int saveDataIdentifierID = res.getIdentifier("story_" + cast.toString() + "_purchase_id", "string", getActivity().getPackageName());
                final String saveID = res.getString(saveDataIdentifierID);

                // The yes label is passed first and the no label second; the listener below treats
                // a button tag of 0 as the confirmation.
                dialog = Util.showAlert(getActivity(), res.getString(R.string.reset_alert), new String[]{res.getString(R.string.yes), res.getString(R.string.no)}, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any other tag skips the reset, but the dialog is dismissed either way.
                        if ((Integer)v.getTag() == 0){

                            BLUserState us = BLUserState.getInstance(getActivity());
                            BLSaveData saveData = us.saveData(saveID);

                            // Only existing save data is reset and written back. The row is then
                            // found by the "<cast>Row" id name and redrawn, so its label and
                            // buttons show the reset state.
                            if (saveData != null){
                                saveData.reset();
                                BLUserState.getInstance(getActivity()).updateSaveData(saveData);
                                int rowViewID = getResources().getIdentifier(cast.toString() + "Row", "id", getActivity().getPackageName());
                                LinearLayout rowLayout = (LinearLayout)view.findViewById(rowViewID);

                                updateRow(rowLayout);
                            }
                        }
                        dialog.dismiss();
                    }
                });

                dialog.show();

            }
        };


        // The inventory listener below uses the same four casts. Each needs a "<cast>Row" view id,
        // a "story_<cast>" drawable and a "story_<cast>_purchase_id" string for these lookups to
        // succeed.
        BLCast.Cast[] casts = {BLCast.Cast.kita, BLCast.Cast.kishi, BLCast.Cast.kuzu, BLCast.Cast.washi};

        for (int index = 0; index < casts.length; index++){
            final BLCast.Cast cast = casts[index];

            int rowViewID = res.getIdentifier(cast.toString() + "Row", "id", packageName);
            LinearLayout rowLayout = (LinearLayout)view.findViewById(rowViewID);
            // updateRow reads the row's tag to know which cast it shows, so the tag must be set
            // before updateRow runs.
            rowLayout.setTag(cast);

            Button resetButton = (Button)rowLayout.findViewById(R.id.resetButton);
            resetButton.setTag(cast);
            resetButton.setOnClickListener(resetClickListener);

            Button playButton = (Button)rowLayout.findViewById(R.id.playButton);
            playButton.setTag(cast);
            int imgID = res.getIdentifier("story_" + cast.toString(), "drawable", packageName);
            // Puts the cast's story image at the left edge of the play button.
            playButton.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(imgID), null, null, null);

            playButton.setOnClickListener(playClickListener);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)rowLayout.getLayoutParams();
            // Adds an 8 dp top margin above each row, converted to pixels for the screen density.
            params.setMargins(0, Util.dpToPx(res, 8),0 ,0);

            // Draws the row from stored save data right away; the inventory check below may delete
            // that data and redraw the row later.
            updateRow(rowLayout);
        }

        String base64EncodedPublicKey = res.getString(R.string.base64EncodedPublicKey);

        // The string resource is handed to the helper as it stands.
        mHelper = new IabHelper(getActivity(), base64EncodedPublicKey);

        final IabHelper.QueryInventoryFinishedListener mQueryInventoryFinishedListener =
                new IabHelper.QueryInventoryFinishedListener() {
                    public void onQueryInventoryFinished(IabResult result,
                                                         Inventory inventory) {
                        if (result.isFailure()) {
                            return;
                        }

                        final Resources res = getResources();

                        // Drop save data of stories that are no longer purchased
                        BLCast.Cast[] casts = {BLCast.Cast.kita, BLCast.Cast.kishi, BLCast.Cast.kuzu, BLCast.Cast.washi};

                        for (int index = 0; index < casts.length; index++){

                            BLCast.Cast cast = casts[index];

                            // This loop never clears the kuzu row, so that cast's save data stays
                            // whatever the inventory reports.
                            if (cast == BLCast.Cast.kuzu){
                                continue;
                            }

                            int saveDataIdentifierID = res.getIdentifier("story_" + cast.toString() + "_purchase_id", "string", getActivity().getPackageName());
                            String saveID = res.getString(saveDataIdentifierID);

                            // Save data is kept only when the inventory holds a purchase under the
                            // same identifier that serves as the save key.
                            if (inventory.hasPurchase(saveID))
                            {
                                continue;
                            }

                            BLUserState.getInstance(getActivity()).deleteSaveData(saveID);

                            int rowViewID = res.getIdentifier(cast.toString() + "Row", "id", getActivity().getPackageName());
                            // The row is reached through getView because this callback runs after
                            // onCreateView has returned the view.
                            LinearLayout rowLayout = (LinearLayout)getView().findViewById(rowViewID);

                            updateRow(rowLayout);
                        }
                    }
                };

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // There was a problem.
                    Log.d(getResources().getString(R.string.app_name), "Problem setting up In-app Billing: " + result);
                } else {
                    // IAB is set up. Now get an inventory of the stories.

                    List<String> additionalSkuList = new ArrayList<String>();

                    // Every entry of the stories array is added to the query as an extra SKU.
                    String[] stories = getResources().getStringArray(R.array.stories);
                    for (String story : stories){
                        additionalSkuList.add(story);
                    }

                    mHelper.queryInventoryAsync(true, additionalSkuList, mQueryInventoryFinishedListener);

                }
            }
        });


        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    /**
     * Passes the save key and cast ID to StoryActivity as extras named "saveDataIdentifier" and
     * "castID", starts it with request code 0 and fades between the screens.
     */
    private void startGame(int castID, String saveID){

        Intent intent = new Intent(getActivity(), StoryActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("saveDataIdentifier", saveID);
        bundle.putInt("castID", castID);

        intent.putExtras(bundle);

        startActivityForResult(intent,0);

        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * The label and the buttons' state depend only on whether save data exists for the row's cast.
     * The row's tag must hold a BLCast.Cast.
     */
    private void updateRow(LinearLayout rowLayout){

        Resources res = getResources();

        BLCast.Cast cast = (BLCast.Cast)rowLayout.getTag();

        Button resetButton = (Button)rowLayout.findViewById(R.id.resetButton);
        Button playButton = (Button)rowLayout.findViewById(R.id.playButton);

        int saveDataIdentifierID = res.getIdentifier("story_" + cast.toString() + "_purchase_id", "string", getActivity().getPackageName());
        BLSaveData saveData = BLUserState.getInstance(getActivity()).saveData(res.getString(saveDataIdentifierID));

        // Without save data, both buttons are dimmed to 0.6 alpha and disabled, and the label
        // joins the cast name and the not_play string with "・".
        if (saveData == null){
            String format = "%s" + "・" + "%s";
            String text = String.format(format, BLCast.castName(cast), res.getString(R.string.not_play));
            playButton.setText(text);

            setAlphaForView(playButton,0.6f);
            playButton.setEnabled(false);

            setAlphaForView(resetButton,0.6f);
            resetButton.setEnabled(false);
        }
        else{
            // With save data, the chapter number fills %d, so chapter 3 gives the cast name, "・"
            // and 第3話. Both buttons return to full alpha and are enabled.
            String format = "%s" + "・" + "第%d話";
            String text = String.format(format, BLCast.castName(cast), saveData.getChapterNo());
            playButton.setText(text);

            setAlphaForView(playButton,1.f);
            playButton.setEnabled(true);

            setAlphaForView(resetButton,1.f);
            resetButton.setEnabled(true);
        }
    }

    /**
     * A zero-length AlphaAnimation from alpha to the same alpha, with fill-after set, leaves the
     * view drawn at that alpha until another animation replaces it. It changes only drawing, which
     * is why updateRow sets the enabled state separately.
     */
    private void setAlphaForView( View v, float alpha) {
        AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
        animation.setDuration(0);
        animation.setFillAfter( true );
        v.startAnimation(animation);
    }
}
