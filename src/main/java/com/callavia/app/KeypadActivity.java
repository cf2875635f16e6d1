/*
 * Lets the user pick a stop by typing up to four digits on an on-screen keypad or by scanning a QR
 * code with the ZXing scanner app. The choice goes back to the caller under the extra StopNumber
 * as one less than the entered value. Digit buttons feed keyPress, which builds the number in
 * iCurrStop and mirrors it in tvStopNum; Clear resets it and Enter returns it. Scan starts the
 * scanner, and onActivityResult reads the stop query parameter of the scanned text.
 */
package com.callavia.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.callavia.R;

public class KeypadActivity extends Activity {

    public static final String ALERT_ARG_TITLE = "ALERT_TITLE";
    public static final String ALERT_ARG_MESSAGE = "ALERT_MESSAGE";
    private String sArgTitle = "Message";
    private String sArgMessage = "";
    Button btKey0;
    Button btKey1;
    Button btKey2;
    Button btKey3;
    Button btKey4;
    Button btKey5;
    Button btKey6;
    Button btKey7;
    Button btKey8;
    Button btKey9;
    Button btKeyClear, btKeyEnter, btKeyScan;
    /**
     * -1 means no digit yet; otherwise it holds the typed number, at most 9999.
     */
    int iCurrStop;
    TextView tvStopNum;
    String sCurrStop;
    private int iStopNum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.keypad_dialog);

        // Starting at -1 makes Enter before any digit act as cancel.
        sCurrStop = "";
        iCurrStop = -1;

        btKey0 = (Button) findViewById(R.id.btKey0);
        btKey0.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                keyPress(0);
            }
        });

        btKey1 = (Button) findViewById(R.id.btKey1);
        btKey1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                keyPress(1);
            }
        });

        btKey2 = (Button) findViewById(R.id.btKey2);
        btKey2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                keyPress(2);
            }
        });

        btKey3 = (Button) findViewById(R.id.btKey3);
        btKey3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                keyPress(3);
            }
        });

        btKey4 = (Button) findViewById(R.id.btKey4);
        btKey4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                keyPress(4);
            }
        });

        btKey5 = (Button) findViewById(R.id.btKey5);
        btKey5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                keyPress(5);
            }
        });

        btKey6 = (Button) findViewById(R.id.btKey6);
        btKey6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                keyPress(6);
            }
        });

        btKey7 = (Button) findViewById(R.id.btKey7);
        btKey7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                keyPress(7);
            }
        });

        btKey8 = (Button) findViewById(R.id.btKey8);
        btKey8.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                keyPress(8);
            }
        });

        btKey9 = (Button) findViewById(R.id.btKey9);
        btKey9.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                keyPress(9);
            }
        });

        btKeyClear = (Button) findViewById(R.id.btKeyClear);
        btKeyClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                keyClear();
            }
        });

        btKeyEnter = (Button) findViewById(R.id.btKeyEnter);
        btKeyEnter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                keyEnter();
            }
        });

        btKeyScan = (Button) findViewById(R.id.btKeyScan);
        btKeyScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                keyScan();
            }
        });

        tvStopNum = (TextView) findViewById(R.id.tvStopNum);
        tvStopNum.setText("Enter Number");
    }

    private void keyPress(int iKey) {
        // A digit is taken only while the value is below 1000, which caps input at four digits:
        // 1,2,3,4 gives 1234 and a fifth press is ignored, while 999 then 9 still gives 9999.
        if (iCurrStop < 1000) {
            // The -1 sentinel is replaced rather than shifted, since -1 * 10 + 5 would give -5; a
            // leading 0 vanishes, so 0 then 7 shows 7.
            if (iCurrStop == -1)
                iCurrStop = iKey;
            else iCurrStop = iCurrStop * 10 + iKey;
            sCurrStop = String.valueOf(iCurrStop);
            tvStopNum.setText(sCurrStop);
        }
    }

    private void keyClear() {
        iCurrStop = -1;
        sCurrStop = "";
        tvStopNum.setText(sCurrStop);
    }

    private void keyEnter() {
        // With nothing typed the activity closes without setResult, so the caller gets
        // RESULT_CANCELED.
        if (iCurrStop == -1) {
            finish();
            return;
        }
        Intent data = getIntent();
        // The value goes back one lower: typed 12 returns 11, typed 0 returns -1. The result rides
        // on the launching intent, so extras the caller sent come back with it.
        data.putExtra("StopNumber", iCurrStop - 1);
        setResult(RESULT_OK, data);
        finish();
    }

    private void keyScan() {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        intent.putExtra("SAVE_HISTORY", false);
        try {
            // Request code 0 is the one onActivityResult checks; if no app answers the scan
            // action, the store page for the scanner opens instead and nothing is returned.
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            startActivity(marketIntent);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String contents = data.getStringExtra("SCAN_RESULT");
                // getQueryParameter throws on a non-hierarchical URI, hence the check below; a
                // scanned link whose query holds stop=12 yields "12", sent back as 11.
                Uri uri = Uri.parse(contents);
                // only a link has a query; a code such as a phone number has none
                String sStopNum = uri.isHierarchical() ? uri.getQueryParameter("stop") : null;
                if ((sStopNum != null) && (sStopNum.length() > 0)) {
                    tvStopNum.setText(sStopNum);
                    // A stop value that is not an int, such as 12a, stays shown in the label and
                    // the keypad stays open. The result here rides on the scanner's returned
                    // intent, not the launching one.
                    if (isInteger(sStopNum)) {
                        data.putExtra("StopNumber", Integer.parseInt(sStopNum) - 1);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
                else
                    tvStopNum.setText("Invalid Stop #");
            }
        }
    }

    /**
     * True when Integer.parseInt accepts the text: an optional sign and decimal digits within int
     * range, so 2147483648 and null both give false.
     */
    public static boolean isInteger( String input )  {
        try {
            Integer.parseInt( input );
            return true;
        } catch( NumberFormatException e ) {
            return false;
        }
    }
}
