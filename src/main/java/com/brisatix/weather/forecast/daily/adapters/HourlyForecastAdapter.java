/*
 * Binds DataHour entries to RecyclerView cells showing the hour, a weather icon, the temperature
 * and the precipitation chance. The temperature unit and the 12- or 24-hour clock are fixed per
 * adapter by the constructor flags. Each time is formatted by TimeFormatter with an integer
 * time-zone offset. Binding only fills views; no click handling is attached here.
 */
package com.brisatix.weather.forecast.daily.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisatix.weather.forecast.daily.models.weather.DataHour;
import com.brisatix.weather.forecast.daily.utils.TimeFormatter;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.weather.listeners.ItemActionListener;
import com.brisatix.weather.forecast.daily.weather.listeners.ItemTouchListener;
import com.forecast.brisatix.R;

import java.util.ArrayList;

public class HourlyForecastAdapter extends RecyclerView.Adapter<HourlyForecastAdapter.HourlyViewHolder> {

    protected Context context;
    private ArrayList<DataHour> hours;
    private ItemActionListener pressListener;
    private ItemTouchListener clickListener;
    private boolean is12Hour;
    private boolean isFahrenheit;
    /**
     * Offset passed unchanged to TimeFormatter with each hour's timestamp.
     */
    private int timeZoneOffset = 0;

    public HourlyForecastAdapter(Context context, ArrayList<DataHour> hours, int timeZoneOffset, boolean isFahrenheit, boolean is12Hour, ItemActionListener pressListener, ItemTouchListener clickListener) {
        this.context = context;
        this.timeZoneOffset = timeZoneOffset;
        this.hours = hours;
        this.is12Hour = is12Hour;
        this.isFahrenheit = isFahrenheit;
        this.pressListener = pressListener;
        this.clickListener = clickListener;
    }


    @Override
    public HourlyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hour_view, parent, false);
        return new HourlyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final HourlyViewHolder holder, final int position) {

        DataHour item = hours.get(position);
        // The icon is picked from the summary text and the icon code together, the same way as in
        // the day rows.
        holder.icon.setImageResource(WeatherUtils.getWeatherIcon(item.getSummary(),item.getIcon()));

        if (this.isFahrenheit)
        {
            // Source temperatures are Fahrenheit, so they are converted only when isFahrenheit is
            // false.
            // Math.round gives a whole number, so 21.5 becomes 22.
            holder.temperature.setText(String.valueOf(Math.round(item.getTemperature())));
        }
        else
        {
            // Source values are Fahrenheit; Celsius is computed before rounding, so rounding
            // applies to the converted value.
            holder.temperature.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.getTemperature()))));
        }

        // Times arrive in seconds and are scaled to milliseconds. "HH:mm" gives a 24-hour time
        // such as 14:05, while "hh:mm a" gives 02:05 with an AM/PM marker for the same instant.
        if(!this.is12Hour)
        {
            holder.time.setText(TimeFormatter.formatTime(item.getTime() * 1000L, this.timeZoneOffset,"HH:mm"));
        }
        else
        {
            holder.time.setText(TimeFormatter.formatTime(item.getTime() * 1000L,this.timeZoneOffset,"hh:mm a"));
        }

        StringBuilder builder = new StringBuilder();
        try {
            // A null probability counts as 0, and the int cast truncates, so "0.357" shows 35%.
            builder.append(""+(int)(Float.parseFloat((item.getPrecipProbability() == null) ? "0" : item.getPrecipProbability()) * 100));
        }
        catch (NumberFormatException numberFormatEx)
        {
            // Only a NumberFormatException is caught; a non-numeric probability shows as 0% and
            // the cell stays visible.
            builder.append("0");
        }
        builder.append("%");

        // The rain or snow icon is chosen from the precipitation type alone.
        holder.rainIcon.setImageResource(WeatherUtils.getPrecipIcon(item.getPrecipType()));
        holder.rainPercent.setText(builder.toString());
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }


    /**
     * Caches the cell's child views, looked up once when the cell is inflated.
     */
    public class HourlyViewHolder extends RecyclerView.ViewHolder{
        public TextView time;
        public TextView temperature;
        public ImageView icon;
        public TextView rainPercent;
        public ImageView rainIcon;
        private LinearLayout container;

        public HourlyViewHolder(View view) {
            super(view);

            time = (TextView) view.findViewById(R.id.tvHourItem);
            temperature = (TextView) view.findViewById(R.id.tvTemperature);
            icon = (ImageView) view.findViewById(R.id.iv_hourly_summary);
            rainPercent = (TextView) view.findViewById(R.id.tv_hourly_rain_probability);
            rainIcon = (ImageView) view.findViewById(R.id.iv_hourly_rain_probability);
            container = (LinearLayout) view.findViewById(R.id.ll_hour);
        }
    }
}
