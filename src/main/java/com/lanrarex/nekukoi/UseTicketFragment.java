/*
 * Lets the player spend a ticket on one of four character stories and marks which stories are
 * owned. On creation it disables the washi button unless BLUserState allows that cast. It then
 * starts in-app billing setup; once setup succeeds, an inventory query restyles owned stories,
 * selects them and attaches the click handler. A click maps the button's tag back to a cast and
 * its purchase-ID string, which doubles as the save-data key. If a save exists, the player is
 * pointed to the top page. Otherwise a ticket is taken and, after confirmation, spent to launch
 * StoryActivity.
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
import android.widget.ImageButton;

import com.lanrarex.nekukoi.models.BLCast;
import com.lanrarex.nekukoi.models.BLSaveData;
import com.lanrarex.nekukoi.models.BLUserState;
import com.lanrarex.nekukoi.util.IabHelper;
import com.lanrarex.nekukoi.util.IabResult;
import com.lanrarex.nekukoi.util.Inventory;

import java.util.ArrayList;
import java.util.List;

public class UseTicketFragment extends Fragment implements View.OnClickListener {

    /**
     * Billing helper created in onCreateView and disposed in onDestroy. Both setup and the
     * inventory query report back to it asynchronously.
     */
    IabHelper mHelper;
    /**
     * The dialog currently shown. Its button listeners read this field to dismiss it, which works
     * because each show() runs only after the field is assigned.
     */
    Dialog dialog;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.use_ticket, container, false);

        final Resources res = getResources();

        // Only the washi button is gated by canPlay here. Its image is wrapped in
        // Util.AutoButtonBgDrawable and the button is disabled.
        boolean canPlayWashi = BLUserState.getInstance(getActivity()).
                canPlay(BLCast.Cast.washi.toString());
        if (!canPlayWashi) {
            ImageButton charaButton = (ImageButton)view.findViewById(R.id.washiImageButton);
            Util.AutoButtonBgDrawable bgDrawable =
                    new Util.AutoButtonBgDrawable(charaButton.getDrawable());
            charaButton.setImageDrawable(bgDrawable);
            charaButton.setEnabled(false);
        }

        String base64EncodedPublicKey = res.getString(R.string.base64EncodedPublicKey);
        // The public key is read from a string resource and handed to IabHelper for purchase
        // checks.
        mHelper = new IabHelper(getActivity(), base64EncodedPublicKey);

        final IabHelper.QueryInventoryFinishedListener mQueryInventoryFinishedListener =
                new IabHelper.QueryInventoryFinishedListener() {
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        // On a failed query the buttons keep their layout state and never get a
                        // click listener or tag, so tapping them does nothing.
                        if (result.isFailure()) {
                            return;
                        }
                        // This order defines the tag index given to each button and must match the
                        // array in onClick, which turns the tag back into a cast.
                        final BLCast.Cast casts[] = {
                                BLCast.Cast.kita,
                                BLCast.Cast.kishi,
                                BLCast.Cast.kuzu,
                                BLCast.Cast.washi
                        };
                        for (int i = 0; i < casts.length; ++i) {
                            // Resource names are built from the cast name, for example kita
                            // becomes "kitaImageButton" and "story_kita_purchase_id".
                            int id = getResources().
                                    getIdentifier(casts[i].toString() + "ImageButton", "id",
                                            getActivity().getPackageName());
                            ImageButton charaButton = (ImageButton)view.findViewById(id);

                            int storyCodeID = getResources().getIdentifier("story_"
                                            + casts[i].toString() + "_purchase_id",
                                    "string", getActivity().getPackageName());
                            String storyPurchaseID = getString(storyCodeID);
                            // An owned story switches to its "_play" image, for example
                            // "chara_sel_kuzu_play" for kuzu.
                            if (inv.hasPurchase(storyPurchaseID)) {
                                String drawableStr = "chara_sel_" + casts[i].toString() + "_play";

                                int imageID = getResources().
                                        getIdentifier(drawableStr, "drawable",
                                                getActivity().getPackageName());
                                charaButton.setImageResource(imageID);

                                // Index 3 is washi, the only button that can be disabled above;
                                // owning its story re-enables it even when canPlay was false.
                                if (i == 3) {
                                    charaButton.setEnabled(true);
                                }
                            }
                            charaButton.setOnClickListener(UseTicketFragment.this);
                            charaButton.setTag(i);
                            // The selected state mirrors ownership for every cast, owned or not.
                            charaButton.setSelected(inv.hasPurchase(storyPurchaseID));
                        }
                    }
                };

        // Setup is asynchronous; the inventory query starts only from this callback, after setup
        // succeeds.
        mHelper.startSetup(new
            IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        List<String> additionalSkuList = new ArrayList<String>();
                        String[] storyPurchaseIDs = getResources().getStringArray(R.array.stories);
                        for (String storyPurchaseID : storyPurchaseIDs) {
                            additionalSkuList.add(storyPurchaseID);
                        }
                        // Passing true with the stories array asks for SKU details of those IDs
                        // along with the owned purchases. The listener defined above handles the
                        // result.
                        mHelper.queryInventoryAsync(true, additionalSkuList, mQueryInventoryFinishedListener);
                    } else {
                        // On setup failure only a debug log is written, so the buttons keep their
                        // layout state.
                        Log.d(getResources().getString(R.string.app_name), "Problem setting up In-app Billing: " + result);
                    }
                }
            });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The helper is disposed once and nulled so a later destroy call does not dispose it
        // again; the dialog reference is dropped as well.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
        dialog = null;
    }

    public void onClick(View v) {
        Resources res = getResources();
        // The tag set in the inventory callback gives the index into the cast array below. For
        // example, tag 2 selects kuzu and the string "story_kuzu_purchase_id".
        int index = (Integer)v.getTag();
        final BLCast.Cast casts[] = {
                BLCast.Cast.kita,
                BLCast.Cast.kishi,
                BLCast.Cast.kuzu,
                BLCast.Cast.washi
        };
        String str = "story_" + casts[index].toString() + "_purchase_id";

        int codeID = res.getIdentifier(str, "string", getActivity().getPackageName());
        // The purchase-ID string also serves as the key for this story's save data.
        final String saveDataIdentifier = res.getString(codeID);

        BLSaveData saveData = BLUserState.getInstance(getActivity()).saveData(saveDataIdentifier);

        // When a save already exists, no ticket is taken; the dialog only offers a way back to the
        // top page.
        if (saveData != null) {
            dialog = Util.showAlert(getActivity(),
                    res.getString(R.string.had_save_to_top_select_continue),
                    new String[] {
                      res.getString(R.string.top),
                      res.getString(R.string.cancel)
                    },
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Only a button tagged 0 switches to the top page; any other tag just
                            // dismisses the dialog.
                            if ((Integer)v.getTag() == 0) {
                                ((MainActivity)getActivity()).switchToPage(MainActivity.Menu.MenuItemTop.ordinal());
                            }
                            dialog.dismiss();
                        }

                    });
            dialog.show();
        } else {
            // takeTicket returns a string that is empty when no ticket is available. The ticket is
            // only passed to useTicket later, if the player confirms.
            final String ticket = BLUserState.getInstance(getActivity()).takeTicket();

            if (ticket.isEmpty()) {
                dialog = Util.showAlert(getActivity(),
                        res.getString(R.string.not_has_ticket),
                        new String[] {
                                res.getString(R.string.top)
                        },
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ((MainActivity)getActivity()).switchToPage(MainActivity.Menu.MenuItemTop.ordinal());
                                dialog.dismiss();
                            }

                        });
                dialog.show();
            } else {
                String nickname = BLCast.castName(casts[index]);
                // The cast's display name is placed into the use_ticket_to format string.
                String str2 = String.format(res.getString(R.string.use_ticket_to), nickname);
                final int castID = BLCast.castID(casts[index]);
                dialog = Util.showAlert(getActivity(),
                        str2,
                        new String[]{
                                res.getString(R.string.yes),
                                res.getString(R.string.no)
                        },
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if ((Integer)v.getTag() == 0) {
                                    // The ticket is spent first; then MainActivity is returned to
                                    // its top page, and only then is the story launched over it.
                                    BLUserState.getInstance(getActivity()).useTicket(ticket);

                                    ((MainActivity) getActivity()).switchToPage(MainActivity.Menu.MenuItemTop.ordinal());

                                    Intent intent = new Intent(getActivity(), StoryActivity.class);
                                    Bundle data = new Bundle();
                                    data.putString("saveDataIdentifier", saveDataIdentifier);
                                    data.putInt("castID", castID);
                                    intent.putExtras(data);
                                    // The story is started from the activity rather than the
                                    // fragment, so the result goes to the activity, with request
                                    // code 0.
                                    getActivity().startActivityForResult(intent, 0);

                                    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                }
                                // The dialog is dismissed whichever button was pressed, including
                                // when the player declines.
                                dialog.dismiss();
                            }
                        });
                dialog.show();
            }
        }
    }
}
