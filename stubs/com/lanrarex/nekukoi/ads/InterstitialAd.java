/*
 * Ad stand-in (stubs/): ads are a service that is not rebuilt here. show() puts up a plain
 * placeholder in place of an interstitial; a tap closes it.
 */
package com.lanrarex.nekukoi.ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class InterstitialAd {

    private final Dialog mDialog;

    public InterstitialAd(Activity activity) {
        mDialog = new Dialog(activity);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView placeholder = new TextView(activity);
        placeholder.setText("AD");
        placeholder.setTextSize(48);
        placeholder.setTextColor(Color.WHITE);
        placeholder.setBackgroundColor(Color.DKGRAY);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setMinimumHeight(600);
        placeholder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mDialog.setContentView(placeholder);
    }

    public void show() {
        mDialog.show();
    }
}
