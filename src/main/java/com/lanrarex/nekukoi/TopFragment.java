/*
 * Builds the top menu and decides which entry buttons are visible from saved progress and a
 * purchase flag. It checks each story identifier in the stories array for save data through the
 * shared BLUserState instance, and reads the end-purchase flag from the config preferences. The
 * prologue button loads that cast's timelines into StoryManager, then starts StoryActivity with
 * the save identifier and cast ID as extras. The character and continue buttons stack a selection
 * fragment over the content frame and hide the activity's menu button. The purchased-end button
 * asks MainActivity to switch pages.
 */
package com.lanrarex.nekukoi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanrarex.nekukoi.models.BLCast;
import com.lanrarex.nekukoi.models.BLSaveData;
import com.lanrarex.nekukoi.models.BLUserState;

public class TopFragment extends Fragment {

	public TopFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.top_frame, container, false);

        // The continue button shows once any story has save data. For example, if only the second
        // of three IDs has a save, the first and third iterations change nothing and the button
        // still ends up visible. Nothing here hides it, so the layout's initial visibility applies
        // when no save exists.
        String[] stories = getResources().getStringArray(R.array.stories);
        for (String saveID : stories) {
            BLSaveData saveData = BLUserState.getInstance(getActivity()).saveData(saveID);
            if (saveData != null) {
                view.findViewById(R.id.continueImageButton).setVisibility(View.VISIBLE);
            }
        }
        SharedPreferences sharedPreferences = Util.getConfigSharedPreferences(getActivity());
        // The flag defaults to false, so the purchased-end button stays at its layout visibility
        // until the key has been stored as true.
        if (sharedPreferences.getBoolean(Util.ConfigKey.purchasedEnd.toString(), false)) {
            view.findViewById(R.id.purchasedEndImageButton).setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.prologueImageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Timelines are loaded into the StoryManager singleton before StoryActivity
                // starts.
                StoryManager.getInstance(getActivity()).loadTimelines(BLCast.castID(BLCast.Cast.prologue));
                Intent intent = new Intent(getActivity(), StoryActivity.class);
                Bundle data = new Bundle();
                // StoryActivity receives the prologue enum name as its save identifier and the
                // numeric ID that BLCast assigns to the same cast.
                data.putString("saveDataIdentifier", BLCast.Cast.prologue.toString());
                data.putInt("castID", BLCast.castID(BLCast.Cast.prologue));
                intent.putExtras(data);
                startActivityForResult(intent, 0);

                // This must run right after starting the activity to replace the default
                // transition with a fade.
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        view.findViewById(R.id.characterImageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragTran = getFragmentManager().beginTransaction();
                fragTran.setCustomAnimations(android.R.anim.fade_in,
                        android.R.anim.fade_out, 0, android.R.anim.fade_out);
                // The fragment is added over this one, with Back returning to the top screen.
                // Unlike the character path, the continue path below leaves the title image
                // unchanged.
                fragTran.add(R.id.contentFrame, new SelectCharacterFragment());
                fragTran.addToBackStack("Top");

                ImageView titleView = ((ImageView)getActivity().findViewById(R.id.titleImageView));
                titleView.setImageResource(R.drawable.title_chara_select);
                fragTran.commit();

                // hide menu
                getActivity().findViewById(R.id.menuImageButton).setVisibility(View.INVISIBLE);
            }
        });
        // The listener is attached even while the button is hidden, but it can only fire after the
        // save check above made the button visible.
        view.findViewById(R.id.continueImageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragTran = getFragmentManager().beginTransaction();
                fragTran.setCustomAnimations(android.R.anim.fade_in,
                        android.R.anim.fade_out, 0, android.R.anim.fade_out);
                fragTran.add(R.id.contentFrame, new SelectStoryFragment());
                fragTran.addToBackStack("Top");
                fragTran.commit();

                // hide menu
                getActivity().findViewById(R.id.menuImageButton).setVisibility(View.INVISIBLE);
            }
        });
        view.findViewById(R.id.purchasedEndImageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).switchToPage(MainActivity.Menu.MenuItemEndPurchase.ordinal());
            }
        });
        return view;
    }
}
