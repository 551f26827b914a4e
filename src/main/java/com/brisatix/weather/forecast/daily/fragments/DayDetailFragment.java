/*
 * Shows the hourly breakdown of one day, built only from lists passed in the arguments bundle.
 * KEY_HOURLY supplies the hours, and KEY_DAY supplies day data whose first element gives the moon
 * phase. initViews reads the bundle, copies the hours into the adapter's backing list and binds an
 * hour-mode DetailsAdapter that receives both lists. The temperature, time-format and
 * hourly-display notifications each rebuild the adapter from the same stored fields, because its
 * flags are fixed at construction.
 */
package com.brisatix.weather.forecast.daily.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brisatix.weather.forecast.daily.adapters.DetailsAdapter;
import com.brisatix.weather.forecast.daily.models.weather.DataDay;
import com.brisatix.weather.forecast.daily.models.weather.DataHour;
import com.brisatix.weather.forecast.daily.utils.ViewUtils;
import com.brisatix.weather.forecast.daily.weather.AppGlobals;
import com.forecast.brisatix.R;

import java.util.ArrayList;

public class DayDetailFragment extends BaseFragment {
    private View rootView;
    private DetailsAdapter adapter;
    /**
     * Backing list handed to the adapter; it receives a copy of hourlyList's elements, not the
     * list itself.
     */
    private ArrayList<Object> hourlyData = new ArrayList<Object>();
    /**
     * Replaced by the bundle's KEY_DAY list in initViews; it must be non-empty with a DataDay at
     * index 0, or the moon-phase lookups throw.
     */
    private ArrayList<Object> dayData = new ArrayList<Object>();
    private LinearLayout bannerBottom;
    private Toolbar toolbar;
    private ListView hourlyListView;
    private ArrayList<DataHour> hourlyList = new ArrayList<DataHour>();
    private TextView tvAddressName;
    private TextView tvTime;
    private int offset = 0;
    private String timeZone;
    private String addressName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
        // Shares the global counter with DailyListFragment and is incremented on each view
        // creation.
        AppGlobals.detailScreenCount++;
        initViews();
        return rootView;
    }

    private void refreshHourly() {
        // A missing KEY_HOURLY leaves hourlyList null; the guard keeps hourlyData empty, so the
        // list is hidden below instead of failing.
        if (hourlyList == null) return;
        hourlyData.clear();
        hourlyData.addAll(hourlyList);
    }

    private void initViews() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
        tvAddressName = (TextView) rootView.findViewById(R.id.tv_address_name);
        tvTime = (TextView) rootView.findViewById(R.id.tv_hourly_time);
        hourlyListView = (ListView) rootView.findViewById(R.id.lvHour);
        bannerBottom = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        updateBanner();
        // Arguments are required; the bundle is used without a null check.
        Bundle bundle = getArguments();
        hourlyList = (ArrayList<DataHour>) bundle.getSerializable("KEY_HOURLY");
        dayData = (ArrayList<Object>) bundle.getSerializable("KEY_DAY");
        refreshHourly();
        timeZone = bundle.getString("KEY_TIMEZONE");
        offset = bundle.getInt("KEY_OFFSET");
        addressName = bundle.getString("KEY_ADDRESS_NAME");
        tvAddressName.setText(addressName);
        tvTime.setText(getContext().getString(R.string.title_hourly_weather));
        adapter = new DetailsAdapter(getActivity(), hourlyData, dayData, timeZone, offset, AppGlobals.TYPE_HOUR, isFahrenheit(), is12HourFormat());
        // Runs before the emptiness check, so even a day with no hours needs a DataDay at index 0
        // of dayData.
        adapter.setMoonPhase(((DataDay) dayData.get(0)).getMoonPhase());
        hourlyListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // With no hours, the list is hidden and the main activity switches to the full-screen
        // placeholder background.
        if (hourlyData.size() == 0) {
            hourlyListView.setVisibility(View.GONE);
            mainActivity.setFullscreenBackground(R.drawable.bg_search_location);
        } else
            hourlyListView.setVisibility(View.VISIBLE);
    }

    public void updateBanner() {
        ViewUtils.addAdToContainer(bannerBottom, AppGlobals.bannerAd);
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // A setting change rebuilds the adapter so it picks up the current flags, with the day's
        // moon phase set again. The two overrides below share this same body.
        adapter = new DetailsAdapter(getActivity(), hourlyData, dayData, timeZone, offset, AppGlobals.TYPE_HOUR, isFahrenheit(), is12HourFormat());
        adapter.setMoonPhase(((DataDay) dayData.get(0)).getMoonPhase());
        hourlyListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        adapter = new DetailsAdapter(getActivity(), hourlyData, dayData, timeZone, offset, AppGlobals.TYPE_HOUR, isFahrenheit(), is12HourFormat());
        adapter.setMoonPhase(((DataDay) dayData.get(0)).getMoonPhase());
        hourlyListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onHourlyDisplayChanged() {
        super.onHourlyDisplayChanged();
        adapter = new DetailsAdapter(getActivity(), hourlyData, dayData, timeZone, offset, AppGlobals.TYPE_HOUR, isFahrenheit(), is12HourFormat());
        adapter.setMoonPhase(((DataDay) dayData.get(0)).getMoonPhase());
        hourlyListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
