/*
 * Binds DataDay entries to RecyclerView rows with a day name, weather icon, minimum and maximum
 * temperature and precipitation chance. isFahrenheit, fixed per adapter, chooses whether
 * temperatures are shown as they arrive or converted to Celsius. When a WeatherClickListener is
 * supplied, each day name is underlined and becomes the tap target, routed through onDayClicked
 * with the row position. Without a listener, day names are plain text and not clickable.
 */
package com.brisatix.weather.forecast.daily.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisatix.weather.forecast.daily.models.weather.DataDay;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.weather.listeners.ItemActionListener;
import com.brisatix.weather.forecast.daily.weather.listeners.WeatherClickListener;
import com.forecast.brisatix.R;

import java.util.ArrayList;

public class DayForecastAdapter extends RecyclerView.Adapter<DayForecastAdapter.DayViewHolder> {

    protected Context context;
    /**
     * Time-zone id handed, together with the context, to the day-name formatter for every row.
     */
    private String timeZoneId;
    private boolean isFahrenheit;
    private ArrayList<DataDay> days;
    private ItemActionListener pressListener;
    private WeatherClickListener clickListener;


    public DayForecastAdapter(Context context, ArrayList<DataDay> days, String timeZoneId, boolean isFahrenheit, ItemActionListener pressListener, WeatherClickListener clickListener)
    {
        this.context = context;
        this.days = days;
        this.timeZoneId = timeZoneId;
        this.isFahrenheit = isFahrenheit;
        this.pressListener = pressListener;
        this.clickListener = clickListener;
    }

    @Override
    public DayViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_day, parent, false);
        return new DayViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DayViewHolder holder, final int position) {
        DataDay item = days.get(position);
        String dayName = WeatherUtils.formatDayName(item.getTime(),timeZoneId, context);
        // Underlining marks the day name as tappable; it depends on the same listener check that
        // attaches the click handler at the end of this method.
        if (clickListener != null) {
            // The Html.fromHtml overload with a mode flag exists only from API 24 (N); older
            // releases have just the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.dayName.setText(Html.fromHtml("<u>" + dayName + "</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                //noinspection deprecation
                holder.dayName.setText(Html.fromHtml("<u>" + dayName + "</u>"));
            }
        }
        else
        {
            holder.dayName.setText(dayName);
        }
        // The icon is chosen from both the summary text and the icon code, not the code alone.
        holder.weatherIcon.setImageResource(WeatherUtils.getWeatherIcon(item.getSummary(),item.getIcon()));

        // Source temperatures are Fahrenheit, so they are converted for Celsius display when
        // isFahrenheit is false. Math.round
        // rounds halves up, so 21.5 shows 22 and -0.5 shows 0.
        long maxTemperature = Math.round(item.getTemperatureMax());
        long minTemperature = Math.round(item.getTemperatureMin());
        long maxFah = Math.round(WeatherUtils.convertToFahrenheit(item.getTemperatureMax()));
        long minFah = Math.round(WeatherUtils.convertToFahrenheit(item.getTemperatureMin()));

        // Fahrenheit display shows the source values rounded, so a minimum of 41.6 shows "42".
        if (isFahrenheit)
        {
            if(maxTemperature < 10 && maxTemperature >= 0){
                holder.minTemp.setText("" + Math.round(item.getTemperatureMin()));
            }else{
                holder.minTemp.setText("" + Math.round(item.getTemperatureMin()));
            }
            if(minTemperature < 10 && minTemperature >= 0){
                holder.maxTemp.setText("" + Math.round(item.getTemperatureMax()));
            }else{
                holder.maxTemp.setText("" + Math.round(item.getTemperatureMax()));
            }
        }
        else
        {
            // Conversion happens before rounding, so the rounding applies to the Celsius value
            // rather than to the Fahrenheit one.
            if(maxFah < 10 && maxFah >= 0){
                holder.maxTemp.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(item.getTemperatureMax())));
            }else{
                holder.maxTemp.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(item.getTemperatureMax())));
            }

            if(minFah < 10 && minFah >= 0){
                holder.minTemp.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(item.getTemperatureMin())));
            }else{
                holder.minTemp.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(item.getTemperatureMin())));
            }
        }
        // The precipitation icon follows the type alone and is set whether or not the percentage
        // parses.
        holder.rainIcon.setImageResource(WeatherUtils.getPrecipIcon(item.getPrecipType()));
        StringBuilder builder = new StringBuilder();
        try {
            // A null probability counts as 0, and the int cast truncates rather than rounds, so
            // "0.357" shows 35%; a non-numeric value falls back to "0" in the catch.
            builder.append(""+(int)(Float.parseFloat(item.getPrecipProbability() == null ? "0" : item.getPrecipProbability()) * 100));
        }
        catch (NumberFormatException numberFormatEx)
        {
            builder.append("0");
        }
        builder.append("%");
        holder.rainPercent.setText(builder.toString());
        // clickListener is fixed when the adapter is built, so either every bind replaces the
        // handler with one that captures the current position, or no bind ever sets one.
        if (clickListener != null)
            holder.dayName.setOnClickListener(view -> onDayClicked(position, view));
    }


    /**
     * Forwards a day-name tap to the WeatherClickListener with the row position and false.
     */
    private void onDayClicked(int position, View view)
    {
        if (clickListener != null)
            clickListener.onItemClick(view,position,false);
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    public class DayViewHolder extends RecyclerView.ViewHolder {
        public TextView dayName;
        public TextView minTemp;
        public TextView maxTemp;
        public TextView rainPercent;
        public ImageView rainIcon;
        public ImageView weatherIcon;
        public RelativeLayout container;

        public DayViewHolder(View view) {
            super(view);
            dayName = (TextView) view.findViewById(R.id.tvDayItem);
            minTemp = (TextView) view.findViewById(R.id.tvMinTemperature);
            maxTemp = (TextView) view.findViewById(R.id.tvMaxTemperature);
            rainPercent = (TextView) view.findViewById(R.id.tv_rain_probability);
            rainIcon = (ImageView) view.findViewById(R.id.iv_rain_probability);
            weatherIcon = (ImageView) view.findViewById(R.id.ivIconDay);
            container = (RelativeLayout) view.findViewById(R.id.rl_day);
        }
    }
}
