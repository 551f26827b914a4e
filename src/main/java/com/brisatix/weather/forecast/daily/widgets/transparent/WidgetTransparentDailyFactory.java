/*
 * Supplies the rows of the daily forecast list in a transparent home-screen widget, with one
 * factory per widget id. The constructor reads the widget id, its stored address id and the unit
 * setting. onCreate and onDataSetChanged both call reloadData, which resolves the widget's
 * address, fetches the cached weather and cuts a five-day page out of the daily data into
 * dayItems. getViewAt turns each entry into a row, converting Fahrenheit to Celsius when needed,
 * and attaches the address to the row's click. Paging is driven from outside: a widget id placed
 * in WidgetPreferences.dailyNextPageWidgetIds moves the list one page on the next data refresh.
 */
package com.brisatix.weather.forecast.daily.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.brisatix.weather.forecast.daily.database.ApplicationModules;
import com.brisatix.weather.forecast.daily.models.Location.Address;
import com.brisatix.weather.forecast.daily.models.weather.DataDay;
import com.brisatix.weather.forecast.daily.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.widgets.WidgetAddressNavigator;
import com.brisatix.weather.forecast.daily.widgets.WidgetPreferences;
import com.brisatix.weather.forecast.daily.widgets.hourly.HourlyWeatherItem;
import com.forecast.brisatix.R;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class WidgetTransparentDailyFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context context = null;
    private RemoteViews itemViews;
    /**
     * Read from the launching intent, and INVALID_APPWIDGET_ID when the extra is absent; it is the
     * key for every preference lookup here.
     */
    private volatile int appWidgetId;

    /**
     * Rows for the current page, rebuilt by reloadData; temperatures are in Fahrenheit, and null
     * entries render as dashes.
     */
    private volatile List<HourlyWeatherItem> dayItems = new ArrayList<>();
    private volatile String addressId = "";
    private volatile String addressName = "";
    /**
     * Zone used to print each row's weekday; it is replaced by the weather data's zone once data
     * loads, and is the device zone until then.
     */
    private volatile String timeZoneId = TimeZone.getDefault().getID();
    /**
     * Either "C" or "F"; getViewAt converts temperatures only when it is "C".
     */
    private volatile String units = "C";
    /**
     * Five-day page now shown; onDataSetChanged advances it, and reloadData resets it to 0 when it
     * runs past the data or no data is found.
     */
    private int pageIndex = 0;
    private WidgetAddressNavigator addressResolver;

    public WidgetTransparentDailyFactory(Context context, Intent intent) {
        this.context = context;
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        addressId = WidgetPreferences.getWidgetAddressId(context, appWidgetId);
        units = WeatherUtils.isFahrenheit(context) ? "F" : "C";
        addressResolver = new WidgetAddressNavigator();
    }

    @Override
    public void onCreate() {
        DebugLog.loge("mAppWidgetId: " + appWidgetId);
        reloadData();
    }

    @Override
    public void onDataSetChanged() {
        units = WeatherUtils.isFahrenheit(context) ? "F" : "C";
        // Each next-page request for this widget is used once. Removing the id means a later
        // refresh with no new request keeps the same page.
        if (WidgetPreferences.dailyNextPageWidgetIds.contains(String.valueOf(appWidgetId))) {
            WidgetPreferences.dailyNextPageWidgetIds.remove(String.valueOf(appWidgetId));
            pageIndex++;
        }
        reloadData();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        // The list always has five slots; positions beyond dayItems keep the layout's default
        // content.
        return 5;
    }

    @Override
    public RemoteViews getViewAt(int position) {

        // A fresh RemoteViews is built per row and also kept in itemViews, so getLoadingView can
        // hand back the latest row.
        itemViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_transparent_daily_item);

        if (position <= dayItems.size() - 1) {
            HourlyWeatherItem item = dayItems.get(position);
            if (item != null) {
                // item.time is in milliseconds and is shown as a short weekday name in the
                // forecast's zone.
                itemViews.setTextViewText(R.id.tv_day_item_widget_hourly, WeatherUtils.formatDateTime(item.time, timeZoneId, "EEE"));
                itemViews.setImageViewResource(R.id.iv_summary_item_widget_hourly, WeatherUtils.getIconResource(item.icon));
                if (units.equals("C")) {
                    // Stored temperatures are Fahrenheit, so Celsius needs conversion before
                    // rounding to a whole number.
                    itemViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.temperatureMax))));
                    itemViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.temperatureMin))));
                } else {
                    itemViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(item.temperatureMax)));
                    itemViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(item.temperatureMin)));
                }

            } else {

                // Null entries come from the no-data path of reloadData and show dashes with no
                // icon.
                itemViews.setTextViewText(R.id.tv_day_item_widget_hourly, "--");

                itemViews.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);

                itemViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
                itemViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, "--");
            }
        }

        // These extras are merged into the pending intent template that the provider sets on the
        // list, so a tap carries this widget's address name and id.
        Intent fillInIntent = new Intent();
        fillInIntent.putExtra("ADDRESS_NAME", addressName);
        fillInIntent.putExtra("ADDRESS_ID", addressId);
        itemViews.setOnClickFillInIntent(R.id.ll_item_widget_hourly, fillInIntent);
        return itemViews;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returns the last row built, or null before any row exists, in which case the system
        // shows its default loading view.
        return itemViews;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private HourlyWeatherItem toDayItem(DataDay dataDay) {
        HourlyWeatherItem item = new HourlyWeatherItem();
        item.icon = dataDay.getIcon();
        // Daily times arrive in seconds; rows need milliseconds for formatting.
        item.time = dataDay.getTime() * 1000;
        item.temperatureMin = dataDay.getTemperatureMin();
        item.temperatureMax = dataDay.getTemperatureMax();
        return item;
    }

    private void reloadData() {

        int widgetAddressPosition = WidgetPreferences.getWidgetAddressPosition(context, appWidgetId);
        Address address = addressResolver.resolveAddress(context, widgetAddressPosition, appWidgetId);
        String latLng = address == null ? null : address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();

        // Weather is looked up by a "lat,lng" string; with no address, no lookup is made.
        WeatherEntity weatherEntity = address == null ? null : ApplicationModules.getInstants().getWeatherData(context, latLng);
        // New rows are collected in items and appended to dayItems only after paging is worked
        // out.
        dayItems.clear();
        List<HourlyWeatherItem> items = new ArrayList<>();
        if (weatherEntity != null && address != null) {
            timeZoneId = weatherEntity.getTimezone();
            addressName = address.getFormatted_address();
            // Pages of five days; start over at the first page once the data runs out
            if ((pageIndex - 1) * 5 >= weatherEntity.getDaily().getData().size()) {
                pageIndex = 0;
            }
            // With 8 days, page 2 would start at 10, which is past the end, so paging returns to
            // 0.
            if (pageIndex * 5 >= weatherEntity.getDaily().getData().size()) {
                pageIndex = 0;
            }
            int start = pageIndex * 5;
            int end = (pageIndex + 1) * 5;

            // The final page is shifted back to end at the last entry, but not below 0. With 8
            // days, page 1 becomes start 3, end 10, giving indexes 3..7; with 3 days, start stays 0.
            if (end >= weatherEntity.getDaily().getData().size()) {
                start = Math.max(0, start - (end - weatherEntity.getDaily().getData().size()));
            }

            for (int i = start; i <= end; i++) {
                // Page 0 with 8 days yields indexes 0..5, and
                // only five are shown.
                if (i < weatherEntity.getDaily().getData().size()) {
                    items.add(toDayItem(weatherEntity.getDaily().getData().get(i)));
                }
            }
        } else {
            // Six null entries stand in for rows; getViewAt draws dashes for the first five.
            pageIndex = 0;
            for (int i = 0; i <= 5; i++) {
                items.add(null);
            }
        }
        dayItems.addAll(items);
    }
}
