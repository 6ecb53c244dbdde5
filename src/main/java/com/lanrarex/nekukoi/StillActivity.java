/*
 * Shows a full-screen image named by the "still" extra and closes with a fade when it is tapped.
 * getBitMap looks first for a drawable resource with that name and then for a PNG in the
 * ".nekukoi" folder of external storage.
 */
package com.lanrarex.nekukoi;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

public class StillActivity extends Activity {

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();

        String still = bundle.getString("still");

        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(getBitMap(still));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                StillActivity.this.finish();
                StillActivity.this.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
            }
        });

        this.setContentView(imageView);
    }


    /**
     * Returns null for an empty name or when neither source has the image. getIdentifier returns 0
     * when no drawable has the name, which sends the search to the file; for "abc" that file is
     * .nekukoi/abc.png under the external storage root.
     */
    private Bitmap getBitMap(String filename) {
        Bitmap bitmap = null;

        if (!filename.isEmpty()) {
            Resources res = this.getResources();
            int resID = res.getIdentifier(filename, "drawable", getPackageName());

            if (resID != 0){
                bitmap = BitmapFactory.decodeResource(res, resID);
            }
            else{
                File SDCardRoot = Environment.getExternalStorageDirectory();
                File file = new File(SDCardRoot, ".nekukoi/" + filename + ".png");

                if (file.exists()) {
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                }
            }
        }
        return bitmap;
    }
}
