/*
 * Binds DataDay entries to RecyclerView rows showing a weekday abbreviation, a weather icon and
 * the precipitation chance. Each bind formats the day in the given time zone and picks the
 * probability icon from the precipitation type. It then sets a handler on the row container that
 * reports the row position to the optional WeatherClickListener. If the probability cannot be
 * turned into a percentage, the whole probability block is hidden for that row.
 */
package com.brisatix.weather.forecast.daily.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisatix.weather.forecast.daily.models.weather.DataDay;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.weather.listeners.WeatherClickListener;
import com.forecast.brisatix.R;

import java.util.ArrayList;

public class DailyForecastAdapter extends RecyclerView.Adapter<DailyForecastAdapter.DailyViewHolder> {

    private Context context;
    private ArrayList<DataDay> days;
    private WeatherClickListener clickListener;
    /**
     * Time-zone id passed to the date formatter for every row's weekday.
     */
    private String timeZoneId;

    public DailyForecastAdapter(Context context, ArrayList<DataDay> days, String timeZoneId, WeatherClickListener clickListener)
    {
        this.context = context;
        this.days = days;
        this.timeZoneId = timeZoneId;
        this.clickListener = clickListener;
    }

    @Override
    public DailyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        return new DailyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_daily, parent, false));
    }

    @Override
    public void onBindViewHolder(final DailyViewHolder holder, final int position) {
        DataDay item = days.get(position);
        // The day time is in seconds and is scaled by 1000 to milliseconds; the long literal makes
        // the product a long even if the time is an int. The "EEE" pattern gives the short weekday
        // name, such as "Mon".
        String dayTitle = WeatherUtils.formatDateTime(item.getTime() * 1000L, timeZoneId, "EEE");
        holder.dayName.setText(dayTitle);
        holder.icon.setImageResource(WeatherUtils.getIconResource(item.getIcon()));
        try {
            // A null probability counts as "0". The string is parsed as a fraction, scaled and
            // rounded, so "0.35" shows 35% and "0.357" shows 36%; a non-numeric value throws and
            // lands in the catch below.
            holder.probabilityText.setText(""+Math.round(Float.parseFloat((item.getPrecipProbability() == null) ? "0" : item.getPrecipProbability()) * 100)+"%" );
            // The type check ignores case, so "Snow" and "SNOW" both pick the snow icon; any other
            // type, or none, gets the rain icon.
            if (item.getPrecipType() != null && item.getPrecipType().toLowerCase().equals("snow"))
                holder.probabilityIcon.setImageResource(R.drawable.ic_snow_probability);
            else
                holder.probabilityIcon.setImageResource(R.drawable.ic_rain_probability);
            // Made visible explicitly because a recycled holder may have been hidden by the catch
            // during an earlier bind.
            holder.probabilityContainer.setVisibility(View.VISIBLE);
        }
        catch (Exception e){
            // Hides the percentage and its icon together when the probability cannot be parsed.
            holder.probabilityContainer.setVisibility(View.GONE);
        }
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; without it, taps on the row do nothing.
                if (clickListener != null)
                    clickListener.onItemClick(v,position,false);
            }
        });
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    public class DailyViewHolder extends RecyclerView.ViewHolder {
        public TextView dayName;
        public ImageView icon;
        public RelativeLayout container;
        public TextView probabilityText;
        public ImageView probabilityIcon;
        public LinearLayout probabilityContainer;


        public DailyViewHolder(View view) {
            super(view);
            dayName = (TextView) view.findViewById(R.id.tv_day_of_week);
            icon = (ImageView) view.findViewById(R.id.iv_summary);
            container = (RelativeLayout) view.findViewById(R.id.rl_day_of_week);
            probabilityText = (TextView) view.findViewById(R.id.tvRainChanceValue);
            probabilityIcon = (ImageView) view.findViewById(R.id.ivIconRainChance);
            probabilityContainer = (LinearLayout) view.findViewById(R.id.llRainChance);
        }
    }
}
