/*
 * Fills list rows with detailed weather readings for either hourly or daily forecast entries. The
 * choice is made once, by the itemType string given to the constructor. getCount and getItem pick
 * the day or hour list by that string. getView inflates a row, caches its child views in a
 * DetailsViewHolder stored as the row's tag, then writes labels and unit-converted values for the
 * item at that position. Display choices come from the Fahrenheit and clock flags fixed at
 * construction, plus the precipitation and pressure units read from SharedPreference on each bind,
 * and tapping a row opens WeatherDetailDialogs for that item.
 */
package com.brisatix.weather.forecast.daily.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisatix.weather.forecast.daily.utils.TimeFormatter;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.fragments.WeatherDetailDialogs;
import com.brisatix.weather.forecast.daily.models.Precipitation;
import com.brisatix.weather.forecast.daily.models.Pressure;
import com.brisatix.weather.forecast.daily.models.weather.DataDay;
import com.brisatix.weather.forecast.daily.models.weather.DataHour;
import com.brisatix.weather.forecast.daily.weather.AppGlobals;
import com.forecast.brisatix.R;
import com.utility.SharedPreference;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class DetailsAdapter extends BaseAdapter {

    /**
     * Both lists hold untyped objects: getView and the click handler cast hour entries to DataHour
     * and day entries to DataDay, so each list must hold only its own type.
     */
    private ArrayList<Object> hourItems;
    private ArrayList<Object> dayItems;
    private boolean useFahrenheit;
    private boolean twelveHourFormat;
    private Context context;
    private WeatherDetailDialogs detailDialogs;
    /**
     * Compared against AppGlobals.TYPE_DAY and TYPE_HOUR; TYPE_DAY selects dayItems for counting
     * and binding, and any other value makes getCount and getItem use hourItems.
     */
    private String itemType;
    private int timeZoneOffset = 0;
    /**
     * Moon phase used by hourly rows and passed to the detail dialog; getView parses it with
     * Double.parseDouble, so it must hold a numeric string, and the default "0" parses to 0.0.
     */
    private String moonPhase = "0";
    private String timeZoneId = "";
    /**
     * The label fields are filled once in the constructor so getView can prefix values without a
     * resource lookup per row.
     */
    private String cloudCoverLabel = "";
    private String precipitationLabel = "";
    private String windChillLabel = "";
    private String moonPhaseLabel = "";
    private String windSpeedLabel = "";
    private String humidityLabel = "";
    private String dewPointLabel = "";
    private String pressureLabel = "";
    private String uvIndexLabel = "";
    private String windDirectionLabel = "";

    public DetailsAdapter(Context context, ArrayList<Object> hourItems,
                          ArrayList<Object> dayItems, String timeZoneId, int timeZoneOffset,
                          String itemType, boolean useFahrenheit, boolean twelveHourFormat) {
        super();
        this.context = context;
        this.hourItems = hourItems;
        this.dayItems = dayItems;
        this.timeZoneOffset = timeZoneOffset;
        this.timeZoneId = timeZoneId;
        this.itemType = itemType;
        this.useFahrenheit = useFahrenheit;
        this.twelveHourFormat = twelveHourFormat;
        // Each colon becomes a space, so a label such as "Humidity:" turns into "Humidity " and
        // reads "Humidity 80%" once a value is appended straight after it.
        cloudCoverLabel = context.getString(R.string.lbl_cloud_cover).replace(":", " ");
        precipitationLabel = context.getString(R.string.details_weather_precipitation).replace(":", " ");
        windChillLabel = context.getString(R.string.details_weather_wind_chill).replace(":", " ");
        moonPhaseLabel = context.getString(R.string.lbl_moon_phases).replace(":", " ");
        windSpeedLabel = context.getString(R.string.details_weather_wind_speed).replace(":", " ");
        humidityLabel = context.getString(R.string.details_weather_humidity).replace(":", " ");
        dewPointLabel = context.getString(R.string.details_weather_dew_point).replace(":", " ");
        pressureLabel = context.getString(R.string.details_weather_pressure).replace(":", " ");
        uvIndexLabel = context.getString(R.string.uv_index_str).replace(":", " ");
        windDirectionLabel = context.getString(R.string.details_weather_wind_direct).replace(":", " ");
    }

    /**
     * Only the field changes: rows already on screen keep their moon text until they are bound
     * again, while the click handler reads the field at tap time and so passes the newest value to
     * the dialog.
     */
    public void setMoonPhase(String moonPhase) {
        this.moonPhase = moonPhase;
    }

    @Override
    public int getCount() {
        // Any itemType other than TYPE_DAY counts hourItems, including values for which getView
        // fills in neither hour nor day data.
        if (itemType.equals(AppGlobals.TYPE_DAY)) {
            return dayItems.size();
        } else {
            return hourItems.size();
        }
    }

    @Override
    public Object getItem(int position) {
        if (itemType.equals(AppGlobals.TYPE_DAY)) {
            return dayItems.get(position);
        } else {
            return hourItems.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Every position reports type 0, so getView always takes the branch that inflates
     * item_list_details_wethear and binds data.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public View getView(final int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        View rowView = convertView;
        DetailsViewHolder viewHolder = null;
        if (type == 1) {
            if (rowView == null) {
                viewHolder = new DetailsViewHolder();
            } else {
                viewHolder = (DetailsViewHolder) rowView.getTag();
            }
            viewHolder.itemRoot.setBackgroundDrawable(null);
        } else {
            // A recycled row already carries its holder in its tag, so the view lookups below run
            // only when a new row is inflated.
            if (rowView == null) {
                viewHolder = new DetailsViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.item_list_details_wethear, parent, false);
                viewHolder.timeHour = (TextView) rowView.findViewById(R.id.tvTimeHour);
                viewHolder.dateHourly = (TextView) rowView.findViewById(R.id.tvDateHourly);
                viewHolder.humidity = (TextView) rowView.findViewById(R.id.tvHumidity);
                viewHolder.rainChance = (TextView) rowView.findViewById(R.id.tvRainChanceValueDetail);
                viewHolder.rainChanceIcon = (ImageView) rowView.findViewById(R.id.ivIconRainChanceDetail);
                viewHolder.precipitation = (TextView) rowView.findViewById(R.id.tvPrecipitation);
                viewHolder.windSpeed = (TextView) rowView.findViewById(R.id.tvWidSpeed);
                viewHolder.windChill = (TextView) rowView.findViewById(R.id.tvWillChill);
                viewHolder.dewPoint = (TextView) rowView.findViewById(R.id.tvDewPoint);
                viewHolder.cloudCover = (TextView) rowView.findViewById(R.id.tvCloudCover);
                viewHolder.ozone = (TextView) rowView.findViewById(R.id.tv_ozone);
                viewHolder.pressure = (TextView) rowView.findViewById(R.id.tvPressure);
                viewHolder.weatherIcon = (ImageView) rowView.findViewById(R.id.ivWeather);
                viewHolder.dayIcon = (ImageView) rowView.findViewById(R.id.ivWeatherDay);
                viewHolder.temperature = (TextView) rowView.findViewById(R.id.tvTemperature);
                viewHolder.minTemperature = (TextView) rowView.findViewById(R.id.tvMinTemperature);
                viewHolder.maxTemperature = (TextView) rowView.findViewById(R.id.tvMaxTemperature);
                viewHolder.windDirection = (TextView) rowView.findViewById(R.id.tvWindDrect);
                viewHolder.day = (TextView) rowView.findViewById(R.id.tvDay);
                viewHolder.summary = (TextView) rowView.findViewById(R.id.tv_summary_item);
                viewHolder.typeTemperature = (TextView) rowView.findViewById(R.id.tvTypeTemperature);
                viewHolder.temperatureLayout = (LinearLayout) rowView.findViewById(R.id.llTemperature);
                viewHolder.minMaxTemperatureLayout = (LinearLayout) rowView.findViewById(R.id.llMinMaxTemperature);
                viewHolder.uvIndex = (TextView) rowView.findViewById(R.id.tv_uv_index);
                viewHolder.moonPhase = (TextView) rowView.findViewById(R.id.tv_moon_phases);
                viewHolder.background = (ImageView) rowView.findViewById(R.id.img_background);
                viewHolder.blur = rowView.findViewById(R.id.img_blur);
                viewHolder.itemLayout = rowView.findViewById(R.id.ll_detail_weather_item);
                viewHolder.itemClickView = rowView.findViewById(R.id.tv_detail_weather_item);
                // The tag is what lets later calls that pass this row as convertView fetch the
                // holder instead of searching the views again.
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (DetailsViewHolder) rowView.getTag();
            }
            // Rows are recycled, so visibility is reset on every bind rather than relying on
            // whatever state a previous item left behind.
            viewHolder.blur.setVisibility(View.GONE);
            viewHolder.dateHourly.setVisibility(View.VISIBLE);

            // Pattern "#0.###" keeps at least one integer digit and at most three decimals,
            // dropping trailing zeros: 0.12345 becomes "0.123" and 2.0 becomes "2".
            final DecimalFormat numberFormatter = new DecimalFormat("#0.###");
            // A new listener is set on each bind because it captures this call's position; an
            // older listener left on a recycled row would open the wrong item.
            viewHolder.itemClickView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // One dialog helper is created on the first tap and shared by every row
                    // afterwards.
                    if (detailDialogs == null) {
                        detailDialogs = new WeatherDetailDialogs();
                    }
                    DataHour hourItem = null;
                    DataDay dayItem = null;
                    // Only the item matching itemType is loaded; the other argument reaches
                    // showDayOrHourItem as null.
                    if (itemType.equals(AppGlobals.TYPE_HOUR)) {
                        hourItem = (DataHour) hourItems.get(position);
                    } else if (itemType.equals(AppGlobals.TYPE_DAY)) {
                        dayItem = (DataDay) dayItems.get(position);
                    }
                    detailDialogs.showDayOrHourItem(context, dayItem,
                            hourItem, timeZoneOffset, timeZoneId, moonPhase);
                }
            });

            // The three builders are filled by whichever branch below runs and are written to
            // their views after both branches. The trim there removes padding such as the leading
            // space of the " 0" fallback.
            StringBuilder windDirectionString = new StringBuilder();
            windDirectionString.append(windDirectionLabel);
            StringBuilder rainChanceString = new StringBuilder();
            StringBuilder moonPhaseString = new StringBuilder();
            // Hour rows show a single temperature with time and date, whereas day rows further
            // down show a min/max pair instead.
            if (itemType.equals(AppGlobals.TYPE_HOUR)) {
                DataHour item = (DataHour) hourItems.get(position);


                viewHolder.day.setVisibility(View.GONE);
                viewHolder.temperatureLayout.setVisibility(View.VISIBLE);
                viewHolder.minMaxTemperatureLayout.setVisibility(View.GONE);

                // Any precipType that isRainType rejects gets the snow icon, and every other one
                // the rain icon.
                if (!WeatherUtils.isRainType(this.context, item.getPrecipType())) {
                    viewHolder.rainChanceIcon
                            .setImageResource(R.drawable.ic_snow_probability);
                } else {
                    viewHolder.rainChanceIcon
                            .setImageResource(R.drawable.ic_rain_probability);
                }

                try {
                    // A probability string such as "0.35" becomes 35 after multiplying by 100 and
                    // truncating toward zero with the int cast; a null string counts as "0",
                    // giving "0%".
                    rainChanceString.append((int) (Float.parseFloat(item.getPrecipProbability() == null ? "0" : item.getPrecipProbability()) * 100));
                } catch (NumberFormatException e) {
                    // An unparseable string falls back to " 0", which becomes "0%" after the later
                    // trim.
                    rainChanceString.append(" 0");
                }
                rainChanceString.append("%");
                // The two-line summary limit is set only for hour rows; day rows set no limit
                // here.
                viewHolder.summary.setMaxLines(2);
                viewHolder.summary.setText(WeatherUtils.translateSummary(item.getSummary(),
                        context));
                // Values are shown unchanged for Fahrenheit and passed through fahrenheitToCelsius
                // otherwise. They are then rounded half up by Math.round, so 20.5 shows as 21.
                if (useFahrenheit) {
                    viewHolder.dewPoint.setText(dewPointLabel + String.valueOf(Math.round(item.getDewPoint())));
                    viewHolder.temperature.setText(String.valueOf(Math.round(item.getTemperature())));
                    viewHolder.typeTemperature.setText("F");
                    viewHolder.windChill.setText(windChillLabel + String.valueOf(
                            Math.round(item.getApparentTemperature())));
                } else {
                    viewHolder.dewPoint
                            .setText(dewPointLabel + String.valueOf(Math
                                    .round(WeatherUtils.fahrenheitToCelsius(item.getDewPoint()))));
                    viewHolder.temperature.setText(String.valueOf(Math
                            .round(WeatherUtils.fahrenheitToCelsius(item.getTemperature()))));
                    viewHolder.typeTemperature.setText("C");
                    viewHolder.windChill.setText(windChillLabel + String.valueOf(
                            Math.round(WeatherUtils.fahrenheitToCelsius(item.getApparentTemperature()))));
                }
                // The preference is read on every bind, so a unit change appears as rows are
                // rebound. Only the exact mm string converts with toMm; any other stored value
                // prints the raw intensity with the inch unit.
                if (SharedPreference.getString(context, "PRECIPITATION_UNIT",
                        Precipitation.mm.toString())
                        .equals(Precipitation.mm.toString())) {
                    viewHolder.precipitation.setText(precipitationLabel + String
                            .valueOf(numberFormatter.format(WeatherUtils.toMm(item
                                    .getPrecipIntensity()))
                                    + " "
                                    + context.getString(R.string.unit_mm)));
                } else {
                    viewHolder.precipitation.setText(
                            precipitationLabel + numberFormatter
                                    .format(item.getPrecipIntensity())
                                    + " "
                                    + context.getString(R.string.unit_in));
                }
                viewHolder.windSpeed.setText(windSpeedLabel + WeatherUtils.formatWindSpeed(
                        this.context, item.getWindSpeed()));
                // PRESSURE_UNIT defaults to mbar and is looked up again for each comparison. mmHg
                // and inHg are converted, while hPa and the final fallback show the raw value.
                // Every case is rounded to a whole number, so a converted inHg reading shows no
                // decimals.
                if (SharedPreference.getString(context, "PRESSURE_UNIT",
                        Pressure.mbar.toString())
                        .equals(Pressure.mmHg.toString())) {
                    viewHolder.pressure.setText(pressureLabel + String.valueOf(Math
                            .round(WeatherUtils.toMmHg(item.getPressure())))
                            + " "
                            + context.getString(R.string.unit_mmHg));
                } else if (SharedPreference.getString(context,
                        "PRESSURE_UNIT", Pressure.mbar.toString())
                        .equals(Pressure.inHg.toString())) {
                    viewHolder.pressure.setText(pressureLabel + String.valueOf(Math
                            .round(WeatherUtils.toInHg(item.getPressure())))
                            + " "
                            + context.getString(R.string.unit_inHg));
                } else if (SharedPreference.getString(context,
                        "PRESSURE_UNIT", Pressure.mbar.toString())
                        .equals(Pressure.hPa.toString())) {
                    viewHolder.pressure.setText(pressureLabel + String.valueOf(Math
                            .round(item.getPressure()))
                            + " "
                            + context.getString(R.string.unit_hPa));
                } else {
                    viewHolder.pressure.setText(pressureLabel + String.valueOf(Math
                            .round(item.getPressure()))
                            + " "
                            + context.getString(R.string.unit_mbar));
                }
                // The cast drops the fraction, so a UV index of 5.9 displays as 5.
                int uvIndex = (int) item.getUvIndex();
                viewHolder.uvIndex.setText(uvIndexLabel + uvIndex);
                // item.getTime() holds seconds; multiplying by the long 1000L gives milliseconds
                // in long arithmetic, so a value like 1,700,000,000 seconds does not overflow int.
                if (!twelveHourFormat) {
                    viewHolder.timeHour.setText(TimeFormatter
                            .formatTime(item.getTime() * 1000L, timeZoneOffset,
                                    "HH:mm"));
                } else {
                    viewHolder.timeHour.setText(TimeFormatter.formatTime(
                            item.getTime() * 1000L, timeZoneOffset,
                            "hh:mm a"));
                }
                viewHolder.dateHourly.setText(TimeFormatter.formatDate(
                        item.getTime() * 1000L,
                        timeZoneOffset, context));
                // Cloud cover and humidity are fractions: 0.756 times 100 rounds to 76 and shows
                // as 76%.
                viewHolder.cloudCover.setText(
                        cloudCoverLabel + (Math.round(item.getCloudCover() * 100.0) + "%"));
                viewHolder.humidity.setText(humidityLabel + (Math.round(item.getHumidity() * 100.0) + "%"));
                viewHolder.ozone.setText(item.getOzone() + " "
                        + context.getString(R.string.unit_dobson));
                int resId = WeatherUtils.getWeatherIcon(item.getSummary(), item.getIcon());
                windDirectionString.append(WeatherUtils
                        .getWindDirection(item.getWindBearing(), context));
                // Every hour row uses the adapter-wide moonPhase field rather than a per-item
                // value.
                moonPhaseString.append(WeatherUtils.getMoonPhaseName(Double.parseDouble(moonPhase), context));
                viewHolder.weatherIcon.setImageResource(resId);
                viewHolder.dayIcon.setVisibility(View.GONE);
            }
            // Mirrors the hour branch but shows min and max temperatures, a day name and a date,
            // and takes the moon phase from each DataDay.
            if (itemType.equals(AppGlobals.TYPE_DAY)) {
                DataDay item = (DataDay) dayItems.get(position);


                viewHolder.day.setVisibility(View.VISIBLE);
                viewHolder.temperatureLayout.setVisibility(View.GONE);
                viewHolder.minMaxTemperatureLayout.setVisibility(View.VISIBLE);

                if (!WeatherUtils.isRainType(this.context, item.getPrecipType())) {
                    viewHolder.rainChanceIcon
                            .setImageResource(R.drawable.ic_snow_probability);
                } else {
                    viewHolder.rainChanceIcon
                            .setImageResource(R.drawable.ic_rain_probability);
                }

                try {
                    rainChanceString.append((int) (Float.parseFloat(item.getPrecipProbability() == null ? "0" : item.getPrecipProbability()) * 100));
                } catch (NumberFormatException e) {
                    rainChanceString.append(" 0");
                }
                rainChanceString.append("%");
                viewHolder.summary.setText(WeatherUtils.translateSummary(item.getSummary(),
                        context));
                // In Fahrenheit mode the apparent-temperature maximum is shown under the wind
                // chill label; otherwise it is converted to Celsius first.
                if (useFahrenheit) {
                    viewHolder.windChill.setText(windChillLabel + String.valueOf(
                            Math.round(item.getApparentTemperatureMax())));
                    viewHolder.dewPoint.setText(dewPointLabel + String.valueOf(Math.round(
                            item.getDewPoint())));
                    viewHolder.maxTemperature.setText(String.valueOf(Math.round(item
                            .getTemperatureMax())));
                    viewHolder.minTemperature.setText(String.valueOf(Math.round(item
                            .getTemperatureMin())));
                } else {
                    viewHolder.windChill
                            .setText(windChillLabel + String.valueOf(Math
                                    .round(WeatherUtils.fahrenheitToCelsius(item
                                            .getApparentTemperatureMax()))));
                    viewHolder.dewPoint.setText(dewPointLabel + String.valueOf(Math
                            .round(WeatherUtils.fahrenheitToCelsius(item.getDewPoint()))));
                    viewHolder.maxTemperature.setText(String.valueOf(Math
                            .round(WeatherUtils.fahrenheitToCelsius(item.getTemperatureMax()))));
                    viewHolder.minTemperature.setText(String.valueOf(Math
                            .round(WeatherUtils.fahrenheitToCelsius(item.getTemperatureMin()))));
                }
                if (SharedPreference.getString(context, "PRECIPITATION_UNIT",
                        Precipitation.mm.toString())
                        .equals(Precipitation.mm.toString())) {
                    viewHolder.precipitation.setText(precipitationLabel + String
                            .valueOf(numberFormatter.format(WeatherUtils.toMm(item
                                    .getPrecipIntensity()))
                                    + " "
                                    + context.getString(R.string.unit_mm)));
                } else {
                    viewHolder.precipitation.setText(
                            precipitationLabel + numberFormatter.format(
                                    item.getPrecipIntensity())
                                    + " "
                                    + context.getString(R.string.unit_in));
                }
                viewHolder.windSpeed.setText(windSpeedLabel + WeatherUtils.formatWindSpeed(
                        this.context, item.getWindSpeed()));
                if (SharedPreference.getString(context, "PRESSURE_UNIT",
                        Pressure.mbar.toString())
                        .equals(Pressure.mmHg.toString())) {
                    viewHolder.pressure.setText(pressureLabel + String.valueOf(Math
                            .round(WeatherUtils.toMmHg(item.getPressure())))
                            + " "
                            + context.getString(R.string.unit_mmHg));
                } else if (SharedPreference.getString(context,
                        "PRESSURE_UNIT", Pressure.mbar.toString())
                        .equals(Pressure.inHg.toString())) {
                    viewHolder.pressure.setText(pressureLabel + String.valueOf(Math
                            .round(WeatherUtils.toInHg(item.getPressure())))
                            + " "
                            + context.getString(R.string.unit_inHg));
                } else if (SharedPreference.getString(context,
                        "PRESSURE_UNIT", Pressure.mbar.toString())
                        .equals(Pressure.hPa.toString())) {
                    viewHolder.pressure.setText(pressureLabel + String.valueOf(Math
                            .round(item.getPressure()))
                            + " "
                            + context.getString(R.string.unit_hPa));
                } else {
                    viewHolder.pressure.setText(pressureLabel + String.valueOf(Math
                            .round(item.getPressure()))
                            + " "
                            + context.getString(R.string.unit_mbar));
                }
                int uvIndex = (int) item.getUvIndex();
                viewHolder.uvIndex.setText(uvIndexLabel + uvIndex);
                viewHolder.cloudCover.setText(cloudCoverLabel + (Math.round(item
                        .getCloudCover() * 100.0) + "%"));
                // formatDayName receives the raw seconds with the zone id, while formatDate below
                // receives milliseconds with the offset.
                String day = WeatherUtils.formatDayName(item.getTime(), timeZoneId,
                        context);
                // The day view made visible above is blanked and hidden again, so the day name
                // goes into dateHourly and the date into timeHour instead.
                viewHolder.day.setText("");
                viewHolder.day.setVisibility(View.GONE);
                viewHolder.dateHourly.setText(day);
                viewHolder.timeHour.setText(TimeFormatter.formatDate(item.getTime() * 1000L,
                        timeZoneOffset, context));
                viewHolder.humidity.setText(humidityLabel + (Math.round(item.getHumidity() * 100.0) + "%"));
                // For day rows only the min/max layout carries temperatures, so the single-value
                // view is hidden.
                viewHolder.temperature.setVisibility(View.GONE);
                viewHolder.ozone.setText(item.getOzone() + " "
                        + context.getString(R.string.unit_dobson));
                int resId = WeatherUtils.getWeatherIcon(item.getSummary(), item.getIcon());
                windDirectionString.append(WeatherUtils
                        .getWindDirection(item.getWindBearing(), context));
                // DataDay.getMoonPhase must return a numeric string; null or other text makes
                // Double.parseDouble throw out of getView.
                moonPhaseString.append(WeatherUtils.getMoonPhaseName(Double.parseDouble(item.getMoonPhase()), context));
                // Day rows draw their icon in dayIcon and hide weatherIcon, the reverse of hour
                // rows.
                viewHolder.dayIcon.setImageResource(resId);
                viewHolder.weatherIcon.setVisibility(View.GONE);
            }
            // Both branches leave their text in the builders, so these three views are written
            // once here for either item type; the moon text gets its label prefix only at this
            // point.
            viewHolder.windDirection.setText(windDirectionString.toString().trim());
            viewHolder.rainChance.setText(rainChanceString.toString().trim());
            viewHolder.moonPhase.setText(moonPhaseLabel + moonPhaseString.toString().trim());
        }

        return rowView;
    }

    /**
     * Holds a row's child views so findViewById runs once per inflated row; each instance lives in
     * its row's tag.
     */
    public class DetailsViewHolder {

        TextView typeTemperature;
        TextView timeHour;
        TextView dateHourly;
        TextView humidity;
        TextView rainChance;
        ImageView rainChanceIcon;
        TextView precipitation;
        TextView windSpeed;
        TextView windChill;
        TextView dewPoint;
        TextView cloudCover;
        TextView ozone;
        TextView pressure;
        TextView temperature;
        TextView minTemperature;
        TextView maxTemperature;
        TextView windDirection;
        TextView day;
        TextView summary;
        TextView moonPhase;
        TextView uvIndex;
        ImageView weatherIcon;
        ImageView dayIcon;
        ImageView background;
        View blur;
        LinearLayout temperatureLayout;
        LinearLayout minMaxTemperatureLayout;
        ViewGroup itemRoot;
        View itemClickView;
        View itemLayout;
    }
}
