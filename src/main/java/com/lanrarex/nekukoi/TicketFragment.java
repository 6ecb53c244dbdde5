/*
 * Hosts the ticket screen and sends its three buttons to one of three destinations. Two of them
 * ask the hosting MainActivity to switch pages by Menu ordinal. The ticket image opens the
 * ticket-use screen through a fragment transaction and also changes shared activity chrome: it
 * swaps the title image and hides the menu button.
 */
package com.lanrarex.nekukoi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Buttons go to the top or end-purchase page, or layer UseTicketFragment over the content frame.
 */
public class TicketFragment extends Fragment {

    public TicketFragment() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.ticket, container, false);
        view.findViewById(R.id.backTopButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).switchToPage(MainActivity.Menu.MenuItemTop.ordinal());
            }
        });
        view.findViewById(R.id.purchaseEndButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).switchToPage(MainActivity.Menu.MenuItemEndPurchase.ordinal());
            }
        });

        view.findViewById(R.id.ticketImageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragTran = getFragmentManager().beginTransaction();
                // The arguments are enter, exit, popEnter and popExit. With popEnter at 0, the
                // screen underneath reappears without an animation when Back pops the overlay,
                // while the overlay itself fades out.
                fragTran.setCustomAnimations(android.R.anim.fade_in,
                        android.R.anim.fade_out, 0, android.R.anim.fade_out);
                // add rather than replace keeps this fragment's view alive beneath the overlay in
                // the same frame.
                fragTran.add(R.id.contentFrame, new UseTicketFragment());
                // Back removes the overlay instead of leaving the activity, because the
                // transaction sits on the back stack.
                fragTran.addToBackStack("Ticket");

                // The title and menu views belong to the activity layout, not this fragment's
                // view, so they are looked up through getActivity().
                ImageView titleView = ((ImageView)getActivity().findViewById(R.id.titleImageView));
                titleView.setImageResource(R.drawable.title_chara_select);

                fragTran.commit();

                // hide menu
                getActivity().findViewById(R.id.menuImageButton).setVisibility(View.INVISIBLE);
            }
        });
        return view;
    }
}
