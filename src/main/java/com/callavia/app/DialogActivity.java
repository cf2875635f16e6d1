/*
 * Reads two string extras from the launching Intent once, in onCreate, and renders them; nothing
 * is saved or returned to the caller.
 */
package com.callavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.callavia.R;

/** DialogActivity
 *  Shows the ALERT_TITLE and the ALERT_MESSAGE (HTML) it is given; OK closes it.
 */
public class DialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);
        String sTitle = getIntent().getStringExtra("ALERT_TITLE");
        String sMessage = getIntent().getStringExtra("ALERT_MESSAGE");
        ((TextView) findViewById(R.id.tvTitle)).setText(sTitle);
        TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
        // A missing message becomes an empty string so that Html.fromHtml gets non-null input; a
        // missing title goes to setText as null and shows as empty text.
        tvMessage.setText(Html.fromHtml(sMessage == null ? "" : sMessage));
        // LinkMovementMethod makes the anchor spans in the parsed HTML respond to taps; without it
        // they would render but not open.
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
        findViewById(R.id.btOK).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
