/*
 * Robolectric tests of the home's options menu: settings, tutorial, about and FAQ, the license
 * dialog, and the share, rate-us, problem-report and content-feedback actions. The menu helper
 * selects an item through a fake menu item and returns the intent of the activity it started. Each
 * test checks that intent or builds a real activity from it.
 */
package com.callavia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.callavia.app.DialogActivity;
import com.callavia.app.EULA;
import com.callavia.app.MyPreferenceActivity;
import com.callavia.app.Prefs;
import com.callavia.app.TourHomeActivity;
import com.callavia.tutorial.TutorialActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J23 settings, J24 tutorial, J25 about and FAQ, J26 legal, J27 share, rate us, problem report, content feedback */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    TourHomeActivity home;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        home = HomeTest.startHomeScreen();
    }

    private Intent menu(int itemId) {
        home.onOptionsItemSelected(new RoboMenuItem(itemId));
        // getNextStartedActivity returns null when the item started nothing, so a caller that
        // dereferences the intent fails at that point.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void settingsChangeWhatPrefsReads() {
        Intent intent = menu(R.id.menu_settings);
        assertEquals(MyPreferenceActivity.class.getName(), intent.getComponent().getClassName());
        PreferenceActivity settings = Robolectric.buildActivity(MyPreferenceActivity.class, intent).setup().get();
        // Auto-play starts checked; setChecked persists each box to the default shared
        // preferences, which a new Prefs then reads.
        CheckBoxPreference autoPlay = (CheckBoxPreference) settings.findPreference(Prefs.PREF_LABEL_AUTO_PLAY);
        assertTrue(autoPlay.isChecked());
        autoPlay.setChecked(false);
        ((CheckBoxPreference) settings.findPreference(Prefs.PREF_LABEL_BACKGROUND_MUSIC)).setChecked(false);
        Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
        assertFalse(prefs.AutoPlay);
        assertFalse(prefs.PlayBackgroundMusic);
    }

    @Test
    public void tutorialPagesSkipToTheEndAndClearFirstExplore() throws Exception {
        Intent intent = menu(R.id.menu_tutorial);
        // turned once: the pages come back from the saved state, as after a rotation
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().recreate().get();
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Opening the tutorial already clears the first-time Explore flag.
        assertFalse(new Prefs(tutorial).FirstTimeExplore);
        // Skip on pages 0 and 1 each moves the pager one page on; Skip on the last page, 2,
        // finishes the activity.
        for (int page = 0; page < 2; page++) {
            final int next = page + 1;
            clickSkip(tutorial, page);
            AppHost.waitFor(() -> pager.getCurrentItem() == next);
        }
        clickSkip(tutorial, 2);
        assertTrue(tutorial.isFinishing());
    }

    private void clickSkip(TutorialActivity tutorial, int page) throws Exception {
        // ViewPager attaches page fragments lazily, so the wait holds until the page's fragment
        // exists and has a view.
        AppHost.waitFor(() -> pageFragment(tutorial, page) != null && pageFragment(tutorial, page).getView() != null);
        pageFragment(tutorial, page).getView().findViewById(R.id.tvSkip2).performClick();
    }

    private android.support.v4.app.Fragment pageFragment(TutorialActivity tutorial, int page) {
        // FragmentPagerAdapter tags each page fragment with android:switcher:, the pager's id, a
        // colon and the position.
        return tutorial.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
    }

    @Test
    public void aboutShowsItsTextAndOkClosesIt() {
        Intent intent = menu(R.id.menu_about_us);
        DialogActivity about = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
        assertEquals("About Us", ((TextView) about.findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.tvMessage)).getText().toString().contains("GPS guided audio tours"));
        about.findViewById(R.id.btOK).performClick();
        assertTrue(about.isFinishing());
        // The FAQ item opens InfoActivity rather than a dialog.
        assertEquals(InfoActivity.class.getName(), menu(R.id.menu_faq).getComponent().getClassName());
    }

    @Test
    public void legalAcceptClosesAndRefuseFinishes() throws Exception {
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_legal));
        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("License Agreement", shadowOf(eula).getTitle().toString());
        // Accepting closes the dialog and keeps the home running; refusing, on a dialog shown
        // again through EULA.show, finishes the home.
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> !eula.isShowing());
        assertFalse(home.isFinishing());
        EULA.show(home);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.waitFor(() -> home.isFinishing());
    }

    @Test
    public void shareRateReportAndFeedbackSendTheirIntents() {
        Intent rate = menu(R.id.menu_rate_us);
        assertEquals("market://details?id=com.callavia", rate.getDataString());
        // Report and feedback go through a chooser, so the mail intent sits in EXTRA_INTENT, and
        // the report body carries device details.
        Intent report = menu(R.id.menu_report_problem).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@tourguide.example", report.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("Android Device Info"));
        Intent feedback = menu(R.id.menu_content_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content@tourguide.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Hands tour 101 to the home through its fragment callback; the share text below must then
        // name Harbor Walk.
        home.fragmentAction(null, 103, 0, "101", 0L);
        // the chosen tour outlives a saved and restored state, as after a rotation
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(home, state);
        InstrumentationRegistry.getInstrumentation().callActivityOnRestoreInstanceState(home, state);
        Intent share = menu(R.id.menu_share_noaction).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Harbor Walk"));
    }
}
