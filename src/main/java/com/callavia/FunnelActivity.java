package com.callavia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

/** FunnelActivity
 *  Shown when a preview reaches its limit: Close goes back, the store button opens the app's page.
 */
public class FunnelActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_funnel);
        findViewById(R.id.btClose).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btPlayStore).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(FunnelActivity.this, "Could not launch Google Play Store", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
