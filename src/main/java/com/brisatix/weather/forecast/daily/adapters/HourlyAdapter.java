/*
 * Supplies a RecyclerView with one compact cell per forecast hour, showing a weather icon, the
 * chance of rain or snow and the local time. onCreateViewHolder and onBindViewHolder forward to
 * createHolder and bindItem. These inflate item_hourly and fill an HourlyViewHolder from the
 * DataHour at that position. Taps and touches on a cell are handed to the listeners passed to the
 * constructor.
 */
package com.brisatix.weather.forecast.daily.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisatix.weather.forecast.daily.utils.TimeFormatter;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.models.weather.DataHour;
import com.brisatix.weather.forecast.daily.weather.listeners.ItemActionListener;
import com.brisatix.weather.forecast.daily.weather.listeners.ItemTouchListener;
import com.forecast.brisatix.R;
import com.utility.UtilsLib;

import java.util.ArrayList;

public class HourlyAdapter extends RecyclerView.Adapter {

    protected Context context;
    private ArrayList<DataHour> hours;
    private boolean useFahrenheit;
    private boolean twelveHourFormat;
    private ItemActionListener clickListener;
    private ItemTouchListener touchListener;
    private int timeZoneOffset = 0;
    public int selectedPosition = 0;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((HourlyViewHolder) holder, position);
    }

    public HourlyAdapter(Context context,
                         ArrayList<DataHour> items,
                         int timeZoneOffset,
                         boolean useFahrenheit,
                         boolean twelveHourFormat,
                         ItemActionListener clickListener,
                         ItemTouchListener touchListener) {
        super();
        this.context = context;
        this.timeZoneOffset = timeZoneOffset;
        this.hours = items;
        this.twelveHourFormat = twelveHourFormat;
        this.useFahrenheit = useFahrenheit;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
    }

    public HourlyViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_hourly, parent, false);
        return new HourlyViewHolder(itemView);
    }

    public void bindItem(final HourlyViewHolder viewHolder, final int position) {
        DataHour item = hours.get(position);
        // The icon comes from the item's icon code, except that a summary containing "humid" in
        // any letter case switches to the humidity drawable.
        int currentIcon = WeatherUtils.getIconResource(item.getIcon());
        if (item.getSummary().toLowerCase().contains("humid")) {
            currentIcon = R.drawable.humidity_min;
        }
        viewHolder.hourIcon.setImageResource(currentIcon);

        // get the rain chance percent
        try {
            // Math.round on a float gives an int, so "0.346" yields 35 and "35%". A null or
            // non-numeric probability throws, and the catch below then hides the whole rain-chance
            // block.
            String rainChance = Math.round(Float.parseFloat(item.getPrecipProbability()) * 100) + "%";
            viewHolder.rainChanceText.setText(rainChance);

            // Only a precipType equal to "snow", ignoring case, gets the snow icon; null and every
            // other type get the rain icon.
            if (item.getPrecipType() != null && item.getPrecipType().toLowerCase().equals("snow")) {
                viewHolder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
            } else {
                viewHolder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
            }

            viewHolder.rainChanceLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            viewHolder.rainChanceLayout.setVisibility(View.GONE);
        }

        // set the time
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) viewHolder.hourText.getLayoutParams();
        // The 12-hour text is longer, so the hour label widens from 50dp to 70dp. Lowering the
        // case and removing every literal dot turns "03:00 PM" into "03:00 pm" and "p.m." into
        // "pm".
        if (!twelveHourFormat) {
            param.width = UtilsLib.convertDPtoPixel(this.context, 50);
            viewHolder.hourText
                    .setText(TimeFormatter.formatTime(item.getTime() * 1000L, timeZoneOffset, "HH:mm"));
        } else {
            param.width = UtilsLib.convertDPtoPixel(this.context, 70);
            viewHolder.hourText
                    .setText(TimeFormatter.formatTime(item.getTime() * 1000L, timeZoneOffset, "hh:mm a")
                            .toLowerCase().replaceAll("\\.", ""));
        }
        viewHolder.hourText.setLayoutParams(param);

        // set an on click listener
        viewHolder.hourLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The click listener is optional and receives only the view and false, not the
                // position.
                if (clickListener != null) {
                    clickListener.onViewClick(v, false);
                }
            }
        });
        viewHolder.hourLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // touchListener is called without a null check, so it must be supplied. It gets
                // the position captured at bind time, and returning false leaves the event
                // unconsumed so the click listener above still fires.
                touchListener.onItemTouch(v, position);
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

    public class HourlyViewHolder extends RecyclerView.ViewHolder {

        public TextView hourText;
        public ImageView hourIcon;
        public TextView rainChanceText;
        public ImageView rainChanceIcon;
        public LinearLayout rainChanceLayout;
        private LinearLayout hourLayout;

        /**
         * Looks up the cell's child views once when the holder is created, so binding only sets
         * their content.
         */
        public HourlyViewHolder(View view) {
            super(view);

            hourText = (TextView) view.findViewById(R.id.tvHourItem);
            hourIcon = (ImageView) view.findViewById(R.id.ivIconHourly);
            rainChanceText = (TextView) view.findViewById(R.id.tvRainChanceValue);
            rainChanceIcon = (ImageView) view.findViewById(R.id.ivIconRainChance);
            hourLayout = (LinearLayout) view.findViewById(R.id.ll_hour);
            rainChanceLayout = (LinearLayout) view.findViewById(R.id.llRainChance);
        }
    }
}
