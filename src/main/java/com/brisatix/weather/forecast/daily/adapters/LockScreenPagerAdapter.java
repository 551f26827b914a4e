/*
 * Drives the two-page ViewPager that a lock-screen Service shows. Page 0 is a clock and summary
 * banner with an unlock bar and a settings menu, and page 1 is a detailed weather page with hourly
 * and daily lists. Both pages are bound from the shared weather, title and timeOffset fields,
 * which the constructor and updateViews set. The pages array keeps the inflated views so
 * updateViews can bind them again without inflating. A minute-tick receiver and the global
 * notifier listeners, both registered in the constructor, call updateTime, which writes into the
 * clock views that bindDetails captured; the owner must call unregisterTimeReceiver to end them.
 */
package com.brisatix.weather.forecast.daily.adapters;

import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.models.Precipitation;
import com.brisatix.weather.forecast.daily.models.weather.Currently;
import com.brisatix.weather.forecast.daily.models.weather.DataDay;
import com.brisatix.weather.forecast.daily.models.weather.DataHour;
import com.brisatix.weather.forecast.daily.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.daily.service.LockScreen;
import com.brisatix.weather.forecast.daily.utils.LockScreenHelper;
import com.brisatix.weather.forecast.daily.utils.NotificationChecker;
import com.brisatix.weather.forecast.daily.utils.NotificationUtils;
import com.brisatix.weather.forecast.daily.utils.TimeFormatter;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.weather.AppGlobals;
import com.brisatix.weather.forecast.daily.weather.customview.UnlockBar;
import com.brisatix.weather.forecast.daily.weather.events.screen.ScreenStateListener;
import com.brisatix.weather.forecast.daily.weather.events.time.TimeTickListener;
import com.brisatix.weather.forecast.daily.weather.events.update.WeatherUpdateListener;
import com.brisatix.weather.forecast.daily.weather.indicator.ActionListener;
import com.brisatix.weather.forecast.daily.weather.listeners.ItemActionListener;
import com.brisatix.weather.forecast.daily.weather.listeners.ItemTouchListener;
import com.forecast.brisatix.R;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Also serves as the item-touch listener passed to each HourlyForecastAdapter, so touches on
 * hourly items reach onItemTouch.
 */
public class LockScreenPagerAdapter extends PagerAdapter implements ItemTouchListener, TimeTickListener, ScreenStateListener, WeatherUpdateListener {
    /**
     * May be null. In that case bindHome binds nothing, and bindDetails only wires the listeners.
     */
    private WeatherEntity weather;
    /**
     * Shown as the place name on both pages. updateViews replaces it with the formatted address of
     * new weather.
     */
    private String title;
    private LockScreenCallback callback;
    private Context context;
    /**
     * Receives closeLockScreen and the intercept requests. Some call sites check it for null and
     * others do not.
     */
    private ActionListener indicatorListener;
    /**
     * Decides whether the notification toggle in the settings menu is clickable and whether Done
     * saves that setting.
     */
    private NotificationChecker notificationChecker;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Set to page 0's hour view in bindDetails, together with ampmText. Until then updateTime does
     * nothing.
     */
    private TextView timeText;
    private ViewPager pager;
    private ItemActionListener itemListener;
    private TextView ampmText;
    /**
     * Milliseconds added when sunrise, sunset and hourly times are formatted. If the offset is not
     * a number, the previous value (initially 0) is kept.
     */
    private int timeOffset = 0;
    /**
     * Indexed by pager position and filled in instantiateItem. destroyItem does not clear the
     * entries, so updateViews binds the last view inflated for each position.
     */
    private View[] pages = new View[2];

    /**
     * The Service context is used for the tick receiver, the preferences and the system-alert
     * dialog, because no Activity is involved.
     */
    public LockScreenPagerAdapter(Service context, WeatherEntity weatherEntity, String title,
                                  ItemActionListener itemActionListener, LockScreenCallback callback,
                                  ActionListener actionIndicatorListener,
                                  NotificationChecker notificationChecker, ViewPager pager) {
        this.context = context;
        this.weather = weatherEntity;
        this.itemListener = itemActionListener;
        this.callback = callback;
        this.indicatorListener = actionIndicatorListener;
        this.title = title;
        // These registrations are undone in unregisterTimeReceiver.
        AppGlobals.TemperatureUnitNotifier.addListener(this);
        AppGlobals.WindSpeedUnitNotifier.addListener(this);
        AppGlobals.TimeNotifier.addListener(this);
        this.notificationChecker = notificationChecker;
        this.pager = pager;
        // ACTION_TIME_TICK is delivered once a minute and can only be received by a receiver
        // registered at runtime, as this one is.
        this.context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        if (weatherEntity != null)
            try {
                // offset is given in hours, converted here to milliseconds
                float offsetHours = Float.parseFloat(weatherEntity.getOffset());
                // Example: an offset of "-7" gives -7 × 3600 × 1000 = -25,200,000 ms, and "5.5"
                // gives 19,800,000 ms.
                timeOffset = (int) (offsetHours * 60.0F * 60.0F * 1000.0F);
            } catch (NumberFormatException e) {
            }
    }

    public void unregisterTimeReceiver() {
        // Runs when the overlay closes, so the constructor's notifier registrations end here too.
        AppGlobals.TemperatureUnitNotifier.removeListener(this);
        AppGlobals.WindSpeedUnitNotifier.removeListener(this);
        AppGlobals.TimeNotifier.removeListener(this);
        try {
            // unregisterReceiver throws if the receiver is not registered. The exception is
            // caught, so a second call only prints a stack trace.
            context.unregisterReceiver(timeTickReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        // Fixed at two, matching the size of the pages array and the two cases in instantiateItem.
        return 2;
    }

    @Override
    public void onItemTouch(View view, int position) {
        // Calling this on the pager keeps the pager and its ancestors from intercepting the
        // current gesture, so a horizontal drag on an hourly item scrolls the list instead of
        // flipping pages.
        pager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // This plain View is returned only for positions other than 0 and 1, and it is never added
        // to the container.
        View view = new View(context);
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (position) {
            case 0:
                // Inflating with a null root drops the root layout params from the XML. The index
                // passed to addView places the banner first among the container's children.
                view = inflater.inflate(R.layout.fragment_lock_screen_banner, null);
                assert view != null;
                container.addView(view, 0);
                // The view is stored before binding so that later updateViews calls can reach it.
                // Each bind gets a fresh holder.
                pages[0] = view;
                bindDetails(view, new LockScreenHolder());
                break;
            case 1:
                view = inflater.inflate(R.layout.fragment_lock_screen_home, null);
                assert view != null;
                container.addView(view, 1);
                pages[1] = view;
                bindHome(view, new LockScreenHolder());
                break;
            default:
                break;
        }
        return view;
    }

    /**
     * Takes the refreshed weather and binds both pages again. A null weather keeps the last one.
     */
    public void updateViews(WeatherEntity weatherEntity) {
        if (weatherEntity != null) {
            weather = weatherEntity;
            // The title passed to the constructor is replaced here, so after an update both pages
            // show the formatted address.
            title = weatherEntity.getAddressFormatted();
            try {
                // Example: "3" becomes 10,800,000 ms. On a parse failure the old offset stays,
                // while weather and title are still replaced.
                timeOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60.0F * 60.0F * 1000.0F);
            } catch (NumberFormatException e) {
            }
        }
        // Only pages that have already been inflated are bound again. A position not yet
        // instantiated gets bound in instantiateItem.
        if (pages[0] != null)
            bindDetails(pages[0], new LockScreenHolder());
        if (pages[1] != null)
            bindHome(pages[1], new LockScreenHolder());
    }

    /**
     * Fills the detail page from weather, title and timeOffset. It assumes that currently, daily
     * and hourly data are present and that daily has at least one entry. Nothing here is wrapped
     * in a try, so a failure propagates to instantiateItem or updateViews.
     */
    private void bindHome(View view, LockScreenHolder holder) {
        if (weather != null) {
            int resourceId = WeatherUtils.getIconResource(weather.getCurrently().getIcon());
            // A summary containing "Humid" overrides the mapped icon with the humidity drawable,
            // for both the precipitation and the main weather image.
            if (weather.getCurrently().getSummary().contains("Humid")) {
                resourceId = R.drawable.humidity;
            }
            // Both settings are stored as strings. Boolean.parseBoolean is true only for "true" in
            // any case, so a missing or other value means Celsius and the 24-hour format.
            boolean useFahrenheit = Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean is12HourFormat = Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
            holder.topAdLayout = (LinearLayout) view.findViewById(R.id.ll_native_adview_lock_top);
            holder.bottomAdLayout = (LinearLayout) view.findViewById(R.id.ll_native_adview_lock_botton);
            holder.temperatureDetailsText = (TextView) view.findViewById(R.id.tv_temperature_lock_details);
            holder.temperatureTypeText = (TextView) view.findViewById(R.id.tv_type_temperature_details);
            holder.maxTemperatureDetailsText = (TextView) view.findViewById(R.id.tv_temperature_max_lock_details);
            holder.minTemperatureDetailsText = (TextView) view.findViewById(R.id.tv_temperature_min_lock_details);
            holder.windDetailsText = (TextView) view.findViewById(R.id.tv_wind_details);
            holder.windSpeedDetailsText = (TextView) view.findViewById(R.id.tv_wind_speed_details);
            holder.summaryDetailsText = (TextView) view.findViewById(R.id.tv_summary_details);
            holder.precipTypeImage = (ImageView) view.findViewById(R.id.iv_precip_type_lock_details);
            holder.dayListView = (RecyclerView) view.findViewById(R.id.rv_day_lock_details);
            holder.hourListView = (RecyclerView) view.findViewById(R.id.rv_hour_lock_details);
            holder.nameText = (TextView) view.findViewById(R.id.tv_name_lock);
            holder.humidityText = (TextView) view.findViewById(R.id.tvHumidity);
            holder.precipitationText = (TextView) view.findViewById(R.id.tvPrecipitation);
            holder.willHomeText = (TextView) view.findViewById(R.id.tvWillHome);
            holder.sunriseText = (TextView) view.findViewById(R.id.tvSunrise);
            holder.dewPointText = (TextView) view.findViewById(R.id.tvDewPoint);
            holder.cloudCoverText = (TextView) view.findViewById(R.id.tvCloudCover);
            holder.pressureText = (TextView) view.findViewById(R.id.tvPressure);
            holder.sunsetText = (TextView) view.findViewById(R.id.tvSunset);
            holder.chanceOfRainText = (TextView) view.findViewById(R.id.tv_chance_of_rain);
            holder.uvIndexText = (TextView) view.findViewById(R.id.tv_uv_index);
            holder.moonPhasesText = (TextView) view.findViewById(R.id.tv_moon_phases);
            holder.moonPhasesImage = (ImageView) view.findViewById(R.id.iv_moon_phases);
            holder.weatherImage = (ImageView) view.findViewById(R.id.ivWeatherHome);
            holder.shareImage = (ImageView) view.findViewById(R.id.iv_share_details_lock);
            holder.rateImage = (ImageView) view.findViewById(R.id.iv_rate_details_lock);
            Currently currently = weather.getCurrently();
            ArrayList<DataDay> dayList = weather.getDaily().getData();
            ArrayList<DataHour> hourList = weather.getHourly().getData();
            // The first daily entry is treated as today. It supplies min/max, moon phase, sunrise
            // and sunset.
            DataDay dataDay = weather.getDaily().getData().get(0);
            String timeZone = weather.getTimezone();
            holder.nameText.setText(title);
            holder.nameText.setSelected(true);
            // Share and rate both hand the tapped view to itemListener with true and leave the
            // action to it.
            holder.shareImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemListener.onViewClick(v, true);
                }
            });
            holder.rateImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemListener.onViewClick(v, true);
                }
            });
            // Cloud cover and humidity are fractions shown as rounded percents, e.g. 0.634 becomes
            // "63 %".
            holder.cloudCoverText.setText(String.valueOf(Math.round(currently.getCloudCover() * 100)) + " %");
            holder.precipTypeImage.setImageResource(resourceId);
            holder.weatherImage.setImageResource(resourceId);
            holder.humidityText.setText(String.valueOf(Math.round(currently.getHumidity() * 100)) + " %");
            holder.pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_mbar));
            // The dew point is shown as stored when Fahrenheit is chosen, and converted through
            // fahrenheitToCelsius otherwise.
            if (useFahrenheit) {
                holder.dewPointText.setText(String.valueOf(Math.round(currently.getDewPoint())));
            } else {
                holder.dewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))));
            }
            holder.summaryDetailsText.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
            holder.windDetailsText.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), context));
            holder.uvIndexText.setText(WeatherUtils.getUvIndexLevel(context, currently.getUvIndex()));
            // The moon phase arrives as a string and is parsed with Double.parseDouble. A
            // non-numeric value throws out of bindHome.
            holder.moonPhasesText.setText(WeatherUtils.getMoonPhaseName(
                    Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase()), context));
            holder.moonPhasesImage.setImageResource(WeatherUtils.getMoonPhaseIcon(
                    Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));

            // Builds the chance-of-rain text. A type and probability "0.35" give "(<type name>)
            // 35%". With no type and a null probability the text is " 0%", which trim turns into
            // "0%". The int cast truncates, so "0.999" gives 99.
            StringBuilder builderPrecip = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, currently.getPrecipType()))
                builderPrecip.append("(").append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType())).append(")");
            try {
                builderPrecip.append(" ").
                        append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                // A probability that is not a number is shown as 0.
                builderPrecip.append(" 0");
            }
            builderPrecip.append("%");
            holder.chanceOfRainText.setText(builderPrecip.toString().trim());
            if (!is12HourFormat) {
                // Sunrise and sunset are in seconds, so they are multiplied by 1000 to get
                // milliseconds. timeOffset shifts them to the location's time, and the pattern
                // follows the 12-hour setting.
                holder.sunriseText.setText(TimeFormatter.formatTime(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
                holder.sunsetText.setText(TimeFormatter.formatTime(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));
            } else {
                holder.sunriseText.setText(TimeFormatter.formatTime(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a"));
                holder.sunsetText.setText(TimeFormatter.formatTime(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a"));
            }
            // At least one integer digit and up to six fraction digits, with trailing zeros
            // dropped: 0.25 becomes "0.25" and 2.0 becomes "2".
            DecimalFormat decimalFormat = new DecimalFormat("#0.######");
            holder.windSpeedDetailsText.setText(WeatherUtils.formatWindSpeed(context, currently.getWindSpeed()));
            // The unit defaults to mm. For mm the intensity passes through toMm first; any other
            // stored unit shows the raw value with the inch label.
            String precipString = SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());
            if (precipString.equals(Precipitation.mm.toString())) {
                holder.precipitationText.setText(String.valueOf(decimalFormat.format(WeatherUtils.toMm(currently.getPrecipIntensity()))
                        + " " + context.getString(R.string.unit_mm)));
            } else {
                holder.precipitationText.setText(decimalFormat.format(currently.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }
            // In both branches the values are rounded to whole degrees and the unit letter "f" or
            // "c" is set next to the current temperature.
            if (useFahrenheit) {
                holder.willHomeText.setText(Math.round(currently.getApparentTemperature()) + "");
                holder.temperatureTypeText.setText("f");
                holder.temperatureDetailsText.setText(Math.round(currently.getTemperature()) + "");
                holder.minTemperatureDetailsText.setText(Math.round(dataDay.getTemperatureMin()) + "");
                holder.maxTemperatureDetailsText.setText(Math.round(dataDay.getTemperatureMax()) + "");
            } else {
                holder.willHomeText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())) + "");
                holder.temperatureTypeText.setText("c");
                if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 &
                        Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                    holder.temperatureDetailsText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");//current temp
                } else {
                    holder.temperatureDetailsText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");//current temp
                }
                holder.minTemperatureDetailsText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin())) + "");//lowest temp
                holder.maxTemperatureDetailsText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax())) + "");//highest temp
            }
            // Passing this as the touch listener routes hourly item touches to onItemTouch. The
            // list scrolls horizontally.
            HourlyForecastAdapter hourlyForecastAdapter = new HourlyForecastAdapter(
                    context, hourList, timeOffset, useFahrenheit, is12HourFormat, null, this);
            LinearLayoutManager hourLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            holder.hourListView.setLayoutManager(hourLayoutManager);
            holder.hourListView.setItemAnimator(new DefaultItemAnimator());
            holder.hourListView.setAdapter(hourlyForecastAdapter);
            hourlyForecastAdapter.notifyDataSetChanged();
            // The daily adapter gets the timezone name, not timeOffset, along with the unit flag.
            DayForecastAdapter adapter = new DayForecastAdapter(context, dayList, timeZone, useFahrenheit, null, null);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            holder.dayListView.setLayoutManager(layoutManager);
            holder.dayListView.setItemAnimator(new DefaultItemAnimator());
            // Nested scrolling is off so the daily list moves with its page. On API 23 and above
            // it is given a minimum height of 600 pixels.
            holder.dayListView.setNestedScrollingEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.dayListView.setMinimumHeight(600);
            }
            holder.dayListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // Any touch on the hourly list first asks the indicator listener to keep the pager
            // from intercepting. The event is then handed to the list's own onTouchEvent and its
            // result is returned.
            holder.hourListView.setOnTouchListener((v, event) -> {
                if (indicatorListener != null) indicatorListener.disallowPagerIntercept();
                return holder.hourListView.onTouchEvent(event);
            });
        }
    }

    /**
     * The whole body sits in one try. Any failure leaves the remaining views of this page unbound
     * and is logged.
     */
    private void bindDetails(View view, final LockScreenHolder holder) {
        try {
            boolean useFahrenheit = Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean is12Hour = Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
            holder.summaryText = view.findViewById(R.id.tv_summary_lock);
            holder.typeTemperatureText = view.findViewById(R.id.tv_type_temperate_lock);
            holder.hourTimeText = view.findViewById(R.id.tv_time_hour_lock);
            holder.typeTimeText = view.findViewById(R.id.tv_type_time_lock_home);
            holder.dayTimeText = view.findViewById(R.id.tv_time_day_lock);
            holder.temperatureText = view.findViewById(R.id.tv_temperature_lock);
            holder.maxTemperatureText = view.findViewById(R.id.tv_temperature_max_lock);
            holder.minTemperatureText = view.findViewById(R.id.tv_temperature_min_lock);
            holder.windSpeedText = view.findViewById(R.id.tv_wind_speed);
            holder.thumbnailImage = view.findViewById(R.id.iv_thumbnail_weather);
            holder.weatherHourListView = view.findViewById(R.id.rv_hour_weather);
            holder.settingsImage = view.findViewById(R.id.iv_setting_lock);
            holder.cameraImage = view.findViewById(R.id.iv_camera_lock);
            holder.addressText = view.findViewById(R.id.tv_address_lock);
            holder.unlockBar = view.findViewById(R.id.iv_unlock);
            // Captured here so updateTime and the tick receiver always write into the most
            // recently bound banner.
            timeText = holder.hourTimeText;
            ampmText = holder.typeTimeText;
            // Resets the bar on every bind, so a view that is bound again starts from the locked
            // position.
            holder.unlockBar.reset();
            holder.unlockBar.setOnUnlockListener(new UnlockBar.UnlockListener() {
                @Override
                public void onUnlock() {
                    if (indicatorListener != null)
                        indicatorListener.closeLockScreen();
                }
            });
            holder.unlockBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Asks the indicator listener to stop swipe interception while the bar is
                    // dragged. Returning false lets the bar handle the event itself.
                    indicatorListener.disallowSwipeIntercept();
                    return false;
                }
            });
            holder.settingsImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemListener.onViewClick(v, true);
                    // The menu dialog lives on this holder. Because every bind creates a new
                    // holder, a new dialog is built after each rebind.
                    showLockMenu(holder, v);
                }
            });
            holder.cameraImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemListener.onViewClick(v, true);
                }
            });
            // Without weather, only the listeners above are wired, and the texts keep whatever
            // they showed before.
            if (weather != null) {
                Currently currently = weather.getCurrently();
                DataDay dataDay = weather.getDaily().getData().get(0);
                int resourceId = WeatherUtils.getIconResource(currently.getIcon());
                if (currently.getSummary().contains("Humid")) {
                    resourceId = R.drawable.humidity;
                }
                holder.unlockBar.setContentDescription("Gif");
                holder.addressText.setText(title);
                holder.dayTimeText.setText(TimeFormatter.getCurrentDate(context));
                holder.summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
                holder.thumbnailImage.setImageResource(resourceId);
                // Fills the clock immediately rather than waiting up to a minute for the next
                // tick.
                updateTime();
                holder.windSpeedText.setText(WeatherUtils.formatWindSpeed(context, currently.getWindSpeed()));
                if (useFahrenheit) {
                    holder.temperatureText.setText(Math.round(currently.getTemperature()) + ""); //current temp
                    holder.minTemperatureText.setText(Math.round(dataDay.getTemperatureMin()) + "");
                    holder.maxTemperatureText.setText(Math.round(dataDay.getTemperatureMax()) + "");
                    holder.typeTemperatureText.setText("f");
                } else {
                    holder.typeTemperatureText.setText("c");
                    if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                        holder.temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");//current temp
                    } else {
                        holder.temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");//current temp
                    }
                    holder.minTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin())) + "");//lowest temp
                    holder.maxTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax())) + "");//highest temp
                }
                ArrayList<DataHour> hourList = weather.getHourly().getData();
                // Same horizontal hourly list as on the detail page, with item touches also routed
                // to onItemTouch.
                HourlyForecastAdapter hourlyForecastAdapter = new HourlyForecastAdapter(context, hourList, timeOffset, useFahrenheit, is12Hour, null, this);
                LinearLayoutManager hourLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                holder.weatherHourListView.setLayoutManager(hourLayoutManager);
                holder.weatherHourListView.setItemAnimator(new DefaultItemAnimator());
                holder.weatherHourListView.setAdapter(hourlyForecastAdapter);
                hourlyForecastAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Builds the settings dialog once per holder and then reuses it. The toggles are reloaded from
     * preferences each time it opens, so edits left without Done are dropped. requestFeature must
     * come before setContentView, and TYPE_SYSTEM_ALERT lets the dialog show from a Service
     * context, which needs the overlay permission.
     */
    private void showLockMenu(LockScreenHolder holder, View view) {
        if (holder.dialog == null) {
            holder.dialog = new Dialog(context);
            holder.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            LayoutInflater inflater = (LayoutInflater) context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.dialog_rename, null);
            holder.dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            holder.dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            holder.dialog.setContentView(v);
            holder.dialog.setCancelable(true);
            WeatherUtils.resizeDialogView(context, v, 90, -1);
        }
        ToggleButton tgLock = holder.dialog.findViewById(R.id.tg_lock_screen_menu);
        ToggleButton tgNotification = holder.dialog.findViewById(R.id.tg_notifi_screen_menu);
        TextView tvDone = holder.dialog.findViewById(R.id.tvDoneLock);
        // The notification setting is stored as a string "true"/"false", while the lock-screen
        // setting uses the boolean store.
        tgNotification.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_NOTIFICATION", context)));
        tgLock.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
        // The notification toggle can only be changed when the checker reports that notifications
        // are enabled.
        if (notificationChecker.isNotificationEnabled()) {
            tgNotification.setClickable(true);
        } else {
            tgNotification.setClickable(false);
        }
        // Order on Done: tell the listener, dismiss, send the unlock broadcast, then save. With
        // notifications disabled the saved notification value is left alone and a toast is shown.
        // Turning the lock toggle off saves false, stops the service and closes the overlay.
        // Leaving it on changes nothing.
        tvDone.setOnClickListener(v -> {
            itemListener.onViewClick(v, false);
            holder.dialog.dismiss();
            sendUnlockBroadcast();
            if (notificationChecker.isNotificationEnabled()) {
                if (tgNotification.isChecked()) {
                    NotificationUtils.enableDailyNotification(context);
                    // Ghi den SharedPreference
                    preferenceHelper.saveStringSPR("KEY_NOTIFICATION", "true", context);
                } else {
                    NotificationUtils.disableDailyNotification(context);
                    // Ghi den SharedPreference
                    preferenceHelper.saveStringSPR("KEY_NOTIFICATION", "false", context);
                }
            } else {
                Toast.makeText(context, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }
            if (!tgLock.isChecked()) {
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                stopLockService();
                indicatorListener.closeLockScreen();
            }
        });
        holder.dialog.show();
    }

    /**
     * Stops both the LockScreen service and the helper's own lock handling, so the overlay does
     * not come back.
     */
    private void stopLockService() {
        context.stopService(new Intent(context, LockScreen.class));
        LockScreenHelper.getInstance().stop(context);
    }

    private void sendUnlockBroadcast() {
        // Sends an implicit broadcast with a custom action. Whatever listens for it is registered
        // outside this adapter.
        context.sendBroadcast(new Intent("com.forecast.brisatix.unlock"));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so identity comparison is
        // enough.
        return view == ((View) object);
    }

    /**
     * The screen-state callbacks are accepted but do nothing.
     */
    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {

    }

    /**
     * Holds the views found by findViewById during a single bind. Each page fills only its own
     * subset, and dialog is created lazily by showLockMenu.
     */
    private class LockScreenHolder {
        TextView summaryText;
        ImageView rateImage;
        ImageView shareImage;
        TextView uvIndexText;
        TextView moonPhasesText;
        TextView chanceOfRainText;
        ImageView precipTypeImage;
        RecyclerView dayListView;
        RecyclerView hourListView;
        TextView humidityText;
        TextView precipitationText;
        TextView willHomeText;
        TextView sunriseText;
        TextView dewPointText;
        TextView cloudCoverText;
        TextView pressureText;
        TextView sunsetText;
        TextView windSpeedDetailsText;
        ImageView weatherImage;
        TextView windDetailsText;
        TextView summaryDetailsText;
        ImageView moonPhasesImage;
        RecyclerView weatherHourListView;
        TextView nameText;
        TextView hourTimeText;
        TextView temperatureDetailsText;
        TextView temperatureTypeText;
        TextView maxTemperatureDetailsText;
        TextView minTemperatureDetailsText;
        ImageView settingsImage;
        ImageView cameraImage;
        TextView typeTimeText;
        TextView windSpeedText;
        TextView dayTimeText;
        TextView temperatureText;
        TextView maxTemperatureText;
        TextView minTemperatureText;
        TextView typeTemperatureText;
        UnlockBar unlockBar;
        TextView addressText;
        ImageView thumbnailImage;
        LinearLayout topAdLayout;
        LinearLayout bottomAdLayout;
        private Dialog dialog;
    }

    /**
     * Registered in the constructor without a handler, so onReceive runs on the main thread and
     * may set text directly.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LockScreenPagerAdapter.this.updateTime();
        }
    };

    /**
     * Shows the device's current time, not shifted by timeOffset. In 12-hour mode 14:05 becomes
     * "02:05" plus a locale-dependent marker such as "PM". In 24-hour mode the marker view is
     * cleared. Until bindDetails sets both views, this does nothing.
     */
    @Override
    public void updateTime() {
        if (timeText != null && ampmText != null) {
            try {
                boolean is12Hour = Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
                if (!is12Hour) {
                    timeText.setText(UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    ampmText.setText("");
                } else {
                    String time = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
                    String ampm = UtilsLib.getDateTime(System.currentTimeMillis(), "a");
                    timeText.setText(time);
                    ampmText.setText(ampm);
                }
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }
        }
    }

    /**
     * Declares no methods. The adapter only keeps the instance passed to the constructor.
     */
    public interface LockScreenCallback {

    }

}
