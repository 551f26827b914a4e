/*
 * First-run settings screen that gathers choices for temperature unit, time format, lock screen
 * and two kinds of notification into a Settings object through toggle listeners. Tapping Done
 * saves all of them, schedules or cancels notifications and opens MainActivity. onCreate first
 * runs the permission, first-install and news steps, then goes straight to MainActivity, skipping
 * all view setup, if a remembered flag was saved earlier. The time and date formats are inferred
 * from the system. onResume passes this activity to a LocationFinder, and onRequestSucceeded may
 * switch the defaults to Fahrenheit and mph based on the reported country. The wind speed unit
 * works differently: it is written to preferences as soon as it is picked, not on Done.
 */
package com.brisatix.weather.forecast.daily.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brisatix.weather.forecast.daily.MainActivity;
import com.brisatix.weather.forecast.daily.utils.DatePatterns;
import com.brisatix.weather.forecast.daily.utils.NotificationChecker;
import com.brisatix.weather.forecast.daily.utils.NotificationUtils;
import com.brisatix.weather.forecast.daily.utils.CountryCodes;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.models.LocationNetwork;
import com.brisatix.weather.forecast.daily.models.Precipitation;
import com.brisatix.weather.forecast.daily.models.Settings;
import com.brisatix.weather.forecast.daily.models.WindSpeed;
import com.brisatix.weather.forecast.daily.network.LocationFinder;
import com.brisatix.weather.forecast.daily.network.RequestType;
import com.brisatix.weather.forecast.daily.news.WeatherNewsManager;
import com.brisatix.weather.forecast.daily.weather.AppGlobals;
import com.forecast.brisatix.R;
import com.google.gson.JsonObject;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SettingActivity extends BaseActivity {

    private ToggleButton temperatureToggle;
    private ToggleButton timeFormatToggle;
    private ToggleButton lockScreenToggle;
    private View windSpeedRow;
    private TextView windSpeedText;
    private NotificationChecker notificationChecker;
    /**
     * Working copy of the choices; the toggle listeners and the location response write only here,
     * and nothing is stored until Done saves it.
     */
    private Settings settings = new Settings();
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Starts the news screen service only when that feature is enabled; any exception is printed
     * and otherwise ignored so onCreate carries on.
     */
    private void updateNews() {
        try {
            if (WeatherNewsManager.isWeatherNewsEnabled(this)) {
                WeatherNewsManager.startScreenService(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        DebugLog.loge(UtilsLib.getInfoDevices(this));
        try {
            // Asks for location permission only when it is missing; any exception is ignored so
            // setup continues either way.
            if (!RuntimePermissions.checkAccessLocationPermission(getActivityContext())) {
                RuntimePermissions.requestLocationPermission(getActivityContext());
            }
        } catch (Exception e) {
        }

        // The read defaults to true when the key is absent, and false is stored right after, so
        // this block runs only until that first write.
        if(preferenceHelper.getBooleanSPR("KEY_FIRST_APP_INSTALLED", getActivityContext(), true)){
            WeatherNewsManager.markShownToday(getActivityContext());
            preferenceHelper.saveBooleanSPR("KEY_FIRST_APP_INSTALLED", false, getActivityContext());
        }

        updateNews();

        // The steps above run even when the user is redirected. When this returns true, finish has
        // already been called, none of the views below are looked up and the fields stay null.
        if(redirectIfRemembered()){
            return;
        }

        TextView tvDone = (TextView) findViewById(R.id.tvDone);
        notificationChecker = new NotificationChecker(getActivityContext());

        temperatureToggle = (ToggleButton) findViewById(R.id.tgTemperature_setting);
        timeFormatToggle = (ToggleButton) findViewById(R.id.tg_format_time_setting);
        lockScreenToggle = (ToggleButton) findViewById(R.id.tgLock_settings);
        windSpeedText = (TextView) findViewById(R.id.tv_wind_speed_format);
        windSpeedRow = findViewById(R.id.rl_wind_speed_format);
        // These two toggles are used only by their own listeners and the clickable check below, so
        // they are not kept as fields.
        ToggleButton dailyNotificationToggle = (ToggleButton) findViewById(R.id.tgNotifi_settings);
        ToggleButton ongoingNotificationToggle = (ToggleButton) findViewById(R.id.tg_notifi_second_settings);

        // Runs before the time format listener is attached, so its setChecked does not go through
        // a listener; that is why it also sets settings.isTimeFormat12 directly.
        detectDefaultTimeFormat();
        detectDateFormat();

        // The saved unit name is turned back into the enum, with Kmh used when nothing is saved;
        // valueOf needs the stored text to match a WindSpeed constant name exactly.
        windSpeedText.setText(WeatherUtils.getWindSpeedLabel(getActivityContext(),
                WindSpeed.valueOf(SharedPreference.getString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()))));

        assert temperatureToggle != null;
        temperatureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                settings.isTemperatureF = isChecked;
            }
        });

        assert timeFormatToggle != null;
        timeFormatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                settings.isTimeFormat12 = isChecked;
            }
        });

        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The permission request does not wait for an answer: the toggle stays checked,
                // and onActivityResult unchecks it for request code 1102 if overlay drawing is
                // still not allowed.
                if (isChecked && !WeatherUtils.canDrawOverlays(SettingActivity.this)) {
                    WeatherUtils.requestDrawOverlayPermission(SettingActivity.this);
                }

                settings.isLockScreen = isChecked;
            }
        });

        dailyNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isDailyNotification = isChecked;
            }
        });

        ongoingNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isOngoingNotification = isChecked;
            }
        });

        // While app notifications are off, both toggles stay visible but cannot be tapped, so
        // their settings values stay as they are.
        if (notificationChecker.isNotificationEnabled()) {
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setClickable(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setClickable(false);
        }

        windSpeedRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWindSpeedDialog();
            }
        });

        assert tvDone != null;
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivityContext(), MainActivity.class);
                startActivity(intent);
                overridePendingTransition(R.animator.slidein_left, R.animator.slideout_left);
                preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, getActivityContext());
                // Storing the text "true" here is what redirectIfRemembered reads on the next
                // launch to skip this screen.
                preferenceHelper.saveStringSPR("KEY_REMEMBER", "true", getCurrentActivity());
                preferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", getActivityContext());
                // Some choices are stored twice, inside the serialized Settings object and as
                // separate keys; the string keys use concatenation, giving "true" or "false".
                preferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", settings.isTimeFormat12 + "", getCurrentActivity());
                preferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", settings.isTemperatureF + "", getCurrentActivity());
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", settings.isLockScreen, getActivityContext());
                preferenceHelper.saveStringSPR("KEY_NOTIFICATION", settings.isDailyNotification + "", getActivityContext());
                preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", settings.isOngoingNotification, getActivityContext());
                preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getActivityContext());

                // Notifications are scheduled or cancelled only while app notifications are
                // enabled; otherwise each of the two blocks shows its own toast and nothing is
                // scheduled.
                if (notificationChecker.isNotificationEnabled()) {
                    if (settings.isDailyNotification) {
                        NotificationUtils.enableDailyNotification(getActivityContext());
                    } else {
                        NotificationUtils.disableDailyNotification(getActivityContext());
                    }
                } else {
                    Toast.makeText(getActivityContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }

                if (notificationChecker.isNotificationEnabled()) {
                    if (settings.isOngoingNotification) {
                        NotificationUtils.enableOngoingNotification(getActivityContext());
                    } else {
                        NotificationUtils.disableOngoingNotification(getActivityContext());
                    }
                } else {
                    Toast.makeText(getActivityContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }

                // Runs after everything is saved, so listeners that refresh pick up the new units
                // and date format.
                AppGlobals.WindSpeedUnitNotifier.refresh();
                AppGlobals.TemperatureUnitNotifier.refresh();
                AppGlobals.TimeNotifier.refreshDateFormat();

                finish();
            }
        });
    }

    /**
     * Formats the current time with the system time format; "3:45 PM" selects 12-hour, while
     * "15:45" leaves the flag unchanged. It only ever turns 12-hour on, and if an exception occurs
     * it is logged and the setting stays as it was.
     */
    public void detectDefaultTimeFormat() {
        try {
            java.text.DateFormat dateFormat = DateFormat.getTimeFormat(getApplicationContext());
            Date currentDate = new Date(System.currentTimeMillis());
            String currentTime = dateFormat.format(currentDate).trim();
            // A space in the formatted time means an AM/PM marker, i.e. 12-hour format
            if (currentTime.contains(" ")) {
                settings.isTimeFormat12 = true;
                timeFormatToggle.setChecked(true);
            }
            DebugLog.loge("defaultTimeFormat: " + currentTime);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    // -----------Wind Speed------------
    private void showWindSpeedDialog() {
        // The preselected index is the position of the saved unit in WindSpeed.values(); when
        // nothing matches it stays 0, the first item.
        final List<String> list = WindSpeed.getList(getActivityContext());
        String windSpeedUnit = SharedPreference.getString(getActivityContext(), "WIND_SPEED_UNIT",
                WindSpeed.Kmh.toString());
        int checked = 0;
        for (int i = 0; i < WindSpeed.values().length; i++) {
            if (windSpeedUnit.equals(WindSpeed.values()[i].toString())) {
                checked = i;
            }
        }
        // A single-choice dialog whose selection is applied at once through onWindSpeedSelected;
        // Cancel just closes it without saving.
        new MaterialDialog.Builder(
                getActivityContext()).title(R.string.lbl_choose_wind_speed_unit).items(list).itemsCallbackSingleChoice(checked, (dialog, view, which, text)
                -> onWindSpeedSelected(dialog, view, which, text)).negativeText(R.string.button_cancel).build().show();
    }

    /**
     * Maps the chosen index to a unit in a fixed order (0 Mph, 1 Kmh, 2 Ms, 3 Knot, 4 Fts), which
     * has to match the order of the items from WindSpeed.getList. It saves the unit and updates
     * the label right away; any other index changes nothing, and returning true accepts the
     * choice.
     */
    private boolean onWindSpeedSelected(MaterialDialog dialog, View view, int which, CharSequence text) {
        if (which == 0) {
            SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
            windSpeedText.setText(WeatherUtils.getWindSpeedLabel(getActivityContext(), WindSpeed.Mph));
        } else if (which == 1) {
            SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
            windSpeedText.setText(WeatherUtils.getWindSpeedLabel(getActivityContext(), WindSpeed.Kmh));
        } else if (which == 2) {
            SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Ms.toString());
            windSpeedText.setText(WeatherUtils.getWindSpeedLabel(getActivityContext(), WindSpeed.Ms));
        } else if (which == 3) {
            SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Knot.toString());
            windSpeedText.setText(WeatherUtils.getWindSpeedLabel(getActivityContext(), WindSpeed.Knot));
        } else if (which == 4) {
            SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Fts.toString());
            windSpeedText.setText(WeatherUtils.getWindSpeedLabel(getActivityContext(), WindSpeed.Fts));
        }
        return true;
    }

    /**
     * Uses the system date format string, or the medium date format when that string is empty or
     * missing, to format today's date. If no entry in DatePatterns.formats gives the same text,
     * DATE_FORMAT keeps whatever it held before, and any exception is only logged.
     */
    public void detectDateFormat() {
        try {
            java.text.DateFormat dateFormat;
            String strDateFormat = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.DATE_FORMAT);
            if (TextUtils.isEmpty(strDateFormat)) {
                dateFormat = DateFormat.getMediumDateFormat(getApplicationContext());
            } else {
                dateFormat = new SimpleDateFormat(strDateFormat);
            }
            // The order characters are only logged and do not affect which pattern is stored.
            char[] chars = DateFormat.getDateFormatOrder(getApplicationContext());
            DebugLog.loge("chars:\n" + chars.toString());
            for (int i = 0; i < chars.length; i++) {
                DebugLog.loge("chars:\n" + chars[i]);
            }
            Date currentDate = new Date(System.currentTimeMillis());
            String currentTime = dateFormat.format(currentDate).trim();
            DebugLog.loge("currentTime: " + currentTime);
            // Store the first known pattern that formats today's date like the system does
            for (int i = 0; i < DatePatterns.formats.length; i++) {
                if (UtilsLib.getDateTime(System.currentTimeMillis(), DatePatterns.formats[i]).trim().equals(currentTime)) {
                    SharedPreference.setString(SettingActivity.this, "DATE_FORMAT", DatePatterns.formats[i]);
                    DebugLog.loge("Date pattern: " + DatePatterns.formats[i]);
                    break;
                }
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    /**
     * KEY_REMEMBER is kept as text, so only a value that parses as "true", ignoring case, counts;
     * anything else, including null, gives false.
     */
    public boolean redirectIfRemembered() {
        String isRemember = preferenceHelper.getStringKey("KEY_REMEMBER", this);
        boolean remembered = Boolean.parseBoolean(isRemember);
        if (remembered) {
            Intent intent = new Intent(this, MainActivity.class);
            // With NEW_TASK, CLEAR_TOP and no animation, MainActivity replaces this screen with no
            // visible transition; a widget location extra from the launching intent is passed on
            // together with KEY_HAS_WIDGET.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("KEY_LOCATION_WIDGET")) {
                intent.putExtra("KEY_LOCATION_WIDGET", getIntent().getExtras().getString("KEY_LOCATION_WIDGET"));
                intent.putExtra("KEY_HAS_WIDGET", true);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        } else {
            // When nothing is remembered, the welcome screen is shown and onCreate goes on to set
            // up the settings views.
            WeatherUtils.showWelcomeScreen(getActivityContext());
        }
        return remembered;
    }

    // ------------Detect Location---------------

    @Override
    public void onRequestSucceeded(RequestType reqType, String response, String url) {
        super.onRequestSucceeded(reqType, response, url);
        // Reacts only to the IP location request, and only when the body mentions country_code;
        // other responses fall through with nothing changed.
        if (reqType.equals(RequestType.CURRENT_LOCATION_IP) && response.contains("country_code")) {
            try {
                com.google.gson.Gson gson = new com.google.gson.Gson();
                // The text is first parsed into a JsonObject, and that tree is then mapped to
                // LocationNetwork; a malformed body throws, the exception is logged below, and
                // both unit loops are skipped.
                LocationNetwork locationNetwork = gson.fromJson(gson.fromJson(response, JsonObject.class), new com.google.gson.reflect.TypeToken<LocationNetwork>() {
                }.getType());
                for (int i = 0; i < CountryCodes.FAHRENHEIT_COUNTRIES.length; i++) {
                    if (CountryCodes.FAHRENHEIT_COUNTRIES[i].equals(locationNetwork.country_code)) {
                        // This only switches to Fahrenheit, never back; setChecked also fires the
                        // toggle listener, which writes the same field.
                        settings.isTemperatureF = true;
                        temperatureToggle.setChecked(true);
                        break;
                    }
                }
                for (int i = 0; i < CountryCodes.MPH_COUNTRIES.length; i++) {
                    if (CountryCodes.MPH_COUNTRIES[i].equals(locationNetwork.country_code)) {
                        // Countries in the mph list also get precipitation in inches; both units
                        // go to preferences at once, unlike temperature, which waits for Done.
                        SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
                        SharedPreference.setString(getActivityContext(), "PRECIPITATION_UNIT", Precipitation.in.toString());
                        windSpeedText.setText(WeatherUtils.getWindSpeedLabel(getActivityContext(), WindSpeed.Mph));
                        break;
                    }
                }
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new lookup starts on every resume, so coming back to this screen can apply the country
        // defaults again.
        LocationFinder locationFinder = new LocationFinder(this);
        locationFinder.detectLocation(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 1102, if drawing over other apps is still not allowed, the lock screen
        // toggle is turned off, and its listener then clears settings.isLockScreen.
        if (requestCode == 1102) {
            if (!WeatherUtils.canDrawOverlays(this)) {
                lockScreenToggle.setChecked(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected synchronized void finishOnce() {
        super.finishOnce();
        finish();
    }
}
