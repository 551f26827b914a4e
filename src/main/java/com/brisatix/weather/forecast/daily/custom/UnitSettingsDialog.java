/*
 * Lets the user choose display units and formats in a dialog fragment: temperature scale,
 * 12/24-hour time, date pattern, wind speed, pressure and precipitation. loadSettings copies
 * stored preferences into working fields and views. The toggles and the list pickers opened from
 * onClick change only those fields and labels, so nothing is written until the done button calls
 * saveSettings. saveSettings stores every field, tells the AppGlobals notifiers to refresh, and
 * then triggers back navigation. onResume calls loadSettings again, so choices not yet saved are
 * replaced by the stored values whenever the fragment resumes.
 */
package com.brisatix.weather.forecast.daily.custom;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brisatix.weather.forecast.daily.FeatureFlags;
import com.brisatix.weather.forecast.daily.utils.DatePatterns;
import com.brisatix.weather.forecast.daily.utils.NotificationUtils;
import com.brisatix.weather.forecast.daily.utils.ViewUtils;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.models.Precipitation;
import com.brisatix.weather.forecast.daily.models.Pressure;
import com.brisatix.weather.forecast.daily.models.WindSpeed;
import com.brisatix.weather.forecast.daily.weather.AppGlobals;
import com.forecast.brisatix.R;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnClickListener itself, so one onClick switch serves the four setting rows and the
 * done button, matched by view id.
 */
public class UnitSettingsDialog extends DialogFragment implements View.OnClickListener {

    private Context context;
    private View rootView;
    private ToggleButton temperatureToggle, timeFormatToggle;
    /**
     * These working copies start as defaults here, but loadSettings overwrites them before the
     * user can act, and saveSettings writes them back.
     */
    boolean fahrenheitEnabled = false;
    boolean timeFormat12h = false;
    /**
     * An empty pattern is treated like the SYSTEM_DATE_FORMAT marker when the row label is built.
     */
    String dateFormatPattern = "";
    String windSpeedUnit = "";
    String pressureUnit = "";
    String precipitationUnit = "";
    private TextView dateFormatText, pressureText, precipitationText, windSpeedText, precipitationLabel;
    private View windSpeedRow, pressureRow, precipitationRow, dateFormatRow, doneButton;
    /**
     * Picker labels are built on first use and then kept. Each list's order must match the fixed
     * index mapping in its on...Selected method.
     */
    private List<String> windSpeedOptions, pressureOptions, precipitationOptions;

    /**
     * Attaches an empty argument Bundle, because the dialog takes all of its state from
     * preferences rather than from arguments.
     */
    public static UnitSettingsDialog newInstance() {
        Bundle args = new Bundle();
        UnitSettingsDialog fragment = new UnitSettingsDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Taken before super.onCreate so that initViews and loadSettings, called later from view
        // creation, have a context.
        context = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_unit_settings, container, false);
        // initViews must run first, because loadSettings writes into the toggles and text views
        // that it looks up.
        initViews();
        loadSettings();
        // Called before the returned view becomes the dialog's content, which requestWindowFeature
        // requires.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return rootView;
    }

    private void initViews() {
        temperatureToggle=(ToggleButton)rootView.findViewById(R.id.tg_temperature);
        timeFormatToggle=(ToggleButton)rootView.findViewById(R.id.tg_time_format);
        dateFormatText=(TextView)rootView.findViewById(R.id.tv_date_format);
        pressureText=(TextView)rootView.findViewById(R.id.tv_pressure_format);
        precipitationText = (TextView)rootView.findViewById(R.id.tv_precipitation_format);
        precipitationLabel = (TextView)rootView.findViewById(R.id.tv_precipitation);
        windSpeedText = (TextView)rootView.findViewById(R.id.tv_distance_format);
        windSpeedRow = rootView.findViewById(R.id.rl_distance_format);
        pressureRow = rootView.findViewById(R.id.rl_pressure_format);
        precipitationRow = rootView.findViewById(R.id.rl_precipitation_format);
        dateFormatRow = rootView.findViewById(R.id.rl_date_format);
        doneButton = rootView.findViewById(R.id.btn_done);

        windSpeedRow.setOnClickListener(UnitSettingsDialog.this);
        dateFormatRow.setOnClickListener(UnitSettingsDialog.this);
        pressureRow.setOnClickListener(UnitSettingsDialog.this);
        precipitationRow.setOnClickListener(UnitSettingsDialog.this);
        doneButton.setOnClickListener(UnitSettingsDialog.this);

        // These listeners only copy the checked state into the fields. loadSettings calls
        // setChecked after they are registered, so restoring a stored value also passes through
        // them and sets the same value.
        temperatureToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onTemperatureToggled(buttonView, isChecked));
        timeFormatToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onTimeFormatToggled(buttonView, isChecked));

        // replaceAll removes every colon from the shared precipitation string so it can serve as a
        // row title. For example, a value ending in a colon loses it.
        precipitationLabel.setText(context.getString(R.string.details_weather_precipitation).replaceAll(":",""));
        // The banner is added only when the ads flag is on and AppGlobals already holds a banner
        // instance; otherwise the container stays as inflated.
        if(FeatureFlags.adsEnabled && AppGlobals.bannerAd!=null) {

            LinearLayout bannerContainer = (LinearLayout) rootView.findViewById(R.id.ll_banner_dialog);
            ViewUtils.addAdToContainer(bannerContainer, AppGlobals.bannerAd);

        }
    }
    private void onTemperatureToggled(CompoundButton buttonView, boolean isChecked) {
        fahrenheitEnabled = isChecked;
    }
    private void onTimeFormatToggled(CompoundButton buttonView, boolean isChecked) {
        timeFormat12h = isChecked;
    }

    private void loadSettings() {
        // The booleans are stored as strings. Boolean.parseBoolean returns true only for "true"
        // (case ignored), so a missing, null or other value means false.
        timeFormat12h = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        fahrenheitEnabled = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));

        dateFormatPattern = SharedPreference.getString(context, "DATE_FORMAT", "");

        // When nothing is stored, the defaults are Kmh, mbar and mm, each taken from toString on
        // its enum.
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        pressureUnit = SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
        precipitationUnit = SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());

        timeFormatToggle.setChecked(timeFormat12h);
        temperatureToggle.setChecked(fahrenheitEnabled);

        String dateFormat = "";
        // Any other value is used as a pattern on the current time, so the row shows today's date
        // in that format.
        if (dateFormatPattern.isEmpty() || dateFormatPattern.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) {
            dateFormat = context.getString(R.string.lbl_system);
        } else
            dateFormat = UtilsLib.getDateTime(System.currentTimeMillis(), dateFormatPattern);
        dateFormatText.setText(dateFormat);

        // valueOf throws IllegalArgumentException unless the stored text is exactly a constant's
        // name. The values written by saveSettings come from toString on these same enums.
        windSpeedText.setText(WeatherUtils.getWindSpeedLabel(context, WindSpeed.valueOf(windSpeedUnit)));
        pressureText.setText(WeatherUtils.getPressureLabel(context, Pressure.valueOf(pressureUnit)));
        precipitationText.setText(WeatherUtils.getPrecipitationLabel(context, Precipitation.valueOf(precipitationUnit)));
    }


    @Override
    public void onResume() {
        super.onResume();
        // The current window attributes are copied first, so only width, height and gravity
        // change. The dialog then spans the screen width and is as tall as its content.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getDialog().getWindow().getAttributes());
        // Set a new size for the window
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        // Apply the newly created layout parameters
        getDialog().getWindow().setAttributes(layoutParams);
        // This runs after onCreateView, so on first display the views are filled twice from the
        // same preferences.
        loadSettings();
    }
    /**
     * Every setting is written, changed or not, and each write comes before the refresh call that
     * follows it. The method ends with onBackPressed on getActivity().
     */
    private void saveSettings() {
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE",
                String.valueOf(fahrenheitEnabled), getActivity());
        // onDisplayUnitsChanged is called after both the temperature write and the time write, so
        // it runs twice on each save.
        WeatherUtils.onDisplayUnitsChanged(getContext());
        AppGlobals.TemperatureUnitNotifier.refresh();

        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H",
                String.valueOf(timeFormat12h), getActivity());
        WeatherUtils.onDisplayUnitsChanged(getContext());
        AppGlobals.TimeNotifier.refreshTimeFormat();
        // The ongoing notification is rebuilt only when its stored flag is on.
        if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING",
                getActivity()))
            NotificationUtils.enableOngoingNotification(getActivity());

        // The pattern is stored as chosen. It can be the SYSTEM_DATE_FORMAT marker, or still an
        // empty string if no format was ever picked.
        SharedPreference.setString(getActivity(), "DATE_FORMAT", dateFormatPattern);
        AppGlobals.TimeNotifier.refreshDateFormat();

        SharedPreference.setString(getActivity(), "WIND_SPEED_UNIT", windSpeedUnit);
        AppGlobals.WindSpeedUnitNotifier.refresh();

        SharedPreference.setString(getActivity(), "PRESSURE_UNIT", pressureUnit);
        AppGlobals.PressureUnitNotifier.refresh();

        SharedPreference.setString(getActivity(), "PRECIPITATION_UNIT", precipitationUnit);
        AppGlobals.PrecipitationUnitNotifier.refresh();
        getActivity().onBackPressed();
    }

    /**
     * Uses the device's DATE_FORMAT setting as a SimpleDateFormat pattern when one is set. When
     * that setting is null or empty, it falls back to the locale's medium date format. Either way
     * it formats the current time, so the result is today's date in that style.
     */
    private String getSystemDateFormat() {
        final String dateFormat = Settings.System.getString(getContext()
                .getContentResolver(), Settings.System.DATE_FORMAT);
        java.text.DateFormat df = TextUtils.isEmpty(dateFormat) ? DateFormat
                .getMediumDateFormat(getContext().getApplicationContext())
                : new SimpleDateFormat(dateFormat);
        return df.format(System.currentTimeMillis()).trim();
    }
    private void showDateFormatDialog() {
        // Entry 0 shows a sample of the system format with the system label in brackets. Each
        // later entry shows today's date in one DatePatterns.formats pattern, followed by that
        // pattern in brackets.
        List<String> dates = new ArrayList<>();
        final String systemDateFormat = getSystemDateFormat();
        dates.add(systemDateFormat + " (" + getContext().getString(R.string.lbl_system) + ")");
        for (int i = 0; i < DatePatterns.formats.length; i++) {
            dates.add(UtilsLib.getDateTime(System.currentTimeMillis(),
                    DatePatterns.formats[i]) + " (" + DatePatterns.formats[i] + ")");
        }

        // Position 0 is the system format, so stored patterns are shifted by one
        int selectedPosition = 0;
        // If nothing matches, including the system marker or an empty pattern, position 0 stays
        // selected. The loop does not break, so a pattern listed twice selects its last
        // occurrence.
        for (int i = 0; i < DatePatterns.formats.length; i++) {
            if (dateFormatPattern.equals(DatePatterns.formats[i])) {
                selectedPosition = i + 1;
            }
        }

        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_date_format)
                .items(dates)
                .itemsCallbackSingleChoice(selectedPosition, (dialog, view, which, text) -> onDateFormatSelected(dialog, view, which, text))
                .negativeText(R.string.button_cancel)
                .build().show();

    }
    private boolean onDateFormatSelected(MaterialDialog dialog, View view, int which, CharSequence text) {
    // The list has one extra leading entry, so index which maps to formats[which - 1]. For example,
    // which = 3 selects formats[2].
    if (which == 0) {
        // The marker is stored rather than a pattern, so the device setting is followed each time
        // the label is built.
        dateFormatPattern = "SYSTEM_DATE_FORMAT";
        dateFormatText.setText(getContext().getString(R.string.lbl_system));
    } else {
        dateFormatPattern = DatePatterns.formats[which - 1];
        dateFormatText.setText(UtilsLib.getDateTime(System.currentTimeMillis(),
                dateFormatPattern));
    }
    // Returning true tells the dialog to accept the selection.
    return true;
    }
    private void showWindSpeedDialog() {

        // Built once and cached in the field, so the labels keep the wording from the first time
        // the picker opened.
        if (windSpeedOptions == null)
            windSpeedOptions = WindSpeed.getList(context);

        int selectedPosition = 0;
        // The preselected index follows WindSpeed.values() order, while onWindSpeedSelected uses a
        // fixed mapping. The enum order, the getList order and that mapping must therefore stay
        // aligned. If no constant matches, position 0 stays selected.
        for (int i = 0; i < WindSpeed.values().length; i++) {
            if(windSpeedUnit.equals(WindSpeed.values()[i].toString()))
            {selectedPosition=i;}
        }
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_wind_speed_unit)
                .items(windSpeedOptions)
                .itemsCallbackSingleChoice(selectedPosition, (dialog, view, which, text) -> onWindSpeedSelected(dialog, view, which, text))
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }
    private boolean onWindSpeedSelected(MaterialDialog dialog, View view, int which, CharSequence text) {

        // The mapping is 0 Mph, 1 Kmh, 2 Ms, 3 Knot, 4 Fts, and any higher index changes nothing.
        // For example, the second row gives which = 1, which stores Kmh's string and shows its
        // label.
        if (which == 0) {
            windSpeedUnit = WindSpeed.Mph.toString();
            windSpeedText.setText(WeatherUtils.getWindSpeedLabel(context, WindSpeed.Mph));
        } else if (which == 1) {
            windSpeedUnit = WindSpeed.Kmh.toString();
            windSpeedText.setText(WeatherUtils.getWindSpeedLabel(context, WindSpeed.Kmh));
        } else if (which == 2) {
            windSpeedUnit = WindSpeed.Ms.toString();
            windSpeedText.setText(WeatherUtils.getWindSpeedLabel(context, WindSpeed.Ms));
        } else if (which == 3) {
            windSpeedUnit = WindSpeed.Knot.toString();
            windSpeedText.setText(WeatherUtils.getWindSpeedLabel(context, WindSpeed.Knot));
        } else if (which == 4) {
            windSpeedUnit = WindSpeed.Fts.toString();
            windSpeedText.setText(WeatherUtils.getWindSpeedLabel(context, WindSpeed.Fts));
        }

        return true;
    }
    private void showPressureDialog() {

        if (pressureOptions == null)
            pressureOptions = Pressure.getList(context);

        int selectedPosition = 0;
        // Preselection uses Pressure.values() order, which must agree with getList and with the
        // mapping in onPressureSelected; position 0 is the fallback.
        for (int i = 0; i < Pressure.values().length; i++) {
            if(pressureUnit.equals(Pressure.values()[i].toString()))
            {selectedPosition=i;}
        }
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_pressure_unit)
                .items(pressureOptions)
                .itemsCallbackSingleChoice(selectedPosition, (dialog, view, which, text) -> onPressureSelected(dialog, view, which, text))
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }
    private boolean onPressureSelected(MaterialDialog dialog, View view, int which, CharSequence text) {

        // The mapping is 0 mmHg, 1 inHg, 2 hPa, 3 mbar. Other indexes leave the unit and label
        // unchanged.
        if (which == 0) {
            pressureUnit = Pressure.mmHg.toString();
            pressureText.setText(WeatherUtils.getPressureLabel(context, Pressure.mmHg));
        } else if (which == 1) {
            pressureUnit = Pressure.inHg.toString();
            pressureText.setText(WeatherUtils.getPressureLabel(context, Pressure.inHg));
        } else if (which == 2) {
            pressureUnit = Pressure.hPa.toString();
            pressureText.setText(WeatherUtils.getPressureLabel(context, Pressure.hPa));
        } else if (which == 3) {
            pressureUnit = Pressure.mbar.toString();
            pressureText.setText(WeatherUtils.getPressureLabel(context, Pressure.mbar));
        }

        return true;
    }
    private void showPrecipitationDialog() {
        if (precipitationOptions == null)
            precipitationOptions = Precipitation.getList(context);

        int selectedPosition = 0;
        // Preselection uses Precipitation.values() order, which must agree with getList and with
        // onPrecipitationSelected; position 0 is the fallback.
        for (int i = 0; i < Precipitation.values().length; i++) {
            if(precipitationUnit.equals(Precipitation.values()[i].toString()))
            {selectedPosition=i;}
        }
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_precipitation_unit)
                .items(precipitationOptions)
                .itemsCallbackSingleChoice(selectedPosition, (dialog, view, which, text) -> onPrecipitationSelected(dialog, view, which, text))
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    private boolean onPrecipitationSelected(MaterialDialog dialog, View view, int which, CharSequence text) {

        // The mapping is 0 mm and 1 in. Any other index leaves the unit as it was.
        if (which == 0) {
            precipitationUnit = Precipitation.mm.toString();
            precipitationText.setText(WeatherUtils.getPrecipitationLabel(context, Precipitation.mm));
        } else if (which == 1) {
            precipitationUnit = Precipitation.in.toString();
            precipitationText.setText(WeatherUtils.getPrecipitationLabel(context, Precipitation.in));
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        // Any id not listed here does nothing. The toggles have their own checked-change listeners
        // and are not routed here.
        switch (view.getId()) {
            case R.id.rl_date_format:
                showDateFormatDialog();
                break;

            case R.id.rl_distance_format:
                showWindSpeedDialog();
                break;

            case R.id.rl_pressure_format:
                showPressureDialog();
                break;

            case R.id.rl_precipitation_format:
                showPrecipitationDialog();
                break;

            case R.id.btn_done:
                // Done is the only path in this dialog that stores the working values.
                saveSettings();
                break;
        }
    }
}
