package com.callavia.app;

import android.support.v7.app.ActionBarActivity;

/** Base of the app's own toolbar activities (home and splash). */
public class BaseActivity extends ActionBarActivity {
}
