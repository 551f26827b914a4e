/*
 * Drives the app's side drawer: menu rows that open other screens or send email, and toggles for
 * the temperature unit, the 12-hour clock, the lock screen, daily and ongoing notifications,
 * weather news and the background image. initViews() fills each toggle from stored preferences, or
 * from a stored Settings object when KEY_REMEMBER is not "true". Only after that does it attach
 * the listeners that save changes and refresh the app-wide notifiers. The ignoreChanges flag is
 * shared by onResume(), the unlock receiver, the off dialog and onLockScreenChanged(), so code can
 * set lockScreenToggle without running its handler. The host must be a MainActivity that
 * implements NavigationDrawerCallbacks, and setUp() must run before the drawer or the menu toggle
 * is used.
 */
package com.brisatix.weather.forecast.daily.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brisatix.weather.forecast.daily.FeatureFlags;
import com.brisatix.weather.forecast.daily.MainActivity;
import com.brisatix.weather.forecast.daily.custom.UnitSettingsDialog;
import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.models.Event;
import com.brisatix.weather.forecast.daily.models.Settings;
import com.brisatix.weather.forecast.daily.news.WeatherNewsManager;
import com.brisatix.weather.forecast.daily.service.LockScreen;
import com.brisatix.weather.forecast.daily.utils.ConnectionHelper;
import com.brisatix.weather.forecast.daily.utils.LockScreenHelper;
import com.brisatix.weather.forecast.daily.utils.NotificationChecker;
import com.brisatix.weather.forecast.daily.utils.NotificationUtils;
import com.brisatix.weather.forecast.daily.utils.ShareUtils;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.weather.AppGlobals;
import com.brisatix.weather.forecast.daily.weather.listeners.LockSettingsListener;
import com.brisatix.weather.forecast.daily.widget_guide.AppWidgetsGuideActivity;
import com.forecast.brisatix.R;
import com.google.gson.reflect.TypeToken;
import com.tohsoft.lib.EmailHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NavigationDrawerFragment extends BaseFragment implements View.OnClickListener, LockSettingsListener {

    private ToggleButton timeFormatToggle;
    private ToggleButton temperatureToggle;
    private ToggleButton lockScreenToggle;
    private ToggleButton alarmToggle;
    private ToggleButton ongoingToggle;
    private ToggleButton newsToggle;
    private ToggleButton hideBgToggle;

    /**
     * Container hidden by hideFullVersionButton() when FeatureFlags.hideFullVersion is set.
     */
    private View fullVersionLayout;

    /**
     * Preference key recording that the user has opened the drawer.
     */

    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Remember the position of the selected item.
     */

    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Whether the user has opened the drawer at least once.
     */
    private boolean drawerLearned;

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private static ActionBarDrawerToggle drawerToggle;

    /**
     * Static, so set by the last setUp() call and shared by every instance. closeDrawer() and
     * selectItem() skip their work while it is null.
     */
    public static DrawerLayout drawerLayout;
    public static View drawerContainer;
    /**
     * onLockScreenToggled() and the Turn off button in confirmLockScreenOff() call this without a
     * null check, so it must be set before the lock screen toggle is used.
     */
    private LockSettingsListener lockSettingsListener;
    private View rootView;
    private NotificationChecker notificationChecker;
    /**
     * Holds the source string from the most recent onLockScreenChanged() call.
     */
    private String lockSource;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    /**
     * One-shot flag read only by onLockScreenToggled(). When a change arrives while it is set, the
     * handler clears it and returns, so exactly one change is swallowed.
     */
    private boolean ignoreChanges = false;

    public void setLockSettingsListener(LockSettingsListener lockSettingsListener) {
        this.lockSettingsListener = lockSettingsListener;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sync toggles with stored values without running the lock screen handler
        ignoreChanges = true;
        alarmToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
        ongoingToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        // If this changes the checked state, onLockScreenToggled() takes the flag and clears it.
        // If the state is already the same, no listener runs and the line below clears it.
        lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        newsToggle.setChecked(WeatherNewsManager.isWeatherNewsEnabled(getContext()));
        hideBgToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE", getActivity()));
        ignoreChanges = false;
    }

    private MainActivity hostActivity;
    /**
     * Runs on the "com.forecast.brisatix.unlock" broadcast registered in onCreate() and re-reads
     * the lock screen and alarm toggles from preferences.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // As in onResume(), this stops only the lock screen handler. A change of alarmToggle
            // still runs onAlarmToggled.
            ignoreChanges = true;
            lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
            ignoreChanges = false;
            alarmToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notificationChecker = new NotificationChecker(getContext());
        // Starts false on first use and becomes true the first time onDrawerOpened() runs.
        drawerLearned = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);
        // selectedPosition keeps its default of 1 unless a saved state holds a value written by
        // onSaveInstanceState().
        if (savedInstanceState != null)
            selectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        hostActivity = (MainActivity) getActivity();
        // Registered on the stored activity so onDestroy() unregisters from the same object. The
        // cast fails if the host is not a MainActivity.
        hostActivity.registerReceiver(unlockReceiver, new IntentFilter("com.forecast.brisatix.unlock"));
        setHasOptionsMenu(true);

        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Paired with the registerReceiver() call and the EventBus call in onCreate(). Each must
        // run exactly once per call of onCreate().
        hostActivity.unregisterReceiver(unlockReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event event) {
        if (event == Event.WEATHER_NEWS_STATUS_CHANGED && newsToggle != null)
            newsToggle.setChecked(WeatherNewsManager.isWeatherNewsEnabled(getContext()));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, selectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // Also called in onCreate(). Repeating it has no further effect.
        setHasOptionsMenu(true);
        initViews();
        // Relies on hostActivity having been set in onCreate().
        hostActivity.setLockSettingsListener(this);
        return rootView;
    }

    /**
     * Looks up every row and toggle in rootView, so it must run after the inflate in
     * onCreateView(). It fills the toggles first and attaches listeners last.
     */
    public void initViews() {

        TextView tvVersion = (TextView) rootView.findViewById(R.id.tv_version);
        // If the package lookup throws, the exception is ignored and tv_version keeps the text
        // from its layout.
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            tvVersion.setText(getResources().getString(R.string.app_version) + " " + pInfo.versionName);
        } catch (Exception e) {
        }

        LinearLayout llNavigation = (LinearLayout) rootView.findViewById(R.id.llNavigation);
        LinearLayout llHome = (LinearLayout) rootView.findViewById(R.id.llHome);
        LinearLayout llShare = (LinearLayout) rootView.findViewById(R.id.llShare);
        LinearLayout llRate = (LinearLayout) rootView.findViewById(R.id.llRate);
        LinearLayout llfeedback = (LinearLayout) rootView.findViewById(R.id.llfeedback);
        LinearLayout llReportProblem = (LinearLayout) rootView.findViewById(R.id.ll_report_problem);
        LinearLayout llMoreApp = (LinearLayout) rootView.findViewById(R.id.llMoreApp);
        LinearLayout llLocation = (LinearLayout) rootView.findViewById(R.id.llLocation);
        LinearLayout llFullVersion = (LinearLayout) rootView.findViewById(R.id.ll_get_full_version);
        LinearLayout llWeatherRadar = (LinearLayout) rootView.findViewById(R.id.llWeatherRadar);
        LinearLayout llWeatherWidgets = (LinearLayout) rootView.findViewById(R.id.ll_weather_widgets);
        LinearLayout llUnitSettings = (LinearLayout) rootView.findViewById(R.id.ll_unit_settings);

        fullVersionLayout = rootView.findViewById(R.id.rl_get_full_version);

        temperatureToggle = (ToggleButton) rootView.findViewById(R.id.tgTemperature);
        timeFormatToggle = (ToggleButton) rootView.findViewById(R.id.tg_time_format_menu);
        lockScreenToggle = (ToggleButton) rootView.findViewById(R.id.tg_lock_screen);
        alarmToggle = (ToggleButton) rootView.findViewById(R.id.tg_alarm);
        ongoingToggle = (ToggleButton) rootView.findViewById(R.id.tg_notifi_ongoing);
        newsToggle = (ToggleButton) rootView.findViewById(R.id.tg_daily_weather_news);
        hideBgToggle = (ToggleButton) rootView.findViewById(R.id.tg_hide_bg);

        // Below API 19 the radar row is hidden but still gets the click listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            llWeatherRadar.setVisibility(View.GONE);
        }

        llLocation.setOnClickListener(this);
        llNavigation.setOnClickListener(this);
        llHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llfeedback.setOnClickListener(this);
        llReportProblem.setOnClickListener(this);
        llRate.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llFullVersion.setOnClickListener(this);
        llWeatherRadar.setOnClickListener(this);
        llWeatherWidgets.setOnClickListener(this);
        llUnitSettings.setOnClickListener(this);

        // Reads the JSON-stored Settings object. When nothing is stored, a new Settings with its
        // default field values is used instead.
        Settings settings = (Settings) preferenceHelper.getObjectSPR("KEY_SETTINGS", new TypeToken<Settings>() {
        }.getType(), getContext());
        if (settings == null) {
            settings = new Settings();
        }

        // Boolean.parseBoolean accepts "true" in any letter case and gives false for null or any
        // other text, so a missing key means the Settings object is used.
        boolean rememberSettings = Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));
        // With system notifications off, the alarm toggle cannot be tapped. Code can still set it,
        // as onResume() does.
        if (notificationChecker.isNotificationEnabled()) {
            alarmToggle.setClickable(true);
            ongoingToggle.setChecked(true);
        } else {
            alarmToggle.setClickable(false);
            ongoingToggle.setChecked(false);
        }

        if (rememberSettings) {
            timeFormatToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
            temperatureToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
            alarmToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
            ongoingToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
            lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        } else {
            timeFormatToggle.setChecked(settings.isTimeFormat12);
            temperatureToggle.setChecked(settings.isTemperatureF);
            alarmToggle.setChecked(settings.isDailyNotification);
            ongoingToggle.setChecked(settings.isOngoingNotification);
            lockScreenToggle.setChecked(settings.isLockScreen);
        }

        // Listeners are attached only after the initial setChecked calls, so loading the values
        // saves nothing. rememberSettings is captured once here, so later changes to KEY_REMEMBER
        // have no effect until initViews() runs again.
        temperatureToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onTemperatureToggled(rememberSettings, buttonView, isChecked));
        timeFormatToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onTimeFormatToggled(rememberSettings, buttonView, isChecked));
        lockScreenToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onLockScreenToggled(buttonView, isChecked));
        alarmToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onAlarmToggled(buttonView, isChecked));
        ongoingToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onOngoingToggled(buttonView, isChecked));
        hideBgToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onHideBgToggled(buttonView, isChecked));
        newsToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onNewsToggled(buttonView, isChecked));
        hideFullVersionButton();

    }

    // Control events

    private void onTemperatureToggled(boolean rememberSettings, CompoundButton buttonView, boolean isChecked) {
        if (rememberSettings) {
            if (isChecked) {
                preferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", getActivity());
            } else {
                preferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", getActivity());
            }
            if (ongoingToggle.isChecked()) {
                NotificationUtils.enableOngoingNotification(getContext());
            }
            WeatherUtils.onDisplayUnitsChanged(getContext());
            AppGlobals.TemperatureUnitNotifier.refresh();
        }
    }

    /**
     * Same pattern as onTemperatureToggled(), but the ongoing notification is redrawn after the
     * time notifier refreshes rather than before.
     */
    private void onTimeFormatToggled(boolean rememberSettings, CompoundButton buttonView, boolean isChecked) {
        if (rememberSettings) {
            if (isChecked) {
                preferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", getActivity());
            } else {
                preferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", getActivity());
            }

            WeatherUtils.onDisplayUnitsChanged(getContext());
            AppGlobals.TimeNotifier.refreshTimeFormat();
            if (ongoingToggle.isChecked()) {
                NotificationUtils.enableOngoingNotification(getContext());
            }
        }
    }

    /**
     * When unchecked, the stored value stays true until the user picks Turn off in
     * confirmLockScreenOff(). When checked, the setting is saved and the service started only if
     * the app may draw overlays.
     */
    private void onLockScreenToggled(CompoundButton buttonView, boolean isChecked) {
        if (ignoreChanges) {
            ignoreChanges = false;
            return;
        }
        if (!isChecked) {
            confirmLockScreenOff();
        } else {
            if (WeatherUtils.canDrawOverlays(getActivity())) {

                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                lockSettingsListener.onLockScreenChanged(true, "LOCK_SETTINGS");
                startLockScreen();
            } else {
                // The toggle stays checked while the permission screen opens. The flag swallows
                // the next programmatic change, such as the reset to the stored false in
                // onResume(), so the off dialog is not shown for it.
                ignoreChanges = true;
                WeatherUtils.requestDrawOverlayPermission(getActivity());
            }
        }
    }

    /**
     * Acts only while system notifications are enabled. It schedules or cancels the daily
     * notification and stores the new state as the string "true" or "false".
     */
    private void onAlarmToggled(CompoundButton buttonView, boolean isChecked) {
        if (notificationChecker.isNotificationEnabled()) {
            if (isChecked) {
                NotificationUtils.enableDailyNotification(getContext());
                preferenceHelper.saveStringSPR("KEY_NOTIFICATION", "true", getActivity());
            } else {
                NotificationUtils.disableDailyNotification(getContext());
                preferenceHelper.saveStringSPR("KEY_NOTIFICATION", "false", getActivity());
            }
        } else {
            Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Works like onAlarmToggled(), but for the ongoing notification, and stores a real boolean
     * instead of a string.
     */
    private void onOngoingToggled(CompoundButton buttonView, boolean isChecked) {
        if (notificationChecker.isNotificationEnabled()) {
            if (isChecked) {
                NotificationUtils.enableOngoingNotification(getContext());
                preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
            } else {
                NotificationUtils.disableOngoingNotification(getContext());
                preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
            }
        } else {
            Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }
    }

    private void onHideBgToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            preferenceHelper.saveBooleanSPR("KEY_HIDE_BG_IMAGE", true, getActivity());
        } else {
            preferenceHelper.saveBooleanSPR("KEY_HIDE_BG_IMAGE", false, getActivity());
        }
        // Runs after the preference is written, so listeners of the notifier read the new value.
        AppGlobals.BackgroundNotifier.refresh();
    }

    /**
     * The isWeatherNewsEnabled checks make the handler do nothing when the stored state already
     * matches. The programmatic setChecked calls in showNewsOffDialog() and onNewsOffConfirmed()
     * depend on this to avoid a loop.
     */
    private void onNewsToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            if (!WeatherNewsManager.isWeatherNewsEnabled(getContext())) {
                WeatherNewsManager.setWeatherNewsEnabled(getContext(), true);
            }
        } else {
            if (WeatherNewsManager.isWeatherNewsEnabled(getContext())) {
                // The host activity sets openSettingsRequested. This branch clears it, so only the
                // next turn-off skips the dialog.
                if (((MainActivity) getContext()).openSettingsRequested) {
                    // The activity asked for this to be turned off without confirmation
                    WeatherNewsManager.setWeatherNewsEnabled(getContext(), false);
                    newsToggle.setChecked(false);
                    ((MainActivity) getContext()).openSettingsRequested = false;
                } else
                    showNewsOffDialog();
            }
        }
    }

    /**
     * Re-checks the toggle before asking. That fires onNewsToggled(true), which sees news still
     * enabled and does nothing. Keep, or dismissing the dialog, leaves both the toggle and the
     * feature on.
     */
    public void showNewsOffDialog() {
        newsToggle.setChecked(true);

        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_daily_weather_news)
                .content(R.string.lbl_confirm_turn_off_weather_news)
                .negativeText(R.string.txt_turn_off)
                .onNegative((dialog, action) -> onNewsOffConfirmed(dialog, action))
                .positiveText(R.string.txt_keep)
                .build()
                .show();
    }

    private void onNewsOffConfirmed(MaterialDialog dialog, DialogAction action) {
        // The feature is turned off before the toggle is unchecked. The listener that unchecking
        // fires checks isWeatherNewsEnabled() again.
        WeatherNewsManager.setWeatherNewsEnabled(getContext(), false);
        newsToggle.setChecked(false);
    }


    public void hideFullVersionButton() {
        if (FeatureFlags.hideFullVersion)
            fullVersionLayout.setVisibility(View.GONE);
    }

    /**
     * Starts the LockScreen service and LockScreenHelper. If the device is offline, it also asks
     * ConnectionHelper for a network.
     */
    private void startLockScreen() {
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(getActivity(), LockScreen.class);
        getActivity().startService(intent);
        LockScreenHelper.getInstance().start(getActivity());

        if (!WeatherUtils.isNetworkConnected(getContext())) {
            ConnectionHelper.getInstance().requestNetwork(getContext());
        }
    }

    /**
     * The dialog is not cancelable, so the user must choose Turn off or Keep, and the toggle and
     * stored value end up matching either way.
     */
    private void confirmLockScreenOff() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getContext().getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                getActivity().stopService(new Intent(getActivity(), LockScreen.class));
                LockScreenHelper.getInstance().stop(getActivity());
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                lockSettingsListener.onLockScreenChanged(false, "LOCK_SETTINGS");
            }
        });
        builder.setNegativeButton(getContext().getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Re-checking fires onLockScreenToggled(true). The flag makes it return at once,
                // so the setting is not saved again and the service is not restarted.
                ignoreChanges = true;
                lockScreenToggle.setChecked(true);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Any fragment tagged "dialog" is removed in the same transaction. The UnitSettingsDialog is
     * shown 500 ms later on this thread's Handler, and its show call commits the prepared
     * transaction with the back stack entry.
     */
    private void showUnitSettingsDialog() {
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        final Fragment previousDialog = getFragmentManager().findFragmentByTag("dialog");
        if (previousDialog != null) {
            transaction.remove(previousDialog);
        }
        transaction.addToBackStack(null);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                UnitSettingsDialog
                        .newInstance()
                        .show(transaction, "dialog");
            }
        }, 500);
    }

    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerContainer);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.llHome:
                // selectItem() already closes the drawer when given true, so closeDrawer() here
                // repeats that step.
                selectItem(1, true);
                closeDrawer();
                break;
            case R.id.llLocation:
                closeDrawer();
                // Locks the drawer closed before switching to position 0. It uses the static
                // drawerLayout directly, so setUp() must have run.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0, true);
                break;
            case R.id.llShare:
                closeDrawer();
                ShareUtils.shareApp(getActivity());
                break;
            case R.id.llRate:
                closeDrawer();
                ShareUtils.rateApp(getContext());
                break;
            case R.id.ll_unit_settings:
                closeDrawer();
                showUnitSettingsDialog();
                break;
            case R.id.llMoreApp:
                closeDrawer();
                ShareUtils.openMoreApps(getContext());
                break;
            case R.id.llWeatherRadar:
                closeDrawer();
                // Opens the radar only when the context is a MainActivity. Otherwise the tap just
                // closes the drawer.
                if (getContext() instanceof MainActivity)
                    ((MainActivity) getContext()).openRadar();
                break;
            case R.id.llfeedback:
                closeDrawer();
                // The subject is the label, a space, AppGlobals.mailPrefix and then "36" appended
                // directly. For example, with label "Feedback" and prefix "W" it is "Feedback
                // W36".
                String subject = getString(R.string.feedback_mail_sub_str) + " " + AppGlobals.mailPrefix + "36";
                String body = getString(R.string.feedback_hint_str);
                EmailHelper.sendEmail(getContext(), AppGlobals.mailAddress, subject, body);
                break;
            case R.id.ll_report_problem:
                closeDrawer();
                // Built the same way as the feedback subject, from the report label, a space,
                // AppGlobals.mailPrefix and "36".
                subject = getString(R.string.report_incorrect_st) + " " + AppGlobals.mailPrefix + "36";
                body = getString(R.string.report_hint_str);
                EmailHelper.sendEmail(getContext(), AppGlobals.mailAddress, subject, body);
                break;
            case R.id.ll_get_full_version:
                closeDrawer();
                ShareUtils.openFullVersion(getContext());
                break;
            case R.id.ll_weather_widgets:
                closeDrawer();
                intent = new Intent(getContext(), AppWidgetsGuideActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Defaults to 1. onSaveInstanceState() saves it and onCreate() restores it. selectItem()
     * updates it.
     */
    private int selectedPosition = 1;

    /**
     * Must be called by the host after this fragment is attached. It stores the drawer in static
     * fields and creates the ActionBarDrawerToggle used by onOptionsItemSelected().
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        drawerContainer = getActivity().findViewById(fragmentId);
        NavigationDrawerFragment.drawerLayout = drawerLayout;

        drawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Returns early when isAdded() is false, before the host is touched.
                if (!NavigationDrawerFragment.this.isAdded()) return;
                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!NavigationDrawerFragment.this.isAdded()) return;
                // Saves the learned flag only on the first open, so later opens skip the
                // preference write.
                if (!drawerLearned) {
                    drawerLearned = true;
                    PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity())
                            .edit()
                            .putBoolean(PREF_USER_LEARNED_DRAWER, true)
                            .apply();
                }
                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);

        // Posting defers this until the drawer has been through a layout pass. The hamburger
        // indicator is turned off, and syncState() matches the toggle to the current open or
        // closed state.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails as soon as the fragment attaches if the host lacks the callbacks, instead of later
        // in selectItem().
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so selectItem() stops reporting to an activity that is gone. It checks for null
        // first.
        callbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle handles the item first. super.onOptionsItemSelected() is used only when
        // the toggle does not consume it.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the position, closes the drawer when asked and the drawer exists, and then reports
     * the position to the host if it is still attached.
     */
    public void selectItem(int position, boolean shouldCloseDrawer) {
        selectedPosition = position;
        if (drawerLayout != null && shouldCloseDrawer) {
            drawerLayout.closeDrawer(drawerContainer);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(selectedPosition);
        }
    }

    /**
     * Called by the host, which receives this fragment as its listener in onCreateView(). If the
     * state does not change, no listener runs and the flag is cleared directly below.
     */
    @Override
    public void onLockScreenChanged(boolean lockScreenOn, String source) {
        ignoreChanges = true;
        lockScreenToggle.setChecked(lockScreenOn);
        ignoreChanges = false;
        lockSource = source;
    }

    /**
     * The unit settings dialog saves °F and 12-hour too: the toggles follow the stored values.
     */
    @Override
    public void onTemperatureUnitChanged() {
        // If this changes the toggle, onTemperatureToggled() runs and, when rememberSettings is
        // true, writes the same value back and refreshes the displays again.
        super.onTemperatureUnitChanged();
        temperatureToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        // As with the temperature toggle, a changed state runs onTimeFormatToggled(), which saves
        // the value again and refreshes the time displays.
        timeFormatToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after initViews(), so the stored preference replaces the Settings value even
        // when rememberSettings is false. The listener fires if the state changes.
        temperatureToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewCreated() runs right after onCreateView() returns, so this also overrides the
        // value set by initViews(), and any change reaches onTimeFormatToggled().
        timeFormatToggle.setChecked(Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        public void onNavigationDrawerItemSelected(int position);
    }
}
