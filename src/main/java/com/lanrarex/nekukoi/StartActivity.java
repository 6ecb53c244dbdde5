/*
 * Builds the title screen in code: a full-width background, a logo and a start image stacked in a
 * FrameLayout, with sizes taken from each image's pixel dimensions and scaled to the screen.
 * Tapping the start image opens the name editor when no nickname is saved, or else closes this
 * screen. onCreate also clears the first-time flag and asks DataBaseAdapter to create its
 * database.
 */
package com.lanrarex.nekukoi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanrarex.nekukoi.database.DataBaseAdapter;
import com.lanrarex.nekukoi.models.BLUserState;

public class StartActivity extends Activity {

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        FrameLayout rootFrameLayout = new FrameLayout(this);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.setContentView(rootFrameLayout, layout);

        Display display = getWindowManager().getDefaultDisplay();

        int width;
        int height;

        // Display.getSize exists only from API 13, so older versions fall back to the deprecated
        // width and height getters.
        if(Build.VERSION.SDK_INT < 13) {
            width = display.getWidth();
            height = display.getHeight();
        } else {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decoding fills only outWidth and outHeight and allocates no
        // bitmap. The flag stays set because the same options object is reused for the next two
        // images.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.bg_start, options);

        int oHeight = options.outHeight;
        int oWidth = options.outWidth;
        // The background spans the screen width and keeps the image's aspect ratio. A 640×1136
        // image on a 1080-wide screen gets 1080×1136/640 = 1917 px of height; multiplying before
        // dividing keeps the integer result precise.
        FrameLayout.LayoutParams bgParams = new FrameLayout.LayoutParams(width, width * oHeight / oWidth);

        ImageView bgImageView = new ImageView(this);
        bgImageView.setImageResource(R.drawable.bg_start);
        bgImageView.setBackgroundColor(0xFFFFFFFF);
        bgImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        rootFrameLayout.addView(bgImageView, bgParams);

        BitmapFactory.decodeResource(getResources(), R.drawable.logo_start, options);
        oHeight = options.outHeight;
        oWidth = options.outWidth;

        // The logo is scaled by the screen height over 1096, multiplying first so integer division
        // does not truncate. A 400×200 image on a 2192-high screen gets 800 px of width and 400
        // px, less the start_logo dimension, of height.
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(oWidth * height / 1096, oHeight * height / 1096 - (int) getResources().getDimension(R.dimen.start_logo));
        logoParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

        ImageView logoImageView = new ImageView(this);
        logoImageView.setImageResource(R.drawable.logo_start);

        rootFrameLayout.addView(logoImageView, logoParams);


        BitmapFactory.decodeResource(getResources(), R.drawable.btn_start, options);
        oHeight = options.outHeight;
        oWidth = options.outWidth;

        FrameLayout.LayoutParams startParams = new FrameLayout.LayoutParams(oWidth * height / 1096, oHeight * height / 1096);
        startParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // The start image is raised from the bottom by 245 px, scaled the same way, plus 8 dp. At
        // a height of 2192 that is 490 px plus 8 dp.
        startParams.bottomMargin = 245 * height / 1096 + Util.dpToPx(getResources(), 8);

        ImageView startImageView = new ImageView(this);
        startImageView.setImageResource(R.drawable.btn_start);

        rootFrameLayout.addView(startImageView, startParams);

        startImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SharedPreferences settings = Util.getConfigSharedPreferences(StartActivity.this);

                String nickName = settings.getString(Util.ConfigKey.last_name.toString(), "");

                // With no saved last_name, EditNameActivity opens on top and this activity stays.
                // Otherwise this activity finishes and the screen beneath it shows.
                if (nickName.isEmpty()){

                    Intent intent = new Intent(StartActivity.this, EditNameActivity.class);
                    startActivity(intent);
                    StartActivity.this.overridePendingTransition(R.anim.slide_in_up, android.R.anim.fade_out);
                }
                else{
                    StartActivity.this.finish();
                    StartActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }
        });

        // Every launch that reaches this screen clears the first-time flag.
        if (BLUserState.getInstance(this).isFirstTime()){
            BLUserState.getInstance(StartActivity.this).setFirstTime(false);
        }

        DataBaseAdapter mDbHelper = new DataBaseAdapter(this);
        mDbHelper.createDatabase();
    }
}
