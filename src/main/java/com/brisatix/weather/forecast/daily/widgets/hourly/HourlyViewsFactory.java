/*
 * Supplies the rows of an hourly forecast list widget, one factory per widget id taken from the
 * launching intent. onCreate and onDataSetChanged both call loadItems, which resolves the widget's
 * address, reads stored weather for its "lat,lng" key and fills hourItems with one page of hours
 * chosen by pageIndex. When the address or the weather is missing, it fills hourItems with null
 * placeholders instead. getViewAt draws one item per position, using the temperature unit and time
 * format read from preferences and the time zone offset from the weather data. onDataSetChanged
 * advances pageIndex once for each request flagged in WidgetPreferences.hourlyNextPageWidgetIds,
 * then reloads.
 */
package com.brisatix.weather.forecast.daily.widgets.hourly;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.brisatix.weather.forecast.daily.database.ApplicationModules;
import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.models.Location.Address;
import com.brisatix.weather.forecast.daily.models.weather.DataHour;
import com.brisatix.weather.forecast.daily.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.daily.utils.TimeFormatter;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.widgets.WidgetAddressNavigator;
import com.brisatix.weather.forecast.daily.widgets.WidgetPreferences;
import com.forecast.brisatix.R;

import java.util.ArrayList;
import java.util.List;

public class HourlyViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Cleared and refilled by each loadItems call; a null entry is a placeholder that getViewAt
     * draws as "--".
     */
    private volatile List<HourlyWeatherItem> hourItems = new ArrayList<>();
    private Context context;
    private volatile int widgetId;
    private RemoteViews loadingView;
    /**
     * Starts as the stored widget address id and is then replaced by the id derived from the
     * address coordinates; a changed id sends paging back to page 0.
     */
    private volatile String cityId = "";
    private volatile String addressName = "";
    /**
     * Milliseconds passed to TimeFormatter; it keeps its last value when the weather offset fails
     * to parse.
     */
    private volatile int timeOffset = 0;
    private volatile String temperatureUnit = "C";
    private volatile String timeFormat = "12h";
    private WidgetAddressNavigator locationLoader;
    /**
     * Zero-based page of five hours, wrapped back to 0 in loadItems.
     */
    private int pageIndex = 0;


    public HourlyViewsFactory(Context context, Intent intent) {
        this.context = context;
        // Falls back to INVALID_APPWIDGET_ID when the intent has no widget id extra.
        this.widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        cityId = WidgetPreferences.getWidgetAddressId(this.context, widgetId);

        // Boolean.parseBoolean is false for null or any text other than "true", so a missing
        // preference means 24h and Celsius.
        timeFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this.context)) ? "12h" : "24h";
        temperatureUnit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context)) ? "F" : "C";
        locationLoader = new WidgetAddressNavigator();
    }

    @Override
    public void onCreate() {
        loadItems();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        // The list always has five rows; a row past the end of hourItems keeps the layout's
        // default content, because getViewAt sets nothing for it.
        return 5;
    }

    @Override
    public RemoteViews getViewAt(final int position) {
        // A new RemoteViews is built for each row, and the last one built is also what
        // getLoadingView returns.
        loadingView = new RemoteViews(context.getPackageName(), R.layout.widget_hourly_item);
        if (WidgetPreferences.isLargeResolution(context)) {
            loadingView = new RemoteViews(context.getPackageName(), R.layout.widget_hourly_item_s8);
        }
        // With an empty list, size - 1 is -1, so no position passes and only the click intent is
        // set.
        if (position <= hourItems.size() - 1) {
            HourlyWeatherItem hourItem = hourItems.get(position);

            if (hourItem != null) {
                loadingView.setImageViewResource(R.id.iv_summary_item_widget_hourly, WeatherUtils.getIconResource(hourItem.icon));

                if (temperatureUnit.equals("C")) {
                    loadingView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hourItem.displayTemperature))));
                } else {
                    // Fahrenheit shows the stored value rounded, so 71.6 is drawn as "72".
                    loadingView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(hourItem.displayTemperature)));
                }
                if (timeFormat.equals("12h")) {
                    loadingView.setTextViewText(R.id.tv_day_item_widget_hourly, TimeFormatter.formatTime(hourItem.time, timeOffset, "hh:mm a"));
                } else {
                    loadingView.setTextViewText(R.id.tv_day_item_widget_hourly, TimeFormatter.formatTime(hourItem.time, timeOffset, "HH:mm"));
                }
            } else {
                loadingView.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
                loadingView.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
                loadingView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
            }
        }


        // These extras fill in the click template set on the list, so a tap on any row carries
        // this widget's address name and id.
        Intent extras = new Intent();

        extras.putExtra("ADDRESS_NAME", addressName);
        extras.putExtra("ADDRESS_ID", cityId);

        loadingView.setOnClickFillInIntent(R.id.ll_item_widget_hourly, extras);
        return loadingView;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null until getViewAt has run once.
        return loadingView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {

        // Ids are positions, and hasStableIds reports them as stable.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private HourlyWeatherItem toHourItem(DataHour dataHour) {
        HourlyWeatherItem hourlyWeatherItem = new HourlyWeatherItem();
        hourlyWeatherItem.icon = dataHour.getIcon();
        // DataHour time is in seconds and the formatter takes milliseconds, so 1,700,000,000
        // becomes 1,700,000,000,000.
        hourlyWeatherItem.time = dataHour.getTime() * 1000L;
        hourlyWeatherItem.temperature = dataHour.getTemperature();
        hourlyWeatherItem.displayTemperature = dataHour.getTemperature();
        return hourlyWeatherItem;
    }


    private void loadItems() {
        int addressPosition = WidgetPreferences.getWidgetAddressPosition(context, widgetId);
        Address address = locationLoader.resolveAddress(context, addressPosition, widgetId);
        // Placeholders are added to hourItems directly, while loaded hours go into a local list
        // that is appended at the end.
        hourItems.clear();
        List<HourlyWeatherItem> hourlyWeatherItems = new ArrayList<>();
        if (address != null) {
            final String cityId = WeatherUtils.getAddressId(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            if (!this.cityId.equals(cityId)) {
                pageIndex = 0;
            }
            this.cityId = cityId;
            String latLng = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
            WeatherEntity weatherData = ApplicationModules.getInstants().getWeatherData(context, latLng);
            if (weatherData != null) {
                try {
                    // Hours to milliseconds: an offset of "5.5" gives 19,800,000.
                    timeOffset = (int) (Float.parseFloat(weatherData.getOffset())
                            * 60
                            * 60
                            * 1000L);
                } catch (NumberFormatException ignored) {

                }
                addressName = address.getFormatted_address();
                // Pages of five hours; start over at the first page once past the end of the data
                if ((pageIndex - 1 )* 5 >= weatherData.getHourly().getData().size() || pageIndex * 5 >= weatherData.getHourly().getData().size()) {
                    pageIndex = 0;
                }
                // Page p starts at p*5. When the end reaches the data size, the start is shifted
                // back, but not below 0. For example, with 48 hours on page 9, from=45 and to=50,
                // so from becomes 45-(50-48)=43; with 3 hours, from stays 0.
                int from = pageIndex * 5;
                int to = (pageIndex + 1) * 5;
                if (to >= weatherData.getHourly().getData().size()) {
                    from = Math.max(0, from - (to - weatherData.getHourly().getData().size()));
                }
                // Only indices below size are added, so the 43..50 example yields hours 43 to
                // 47.
                for (int i = from; i <= to; i++) {
                    if(i<weatherData.getHourly().getData().size()){
                        hourlyWeatherItems.add(toHourItem(weatherData.getHourly().getData().get(i)));
                    }

                }

            } else {
                addPlaceholders();
            }

        } else {
            addPlaceholders();
        }


        hourItems.addAll(hourlyWeatherItems);

    }


    /**
     * Resets paging and adds six null entries (i runs 0 to 5).
     */
    public void addPlaceholders() {
        pageIndex = 0;
        for (int i = 0; i <= 5; i++) {
            hourItems.add(null);

        }
    }

    /**
     * Rereads the display settings on each data change. If this widget id is in
     * hourlyNextPageWidgetIds, it is removed and paging advances one page, so each request moves
     * forward only once.
     */
    @Override
    public void onDataSetChanged() {
        timeFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context)) ? "12h" : "24h";
        temperatureUnit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context)) ? "F" : "C";
        if (WidgetPreferences.hourlyNextPageWidgetIds.contains(String.valueOf(widgetId))) {
            WidgetPreferences.hourlyNextPageWidgetIds.remove(String.valueOf(widgetId));
            // The increment happens before loadItems, which wraps an index that has run past the
            // data.
            pageIndex++;
        }
        loadItems();
    }


}
