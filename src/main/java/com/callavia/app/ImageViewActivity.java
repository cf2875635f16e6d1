/*
 * Shows one image full-screen in a zoomable view and closes on any tap. onCreate removes the title
 * bar and status bar, takes the image address from the launching intent's extras and, when it is
 * non-empty, passes it to loadImage, which has Picasso fetch the image and set it into the view.
 */
package com.callavia.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.callavia.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ImageViewActivity extends Activity {
    public static final String PARAM_SOURCE = "PARAM_IMAGE_SOURCE";
    public static final String PARAM_SOURCE_TYPE = "PARAM_SOURCE_TYPE";
    TouchImageView ivImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView installs the layout, or Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_view);

        ivImage = (TouchImageView) findViewById(R.id.ivImage);
        ivImage.setMaxZoom(4f);

        String sImageSource = null;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(PARAM_SOURCE))
                sImageSource = extras.getString(PARAM_SOURCE);
            if (extras.containsKey(PARAM_SOURCE_TYPE)) {
                extras.getString(PARAM_SOURCE_TYPE);
            }

        }
        //on click anywhere on the screen, close the activity
        ivImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // A missing or empty source skips loading, leaving a blank screen that a tap still closes.
        if ((sImageSource != null) && (sImageSource.length() > 0)) {
            Uri uri = Uri.parse(sImageSource);
            loadImage(uri, ivImage);
        }

    }



    /**
     * Picasso loads off the main thread and sets the bitmap later, so onCreate returns before the
     * image appears; a failure only logs, leaving the view empty.
     */
    private void loadImage(Uri uri, ImageView iv) {
        Picasso.with(this).load(uri).into(iv, new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
                Log.d("ImageViewActivity", "Picasso onError");
            }

        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
