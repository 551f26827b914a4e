/*
 * Shows the widget guide by loading its layout and placing a new AppWidgetsGuideFragment in the
 * fragment container.
 */
package com.brisatix.weather.forecast.daily.widget_guide;

import android.os.Bundle;

import com.brisatix.weather.forecast.daily.activities.BaseActivity;
import com.forecast.brisatix.R;

/**
 * Hosts the widget guide.
 */
public class AppWidgetsGuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_guide);
        // commit is asynchronous, so the fragment is attached after onCreate returns, not during
        // this call.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, AppWidgetsGuideFragment.newInstance())
                .commit();
    }
}
