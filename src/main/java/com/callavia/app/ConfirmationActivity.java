package com.callavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.callavia.R;

/** ConfirmationActivity
 *  Says that the account is made; its close control finishes it.
 */
public class ConfirmationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmation);
        findViewById(R.id.btClose).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
