package com.callavia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.callavia.app.TourHomeActivity;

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
                TourHomeActivity.launchMarket(FunnelActivity.this);
            }
        });
    }
}
