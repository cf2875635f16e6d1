/*
 * Shows the tutorial as swipeable pages in a ViewPager, each page a TutorialFragment built from
 * its position. A page-change listener keeps MyCircleIndicator on the current page. onCreate also
 * clears the first-time Explore preference.
 */
package com.callavia.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.callavia.R;
import com.callavia.app.MyCircleIndicator;
import com.callavia.app.Prefs;

/** TutorialActivity
 *  Three tutorial pages in a pager with a dot indicator. Once shown, the first Explore visit no
 *  longer opens it.
 */
public class TutorialActivity extends FragmentActivity {
    /**
     * Sizes both the pager adapter and the indicator, so they always agree on the page count.
     */
    public static final int PAGE_COUNT = 3;
    ViewPager pager;
    MyCircleIndicator indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial);
        // The flag is cleared before any page appears, so a tutorial closed at once still counts
        // as seen.
        new Prefs(this).SetFirstTimeExplore(false);

        indicator = (MyCircleIndicator) findViewById(R.id.indicator);
        indicator.setCount(PAGE_COUNT);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return TutorialFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                return PAGE_COUNT;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Fires on swipes and on goToPage alike, because setCurrentItem also reports a
                // page change.
                indicator.setCurrentItem(position);
            }
        });
    }

    /**
     * Only usable after onCreate, which sets pager; pages run from 0 to PAGE_COUNT - 1.
     */
    public void goToPage(int iPage) {
        pager.setCurrentItem(iPage);
    }
}
