/*
 * Checks the four-step widget guide. The home screen is opened through RadarActivityTest's helpers
 * and the drawer's widget entry is tapped. The guide is then built from the intent that tap
 * started, and its pages are walked by tapping Next. Each page's text, image, button label and
 * button icon are checked, and a tap on the last page must finish the activity.
 */
package com.brisatix.weather.forecast.daily.widget_guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisatix.weather.forecast.daily.MainActivity;
import com.brisatix.weather.forecast.daily.radar.RadarActivityTest;
import com.brisatix.weather.forecast.daily.weather.indicator.CirclePageIndicatorLockScreen;
import com.forecast.brisatix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppWidgetsGuideTest {

    @Test
    public void drawerOpensTheFourStepGuideAndNextWalksThroughIt() {
        MainActivity main = RadarActivityTest.openHome(RadarActivityTest.place("Paris,France", 48.85, 2.35));
        main.findViewById(R.id.ll_weather_widgets).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AppWidgetsGuideActivity.class.getName(), intent.getComponent().getClassName());

        // Built from the started intent so that the guide receives the extras the home screen put
        // in.
        AppWidgetsGuideActivity guide = Robolectric.buildActivity(AppWidgetsGuideActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = guide.findViewById(R.id.pager_widget_guide);
        // The guide has exactly four pages, and its page indicator is visible.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, ((CirclePageIndicatorLockScreen) guide.findViewById(R.id.circle_pager)).getVisibility());
        int[] steps = {R.string.lbl_guide_app_widgets_step_0, R.string.lbl_guide_app_widgets_step_1,
                R.string.lbl_guide_app_widgets_step_2, R.string.lbl_guide_app_widgets_step_3};
        // The current item must follow the taps, so on pass i the pager shows page i.
        for (int i = 0; i < 4; i++) {
            assertEquals(i, pager.getCurrentItem());
            // Asks the adapter for the fragment at position i; its view holds that step's
            // description and image.
            View page = ((Fragment) pager.getAdapter().instantiateItem(pager, i)).getView();
            assertEquals(guide.getString(steps[i]), ((TextView) page.findViewById(R.id.tv_step_description)).getText().toString());
            assertNotNull(((ImageView) page.findViewById(R.id.iv_step_of_guide)).getDrawable());
            TextView next = guide.findViewById(R.id.tv_next_guide);
            ImageView icon = guide.findViewById(R.id.iv_next_guide);
            // The last page labels the button "OK, got it" with a check icon; earlier pages show
            // Next with an arrow.
            assertEquals(guide.getString(i == 3 ? R.string.lbl_ok_got_it : R.string.lbl_next), next.getText().toString());
            assertEquals(i == 3 ? R.drawable.ic_check_black_24dp : R.drawable.ic_arrow_right_black_24dp,
                    shadowOf(icon.getDrawable()).getCreatedFromResId());
            guide.findViewById(R.id.ll_next_page).performClick();
            // Idling after each tap lets the pager move before the next pass reads it.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The fourth tap finishes the guide instead of advancing.
        assertTrue(guide.isFinishing());
    }
}
