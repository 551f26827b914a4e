/*
 * Builds and shows three popup dialogs of weather details: the current conditions, a fuller
 * current-detail sheet, and a single day or hour item. Each public show method inflates its own
 * layout the first time it runs and keeps the found views in fields. On every call it refills
 * those views from a model, converting units according to stored preferences, detaches the reused
 * view from any earlier dialog, and shows it in a new untitled Dialog that spans the full width
 * and is centered. Model temperatures are treated as Fahrenheit and converted only when the
 * Celsius setting is active. The two boolean helpers read the temperature-unit and clock-format
 * settings.
 */
package com.brisatix.weather.forecast.daily.fragments;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisatix.weather.forecast.daily.utils.TimeFormatter;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.models.Precipitation;
import com.brisatix.weather.forecast.daily.models.Pressure;
import com.brisatix.weather.forecast.daily.models.WindSpeed;
import com.brisatix.weather.forecast.daily.models.weather.Currently;
import com.brisatix.weather.forecast.daily.models.weather.DataDay;
import com.brisatix.weather.forecast.daily.models.weather.DataHour;
import com.brisatix.weather.forecast.daily.models.weather.WeatherEntity;
import com.forecast.brisatix.R;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.text.DecimalFormat;

/**
 * An instance holds inflated views across calls, so repeated calls on the same instance reuse one
 * view tree per dialog kind. Views are inflated with the Context of the first call and are kept
 * even when later calls pass a different Context. All view work must happen on the Android main
 * thread.
 */
public class WeatherDetailDialogs {

    /**
     * Root of the current-conditions layout. It stays null until the first showCurrently call
     * inflates it, and it is reused afterwards.
     */
    private View currentlyView;
    private TextView dateText;
    private TextView hourText;
    private TextView temperatureText;
    private TextView typeTemperatureText;
    private TextView maxTemperatureText;
    private TextView minTemperatureText;
    private TextView windText;
    private TextView rainProbabilityText;
    private TextView summaryText;
    private ImageView summaryIcon;
    private ImageView dialogCloseIcon;
    private View currentlyContainer;
    /**
     * Root of the detail-sheet layout, inflated lazily by showWeatherDetail and reused on later
     * calls.
     */
    private View weatherDetailView;
    private TextView humidityText;
    private TextView chanceOfRainText;
    private TextView precipitationText;
    private TextView apparentTemperatureText;
    private TextView sunriseText;
    private TextView dewPointText;
    private TextView cloudCoverText;
    private TextView uvIndexText;
    private TextView pressureText;
    private TextView sunsetText;
    private TextView moonPhasesText;
    private ImageView weatherHomeIcon;
    /**
     * The package-private fields prefixed hourly belong to the item dialog. That dialog serves
     * both day and hour data, so the prefix does not limit them to hourly use.
     */
    TextView hourlyTypeTemperatureText;
    private ImageView moonPhaseIcon;
    private ImageView detailCloseIcon;
    /**
     * Root of the shared day/hour item layout, inflated lazily by showDayOrHourItem and reused for
     * both modes.
     */
    private View hourlyItemView;
    TextView hourlySummaryText;
    TextView hourlyTimeText;
    TextView hourlyDateText;
    TextView hourlyHumidityText;
    TextView hourlyRainChanceText;
    TextView hourlyPrecipitationText;
    TextView hourlyWindText;
    TextView hourlyApparentTempText;
    TextView hourlyDewPointText;
    TextView hourlyCloudCoverText;
    TextView hourlyPressureText;
    TextView hourlyTemperatureText;
    TextView hourlyMinTempText;
    TextView hourlyMaxTempText;
    TextView hourlyWindDirectionText;
    TextView hourlyOzoneText;
    TextView hourlyDayText;
    TextView hourlyUvIndexText;
    TextView hourlySunriseText;
    TextView hourlySunsetText;
    TextView hourlyMoonPhaseText;
    ImageView hourlyWeatherIcon;
    LinearLayout hourlyTemperatureLayout;
    LinearLayout hourlyMinMaxLayout;
    View hourlyCloseIcon;

    /**
     * Fills the current-conditions popup from currently and shows it. Today's low and high come
     * from dataDay, and offset is passed to TimeFormatter to format the date and hour. Any
     * exception inside the try, including null model fields, is printed, and the dialog is then
     * not shown.
     */
    public void showCurrently(Context context, Currently currently, int offset, DataDay dataDay) {
        // The view lookups run only once. Later calls assume every cached field is still bound to
        // this same currentlyView.
        if (currentlyView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            currentlyView = inflater.inflate(R.layout.dialog_detail_currently, null);
            dateText = currentlyView.findViewById(R.id.tvDate);
            hourText = currentlyView.findViewById(R.id.tvHour);
            temperatureText = currentlyView.findViewById(R.id.tvTemperature);
            typeTemperatureText = currentlyView.findViewById(R.id.tvTypeTemperature);
            maxTemperatureText = currentlyView.findViewById(R.id.tvMaxTemperature);
            minTemperatureText = currentlyView.findViewById(R.id.tvMinTemperature);
            rainProbabilityText = currentlyView.findViewById(R.id.tv_rain_probability);
            windText = currentlyView.findViewById(R.id.tvWind);
            summaryText = currentlyView.findViewById(R.id.tvSummary);
            summaryIcon = currentlyView.findViewById(R.id.iv_summary);
            dialogCloseIcon = currentlyView.findViewById(R.id.iv_close_dialog);
            currentlyContainer = currentlyView.findViewById(R.id.rl_dialog_container);
        }

        try {

            // A view can have only one parent. On a second call the cached view still sits inside
            // the previous dialog's content frame, and removing it there lets setContentView
            // attach it again without an IllegalStateException.
            if (currentlyView.getParent() != null) {
                ((ViewGroup) currentlyView.getParent()).removeAllViews();
            }

            // The icon is normally derived from the model's icon key. Any summary containing
            // "Humid" (case-sensitive) overrides it with the humidity drawable.
            int iconId = WeatherUtils.getIconResource(currently.getIcon());
            if (currently.getSummary().contains("Humid")) {
                iconId = R.drawable.humidity;
            }

            summaryIcon.setImageResource(iconId);
            // The model time is in seconds and is multiplied to milliseconds. The L suffix makes
            // the product a long, so an int seconds value cannot overflow. The date pattern gives,
            // for example, a weekday abbreviation followed by month/day/year.
            dateText.setText(TimeFormatter.formatTime(currently.getTime() * 1000L, offset, "EEE.MM/dd/yyyy"));
            hourText.setText(TimeFormatter.formatTime(currently.getTime() * 1000L, offset, "HH:mm"));
            summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
            // In Fahrenheit mode the raw values are rounded and shown with "F". Otherwise each
            // value is converted first, for example 50.0 °F becomes 10 °C, and the unit is shown
            // as "C".
            if (isFahrenheitUnit(context)) {
                temperatureText.setText(Math.round(currently.getTemperature()) + "");
                minTemperatureText.setText(Math.round(dataDay.getTemperatureMin()) + "");
                maxTemperatureText.setText(Math.round(dataDay.getTemperatureMax()) + "");
                typeTemperatureText.setText("F");
            } else {
                if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                    temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                } else {
                    temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                }
                // The low and high come from dataDay, not from currently, so the caller must pass
                // the day that contains the current time.
                minTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin())) + "");
                maxTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax())) + "");
                typeTemperatureText.setText("C");
            }

            // Builds text such as "(type) 50%". In this dialog the precipitation-type parenthesis
            // is always added, even when the type name is empty.
            StringBuilder chanceOfRain = new StringBuilder();
            chanceOfRain.append("(" + WeatherUtils.getPrecipTypeName(context, currently.getPrecipType()) + ")");
            // The probability is a string fraction that is parsed, scaled by 100 and truncated by
            // the int cast. "0.5" becomes 50 and null becomes 0. Unparseable text falls to the
            // catch below, which also shows 0.
            try {
                chanceOfRain.append(" " + ((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0"
                        : currently.getPrecipProbability()) * 100)));
            } catch (NumberFormatException e) {
                chanceOfRain.append(" 0");
            }
            chanceOfRain.append("%");
            // trim removes the leading space left when the type part produces nothing before the
            // number.
            rainProbabilityText.setText(chanceOfRain.toString().trim());

            StringBuilder sbWind = new StringBuilder();
            // The wind-unit preference defaults to Kmh when it is unset, and it is read again for
            // each comparison. The model speed is converted for km/h, m/s, knots and ft/s. Any
            // other stored value shows the raw speed with the miles label.
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                sbWind.append(String.valueOf(Math.round(WeatherUtils.toKmh(currently.getWindSpeed()))));
                sbWind.append(" " + context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                sbWind.append(String.valueOf(Math.round(WeatherUtils.toMs(currently.getWindSpeed()))));
                sbWind.append(" " + context.getString(R.string.distance_ms));

            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                sbWind.append(String.valueOf(Math.round(WeatherUtils.toKnot(currently.getWindSpeed()))));
                sbWind.append(" " + context.getString(R.string.distance_knot));

            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                sbWind.append(String.valueOf(Math.round(WeatherUtils.toFts(currently.getWindSpeed()))));
                sbWind.append(" " + context.getString(R.string.distance_fts));
            } else {
                sbWind.append(String.valueOf(Math.round(currently.getWindSpeed())));
                sbWind.append(" " + context.getString(R.string.distance_mi));
            }
            // After the speed and unit label, a comma and the compass direction derived from the
            // wind bearing are appended.
            sbWind.append(", " + WeatherUtils.getWindDirection(currently.getWindBearing(), context));

            windText.setText(sbWind.toString());

            // A new Dialog is created on every call while the content view is reused. Earlier
            // Dialog objects are not kept by this class.
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(currentlyView);
            dialog.show();

            // The window attributes are copied and changed only after show(), because the window's
            // attributes are replaced here with full width, content height and centered gravity.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(layoutParams);
            // The listener is replaced on every call, so the close icon always dismisses the
            // dialog created most recently. An exception from dismiss is logged instead of
            // propagated.
            dialogCloseIcon.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                DebugLog.loge(e);
                            }
                        }
                    }
            );

        } catch (Exception e) {
            // Reached for any failure above. If it happens before dialog.show(), no dialog
            // appears, although some views may already hold new text.
            e.printStackTrace();
        }
    }

    /**
     * Fills the current-detail sheet and shows it. The conditions come from currently, while
     * sunrise, sunset and moon phase come from the first entry of weatherEntity's daily list. Any
     * failure inside the try, such as an empty daily list or a non-numeric moon phase, is logged,
     * and the dialog is then not shown.
     */
    public void showWeatherDetail(Context context, WeatherEntity weatherEntity, Currently currently, int offset) {
        if (weatherDetailView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            weatherDetailView = inflater.inflate(R.layout.dialog_weather_detail, null);
            humidityText = weatherDetailView.findViewById(R.id.tvHumidity);
            chanceOfRainText = weatherDetailView.findViewById(R.id.tv_chance_of_rain);
            precipitationText = weatherDetailView.findViewById(R.id.tvPrecipitation);
            apparentTemperatureText = weatherDetailView.findViewById(R.id.tvWillHome);
            sunriseText = weatherDetailView.findViewById(R.id.tvSunrise);
            dewPointText = weatherDetailView.findViewById(R.id.tvDewPoint);
            cloudCoverText = weatherDetailView.findViewById(R.id.tvCloudCover);
            uvIndexText = weatherDetailView.findViewById(R.id.tv_uv_index);

            pressureText = weatherDetailView.findViewById(R.id.tvPressure);
            sunsetText = weatherDetailView.findViewById(R.id.tvSunset);
            moonPhasesText = weatherDetailView.findViewById(R.id.tv_moon_phases);
            weatherHomeIcon = weatherDetailView.findViewById(R.id.ivWeatherHome);
            moonPhaseIcon = weatherDetailView.findViewById(R.id.iv_moon_phases);
            detailCloseIcon = weatherDetailView.findViewById(R.id.iv_close_dialog);
        }

        try {
            if (weatherDetailView.getParent() != null) {
                ((ViewGroup) weatherDetailView.getParent()).removeAllViews();
            }

            // This uses the same icon rule as showCurrently: the mapped icon key, replaced by the
            // humidity drawable when the summary contains "Humid".
            int iconId = WeatherUtils.getIconResource(currently.getIcon());
            if (currently.getSummary().contains("Humid")) {
                iconId = R.drawable.humidity;
            }

            // Cloud cover is a 0–1 fraction shown as a rounded percentage with no space, so 0.424
            // becomes "42%".
            cloudCoverText.setText(String.valueOf(Math.round(currently.getCloudCover() * 100.0)) + "%");
            weatherHomeIcon.setImageResource(iconId);
            humidityText.setText(String.valueOf(Math.round(currently.getHumidity() * 100.0)) + "%");
            // Dew point and feels-like temperature follow the same Fahrenheit/Celsius rule as the
            // main temperature. This sheet shows no unit letter.
            if (isFahrenheitUnit(context)) {
                dewPointText.setText(String.valueOf(Math.round(currently.getDewPoint())));
                apparentTemperatureText.setText(String.valueOf(Math.round(currently.getApparentTemperature())));
            } else {
                dewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))));
                apparentTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature()))));
            }
            // The pattern keeps at least one integer digit and up to six decimals, dropping
            // trailing zeros. 2.50 formats as "2.5", 0 as "0", and 0.1234567 as "0.123457".
            DecimalFormat decimalFormat = new DecimalFormat("#0.######");
            // The precipitation preference defaults to mm. In mm mode the intensity is converted
            // with toMm. Any other stored value shows the raw intensity with the inch label.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                precipitationText.setText(String.valueOf(decimalFormat.format(WeatherUtils.toMm(currently.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm) + ""));
            } else {
                precipitationText.setText(decimalFormat.format(currently.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }

            // The pressure preference defaults to mbar. mmHg and inHg are converted and rounded.
            // hPa and the fallback show the same rounded raw value and differ only in their unit
            // label.
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                pressureText.setText(String.valueOf(Math.round(WeatherUtils.toMmHg(currently.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                pressureText.setText(String.valueOf(Math.round(WeatherUtils.toInHg(currently.getPressure()))) + " " + context.getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }

            // The cast truncates, so a UV index of 6.8 shows as 6. The level text, however, is
            // computed from the unrounded 6.8.
            int uvIndex = (int) currently.getUvIndex();

            String uvText = WeatherUtils.getUvIndexLevel(context, currently.getUvIndex());

            uvIndexText.setText(uvIndex + " (" + uvText + ")");

            StringBuilder chanceOfRain = new StringBuilder();
            // Unlike showCurrently, the "(type)" prefix is omitted here when isPrecipTypeEmpty
            // reports no type. The text is then " 50%" until trim removes the leading space.
            if (!WeatherUtils.isPrecipTypeEmpty(context, currently.getPrecipType())) {
                chanceOfRain.append("(" + WeatherUtils.getPrecipTypeName(context, currently.getPrecipType()) + ")");
            }
            try {
                chanceOfRain.append(" " + ((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0"
                        : currently.getPrecipProbability()) * 100)));
            } catch (NumberFormatException e) {
                chanceOfRain.append(" 0");
            }
            chanceOfRain.append("%");

            chanceOfRainText.setText(chanceOfRain.toString().trim());
            // The preference selects a 24-hour "HH:mm" pattern or a 12-hour "hh:mm a" pattern.
            // When the setting is missing, is12HourFormat returns false and the 24-hour form is
            // used.
            if (!is12HourFormat(context)) {
                // The first daily entry is taken as the day for sunrise and sunset, and its times
                // are in seconds like the others. An empty list throws here and ends the method in
                // the catch before any dialog is shown.
                sunriseText.setText(TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, offset, "HH:mm"));
                sunsetText.setText(TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, offset, "HH:mm"));
            } else {
                sunriseText.setText(TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, offset, "hh:mm a"));
                sunsetText.setText(TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, offset, "hh:mm a"));
            }
            // The moon phase is stored as a string and parsed twice, once for the name and once
            // for the icon. A non-numeric value throws NumberFormatException, and a null value
            // throws NullPointerException.
            moonPhasesText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase()), context));
            moonPhaseIcon.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));

            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(weatherDetailView);
            dialog.show();

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(layoutParams);
            detailCloseIcon.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                DebugLog.loge(e);
                            }
                        }
                    }
            );

        } catch (Exception e) {
            // Unlike showCurrently's catch, this one reports through DebugLog.
            DebugLog.loge(e);
        }
    }

    /**
     * Fills the shared item dialog from dataDay when it is non-null, otherwise from dataHourly.
     * format is passed to formatDayName for the day's date, and moonPhase is used only in hour
     * mode because hour data carries no phase. This method has no try block, so parse or null
     * failures propagate to the caller.
     */
    public void showDayOrHourItem(Context context, DataDay dataDay, DataHour dataHourly, int offset, String format, String moonPhase) {
        if (hourlyItemView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            hourlyItemView = inflater.inflate(R.layout.dialog_weather_detail_item, null);
            hourlySummaryText = hourlyItemView.findViewById(R.id.tv_summary_item);
            hourlyTimeText = hourlyItemView.findViewById(R.id.tvTimeHour);
            hourlyDateText = hourlyItemView.findViewById(R.id.tvDateHourly);
            hourlyHumidityText = hourlyItemView.findViewById(R.id.tvHumidity);
            hourlyRainChanceText = hourlyItemView.findViewById(R.id.tv_chance_of_rain);
            hourlyPrecipitationText = hourlyItemView.findViewById(R.id.tvPrecipitation);
            hourlyWindText = hourlyItemView.findViewById(R.id.tvWidSpeed);
            hourlyApparentTempText = hourlyItemView.findViewById(R.id.tvWillChill);
            hourlyDewPointText = hourlyItemView.findViewById(R.id.tvDewPoint);
            hourlyCloudCoverText = hourlyItemView.findViewById(R.id.tvCloudCover);
            hourlyPressureText = hourlyItemView.findViewById(R.id.tvPressure);
            hourlyWeatherIcon = hourlyItemView.findViewById(R.id.ivWeather);
            hourlyTemperatureText = hourlyItemView.findViewById(R.id.tvTemperature);
            hourlyMinTempText = hourlyItemView.findViewById(R.id.tvMinTemperature);
            hourlyMaxTempText = hourlyItemView.findViewById(R.id.tvMaxTemperature);
            hourlyWindDirectionText = hourlyItemView.findViewById(R.id.tvWindDrect);
            hourlyDayText = hourlyItemView.findViewById(R.id.tvDay);
            hourlyTypeTemperatureText = hourlyItemView.findViewById(R.id.tvTypeTemperature);
            hourlyTemperatureLayout = hourlyItemView.findViewById(R.id.llTemperature);
            hourlyMinMaxLayout = hourlyItemView.findViewById(R.id.llMinMaxTemperature);
            hourlyOzoneText = hourlyItemView.findViewById(R.id.tv_ozone);
            hourlyUvIndexText = hourlyItemView.findViewById(R.id.tv_uv_index);
            hourlySunriseText = hourlyItemView.findViewById(R.id.tv_sunrise);
            hourlySunsetText = hourlyItemView.findViewById(R.id.tv_sunset);
            hourlyMoonPhaseText = hourlyItemView.findViewById(R.id.tv_moon_phases);
            hourlyCloseIcon = hourlyItemView.findViewById(R.id.iv_close_dialog);
        }

        // Precipitation keeps at most five decimals here, one fewer than in the detail sheet, so
        // 0.1234567 formats as "0.12346".
        DecimalFormat decimalFormat = new DecimalFormat("#0.#####");

        int iconId;

        // Day data wins when both arguments are non-null.
        if (dataDay != null) {
            // The sunrise and sunset rows are looked up on every call rather than cached. Because
            // the view is shared, every visibility below must be set explicitly, or a day dialog
            // would keep the hour layout left by the previous call, and the other way around.
            LinearLayout sunrise = hourlyItemView.findViewById(R.id.ll_sunrise);
            sunrise.setVisibility(View.VISIBLE);
            LinearLayout sunset = hourlyItemView.findViewById(R.id.ll_sunset);
            sunset.setVisibility(View.VISIBLE);
            hourlyDayText.setVisibility(View.VISIBLE);
            // Day mode hides the single-temperature block and shows the min/max block instead.
            hourlyTemperatureLayout.setVisibility(View.GONE);
            hourlyMinMaxLayout.setVisibility(View.VISIBLE);
            if (isFahrenheitUnit(context)) {
                // For a day, the "feels like" value is the day's maximum apparent temperature.
                hourlyApparentTempText.setText(String.valueOf(Math.round(dataDay.getApparentTemperatureMax())));
                hourlyDewPointText.setText(String.valueOf(Math.round(dataDay.getDewPoint())));
                hourlyMaxTempText.setText(String.valueOf(Math.round(dataDay.getTemperatureMax())));
                hourlyMinTempText.setText(String.valueOf(Math.round(dataDay.getTemperatureMin())));
            } else {
                hourlyApparentTempText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getApparentTemperatureMax()))));
                hourlyDewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getDewPoint()))));
                hourlyMaxTempText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))));
                hourlyMinTempText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))));
            }

            // The unit choices for precipitation, pressure and wind, with their defaults, match
            // those in the other dialogs, but here they apply to the daily values.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                hourlyPrecipitationText.setText(String.valueOf(decimalFormat.format(WeatherUtils.toMm(dataDay.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm) + ""));
            } else {
                hourlyPrecipitationText.setText(decimalFormat.format(dataDay.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }

            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                hourlyPressureText.setText(String.valueOf(Math.round(WeatherUtils.toMmHg(dataDay.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                hourlyPressureText.setText(String.valueOf(Math.round(WeatherUtils.toInHg(dataDay.getPressure()))) + " " + context.getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                hourlyPressureText.setText(String.valueOf(Math.round(dataDay.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                hourlyPressureText.setText(String.valueOf(Math.round(dataDay.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }

            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                hourlyWindText.setText(Math.round(WeatherUtils.toKmh(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                hourlyWindText.setText(Math.round(WeatherUtils.toMs(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_ms));

            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                hourlyWindText.setText(Math.round(WeatherUtils.toKnot(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_knot));

            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                hourlyWindText.setText(Math.round(WeatherUtils.toFts(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_fts));
            } else {
                hourlyWindText.setText(Math.round(dataDay.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
            }

            int uvIndex = (int) dataDay.getUvIndex();

            String uvText = WeatherUtils.getUvIndexLevel(context, dataDay.getUvIndex());

            hourlyUvIndexText.setText(uvIndex + " (" + uvText + ")");

            // Percentages in this dialog include a space before the sign, so 0.42 cloud cover
            // shows as "42 %".
            hourlyCloudCoverText.setText(Math.round(dataDay.getCloudCover() * 100.0) + " %");

            // Day mode shows the day name built by formatDayName in the date field and clears the
            // separate day field.
            String date = WeatherUtils.formatDayName(dataDay.getTime(), format, context);
            hourlySummaryText.setText(WeatherUtils.translateSummary(dataDay.getSummary(), context));
            hourlyDayText.setText("");
            hourlyDateText.setText(date);
            // The time row shows the day's start time using the pattern returned by getHourFormat.
            hourlyTimeText.setText(TimeFormatter.formatTime(dataDay.getTime() * 1000L, offset, WeatherUtils.getHourFormat(context)));
            hourlyHumidityText.setText(String.valueOf(Math.round(dataDay.getHumidity() * 100.0)) + " %");
            // The single temperature text is hidden in day mode. The hour branch makes it visible
            // again.
            hourlyTemperatureText.setVisibility(View.GONE);
            if (!is12HourFormat(context)) {
                hourlySunriseText.setText(TimeFormatter.formatTime(dataDay.getSunriseTime() * 1000L, offset, "HH:mm"));
                hourlySunsetText.setText(TimeFormatter.formatTime(dataDay.getSunsetTime() * 1000L, offset, "HH:mm"));
            } else {
                hourlySunriseText.setText(TimeFormatter.formatTime(dataDay.getSunriseTime() * 1000L, offset, "hh:mm a"));
                hourlySunsetText.setText(TimeFormatter.formatTime(dataDay.getSunsetTime() * 1000L, offset, "hh:mm a"));
            }
            hourlyWindDirectionText.setText(WeatherUtils.getWindDirection(dataDay.getWindBearing(), context));
            // Day mode parses the moon phase from dataDay itself. A null or non-numeric value
            // throws, and there is no catch in this method.
            hourlyMoonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(dataDay.getMoonPhase()), context));
            StringBuilder chanceOfRain = new StringBuilder();
            // The type prefix is added only when a precipitation type exists. The probability
            // parsing and its 0 fallbacks match the other dialogs.
            if (!WeatherUtils.isPrecipTypeEmpty(context, dataDay.getPrecipType())) {
                chanceOfRain.append("(" + WeatherUtils.getPrecipTypeName(context, dataDay.getPrecipType()) + ")");
            }
            try {
                chanceOfRain.append(" " + ((int) (Float.parseFloat(dataDay.getPrecipProbability() == null ? "0"
                        : dataDay.getPrecipProbability()) * 100)));
            } catch (NumberFormatException e) {
                chanceOfRain.append(" 0");
            }
            chanceOfRain.append("%");


            hourlyRainChanceText.setText(chanceOfRain.toString().trim());

            // Ozone is appended as it comes from the model, followed by the Dobson unit label.
            hourlyOzoneText.setText(dataDay.getOzone() + " " + context.getString(R.string.unit_dobson));

            iconId = WeatherUtils.getIconResource(dataDay.getIcon());

            // If the summary is null, contains throws here and the dialog is not shown.
            if (dataDay.getSummary().contains("Humid")) {
                iconId = R.drawable.humidity;
            }
        } else if (dataHourly != null) {
            LinearLayout sunrise = hourlyItemView.findViewById(R.id.ll_sunrise);
            sunrise.setVisibility(View.GONE);
            LinearLayout sunset = hourlyItemView.findViewById(R.id.ll_sunset);
            sunset.setVisibility(View.GONE);
            hourlyDayText.setVisibility(View.GONE);
            hourlyTemperatureLayout.setVisibility(View.VISIBLE);
            hourlyTemperatureText.setVisibility(View.VISIBLE);
            hourlyMinMaxLayout.setVisibility(View.GONE);

            if (isFahrenheitUnit(context)) {
                hourlyDewPointText.setText(String.valueOf(Math.round(dataHourly.getDewPoint())));
                hourlyApparentTempText.setText(String.valueOf(Math.round(dataHourly.getApparentTemperature())));
                hourlyTemperatureText.setText(String.valueOf(Math.round(dataHourly.getTemperature())));
                hourlyTypeTemperatureText.setText("F");
            } else {
                hourlyDewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHourly.getDewPoint()))));
                hourlyApparentTempText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHourly.getApparentTemperature()))));
                hourlyTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHourly.getTemperature()))));
                hourlyTypeTemperatureText.setText("C");
            }


            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                hourlyPressureText.setText(String.valueOf(Math.round(WeatherUtils.toMmHg(dataHourly.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                hourlyPressureText.setText(String.valueOf(Math.round(WeatherUtils.toInHg(dataHourly.getPressure()))) + " " + context.getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                hourlyPressureText.setText(String.valueOf(Math.round(dataHourly.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                hourlyPressureText.setText(String.valueOf(Math.round(dataHourly.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }

            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                hourlyPrecipitationText.setText(String.valueOf(decimalFormat.format(WeatherUtils.toMm(dataHourly.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm) + ""));
            } else {
                hourlyPrecipitationText.setText(decimalFormat.format(dataHourly.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }

            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                hourlyWindText.setText(Math.round(WeatherUtils.toKmh(dataHourly.getWindSpeed())) + " " + context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                hourlyWindText.setText(Math.round(WeatherUtils.toMs(dataHourly.getWindSpeed())) + " " + context.getString(R.string.distance_ms));

            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                hourlyWindText.setText(Math.round(WeatherUtils.toKnot(dataHourly.getWindSpeed())) + " " + context.getString(R.string.distance_knot));


            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                hourlyWindText.setText(Math.round(WeatherUtils.toFts(dataHourly.getWindSpeed())) + " " + context.getString(R.string.distance_fts));
            } else {
                hourlyWindText.setText(Math.round(dataHourly.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
            }

            int uvIndex = (int) dataHourly.getUvIndex();

            String uvText = WeatherUtils.getUvIndexLevel(context, dataHourly.getUvIndex());

            hourlyUvIndexText.setText(uvIndex + " (" + uvText + ")");

            // For an hour, the time row follows the 12/24-hour setting directly instead of using
            // getHourFormat.
            if (!is12HourFormat(context)) {
                hourlyTimeText.setText(TimeFormatter.formatTime(dataHourly.getTime() * 1000L, offset, "HH:mm"));
            } else {
                hourlyTimeText.setText(TimeFormatter.formatTime(dataHourly.getTime() * 1000L, offset, "hh:mm a"));
            }

            hourlySummaryText.setText(WeatherUtils.translateSummary(dataHourly.getSummary(), context));

            // The date row is produced by TimeFormatter.formatDate from the same millisecond time
            // shifted by offset.
            hourlyDateText.setText(TimeFormatter.formatDate(dataHourly.getTime() * 1000L, offset, context));
            hourlyCloudCoverText.setText(String.valueOf(Math.round(dataHourly.getCloudCover() * 100.0)) + " %");
            hourlyHumidityText.setText(String.valueOf(Math.round(dataHourly.getHumidity() * 100.0)) + " %");
            hourlyWindDirectionText.setText(WeatherUtils.getWindDirection(dataHourly.getWindBearing(), context));
            // The caller-supplied moonPhase string is used here, for example the phase of the day
            // that contains this hour. A null string throws NullPointerException.
            hourlyMoonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(moonPhase), context));
            StringBuilder chanceOfRain = new StringBuilder();
            // As in showCurrently, hour mode always adds the "(type)" prefix, even when the type
            // is empty.
            chanceOfRain.append("(" + WeatherUtils.getPrecipTypeName(context, dataHourly.getPrecipType()) + ")");
            try {
                chanceOfRain.append(" " + ((int) (Float.parseFloat(dataHourly.getPrecipProbability() == null ? "0"
                        : dataHourly.getPrecipProbability()) * 100)));
            } catch (NumberFormatException e) {
                chanceOfRain.append(" 0");
            }
            chanceOfRain.append("%");


            hourlyRainChanceText.setText(chanceOfRain.toString().trim());

            hourlyOzoneText.setText(dataHourly.getOzone() + " " + context.getString(R.string.unit_dobson));

            iconId = WeatherUtils.getIconResource(dataHourly.getIcon());

            if (dataHourly.getSummary().contains("Humid")) {
                iconId = R.drawable.humidity;
            }

        } else {
            // With neither model given, only this fallback icon changes. Every text keeps what the
            // previous call left in the reused view.
            iconId = R.drawable.ic_cloudy_max;
        }

        hourlyWeatherIcon.setImageResource(iconId);

        // This detaches the cached view from the dialog that last showed it, so setContentView can
        // attach it again.
        if (hourlyItemView.getParent() != null) {
            ((ViewGroup) hourlyItemView.getParent()).removeAllViews();
        }

        // A new Dialog is built on each call and sized after show(), the same way as in the other
        // two dialogs.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(hourlyItemView);
        dialog.show();

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(layoutParams);
        // Rebinding on every call makes the close icon dismiss this newest dialog, not one from an
        // earlier call.
        hourlyCloseIcon.setOnClickListener(view -> dismissDialog(dialog, view));
    }

    /**
     * Shared close handler for the item dialog. A failure from dismiss is logged instead of
     * reaching the click dispatcher. The view argument is not used.
     */
    private static void dismissDialog(Dialog dialog, View view) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any case. An unset value or any other
     * text gives false, so the dialogs then show Celsius.
     */
    public boolean isFahrenheitUnit(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    /**
     * Returns true only when the stored value is "true" in any case. Otherwise the 24-hour "HH:mm"
     * pattern is used.
     */
    public boolean is12HourFormat(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }
}
