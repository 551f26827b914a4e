/*
 * Shows a list of daily forecasts passed in through the arguments bundle, without making any
 * network request. onCreateView inflates the layout and runs initViews. initViews wires the
 * toolbar, places the banner ad, copies the day list into the adapter's backing list and binds a
 * day-mode DetailsAdapter. When the temperature unit or time format changes, the adapter is
 * rebuilt so it reads the new flags.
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
import com.brisatix.weather.forecast.daily.utils.ViewUtils;
import com.brisatix.weather.forecast.daily.weather.AppGlobals;
import com.forecast.brisatix.R;

import java.util.ArrayList;

public class DailyListFragment extends BaseFragment {
    private View rootView;
    private DetailsAdapter adapter;
    /**
     * Backing list given to the adapter; refreshData copies dayList into it, so later changes to
     * dayList show only after another refreshData.
     */
    private ArrayList<Object> adapterData = new ArrayList<Object>();
    private LinearLayout bannerBottom;
    private Toolbar toolbar;
    private ListView dayListView;
    private TextView tvAddressName;
    private int offset = 0;
    private String timeZone;
    private String addressName;
    private ArrayList<DataDay> dayList = new ArrayList<DataDay>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_day, container, false);
        // Global counter bumped on every view creation, not once per instance.
        AppGlobals.detailScreenCount++;
        initViews();
        return rootView;
    }

    private void refreshData() {
        adapterData.clear();
        adapterData.addAll(dayList);
    }

    private void initViews() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_daily);
        tvAddressName = (TextView) rootView.findViewById(R.id.tv_address_name);
        dayListView = (ListView) rootView.findViewById(R.id.lvDay);
        bannerBottom = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        // Runs after bannerBottom is looked up above, since the ad is added to that container.
        updateBanner();
        // Arguments are required: the bundle and its KEY_DAY list are used without null checks.
        Bundle bundle = getArguments();
        dayList = (ArrayList<DataDay>) bundle.getSerializable("KEY_DAY");
        offset = bundle.getInt("KEY_OFFSET");
        timeZone = bundle.getString("KEY_TIMEZONE");
        addressName = bundle.getString("KEY_ADDRESS_NAME");
        tvAddressName.setText(addressName);
        refreshData();
        adapter = new DetailsAdapter(getActivity(), null, adapterData, timeZone, offset, AppGlobals.TYPE_DAY, isFahrenheit(), is12HourFormat());
        dayListView.setAdapter(adapter);
        // With no days, the list is hidden and the main activity shows a full-screen placeholder
        // background instead.
        if (adapterData.size() == 0) {
            dayListView.setVisibility(View.GONE);
            mainActivity.setFullscreenBackground(R.drawable.bg_search_location);
        } else
            dayListView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    public void updateBanner() {
        ViewUtils.addAdToContainer(bannerBottom, AppGlobals.bannerAd);
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // The unit and time flags are fixed when the adapter is constructed, so a new adapter is
        // built rather than the old one refreshed. This needs onCreateView to have run, since
        // dayListView is assigned there.
        adapter = new DetailsAdapter(getActivity(), null, adapterData, timeZone, offset, AppGlobals.TYPE_DAY, isFahrenheit(), is12HourFormat());
        dayListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        // Same rebuild as for the temperature unit, so the new 12-hour setting reaches the
        // adapter.
        adapter = new DetailsAdapter(getActivity(), null, adapterData, timeZone, offset, AppGlobals.TYPE_DAY, isFahrenheit(), is12HourFormat());
        dayListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
