/*
 * Shows a floating daily weather card for the first saved address as a system overlay, above a
 * dimmed full-screen activity that closes when touched. onCreate returns at once if
 * BaseApplication reports it is initialized. Otherwise it builds the background, inflates and
 * binds the card, adds the card to the WindowManager only when overlays are allowed, and calls
 * loadWeather to fill it. The card is a separate window, so finish and onDestroy both try to
 * remove it. The buttons close the card or open MainActivity after stopping the LockScreen
 * service.
 */
package com.brisatix.weather.forecast.daily.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.html.builder.core.HtmlBuilder;
import com.brisatix.weather.forecast.daily.BaseApplication;
import com.brisatix.weather.forecast.daily.MainActivity;
import com.brisatix.weather.forecast.daily.utils.BackgroundResolver;
import com.brisatix.weather.forecast.daily.utils.TimeFormatter;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.database.ApplicationModules;
import com.brisatix.weather.forecast.daily.models.Location.Address;
import com.brisatix.weather.forecast.daily.models.weather.Currently;
import com.brisatix.weather.forecast.daily.models.weather.DataDay;
import com.brisatix.weather.forecast.daily.models.weather.WeatherEntity;
import com.brisatix.weather.forecast.daily.service.LockScreen;
import com.brisatix.weather.forecast.daily.weather.customview.TextViewIos;
import com.forecast.brisatix.R;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class DailyNewsDIalogActivity extends Activity {

    private Context context;
    /**
     * Full-screen dimmed content view of the activity; any touch on it finishes the dialog.
     */
    View backgroundView;
    /**
     * Card inflated from view_weather_news and attached to the WindowManager, not to this
     * activity's content.
     */
    View weatherView;
    WindowManager windowManager;

    //Data
    private Address address;
    private WeatherEntity weatherEntity;
    private com.brisatix.weather.forecast.daily.models.weather.Currently currently;

    @BindView(R.id.iv_background_weather_news)
    ImageView ivBackgroundWeatherNews;
    @BindView(R.id.tv_address_name)
    TextView tvAddressName;
    @BindView(R.id.tvDate)
    TextView tvDate;
    @BindView(R.id.tvHour)
    TextView tvHour;
    @BindView(R.id.tvHourType)
    TextView tvHourType;
    @BindView(R.id.tvTemperature)
    TextViewIos tvTemperature;
    @BindView(R.id.tvTypeTemperature)
    TextView tvTypeTemperature;
    @BindView(R.id.tvSummary)
    TextView tvSummary;
    @BindView(R.id.tvMinTemperature)
    TextView tvMinTemperature;
    @BindView(R.id.tvMaxTemperature)
    TextView tvMaxTemperature;
    @BindView(R.id.ivPrecipType)
    ImageView ivSummary;
    @BindView(R.id.tvWind)
    TextView tvWind;
    @BindView(R.id.tv_rain_probability)
    TextView tvRainProbability;
    @BindView(R.id.ll_content_news)
    LinearLayout llContentNews;
    @BindView(R.id.ll_ads_weather_news)
    LinearLayout llAdsWeatherNews;
    @BindView(R.id.container_weather_news)
    CardView containerWeatherNews;
    @BindView(R.id.ll_turn_off_feature)
    LinearLayout llTurnOffFeature;

    @BindView(R.id.tv_link_app_settings)
    TextView tvLinkToAppSettings;

    private Unbinder unbinder;
    /**
     * Offset from UTC in milliseconds used for the date and clock text; it stays 0 until
     * loadWeather sets it.
     */
    private int timeOffsetMs = 0;

    /**
     * Whether the card may be drawn over other apps; before Android M it is taken as true.
     */
    boolean overlayAllowed;

    final int widthDp = 326;
    final int expandedHeightDp = 285;
    final int collapsedHeightDp = 255;
    final int legacyHeightDp = 160;
    final int legacyWidthDp = 180;
    final int smallHeightDp = 103;

    private int state = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("CheckAct", "onCreate " + BaseApplication.isInitialized());
        // When BaseApplication reports it is initialized, the dialog closes before any view is
        // built, so windowManager and weatherView stay null.
        if(BaseApplication.isInitialized()){
            finish();
            return;
        }
        backgroundView = new View(this);
        backgroundView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        backgroundView.setBackgroundColor(getResources().getColor(R.color.news_dialog));
        // Touching the dimmed area closes the dialog; returning false leaves the event unconsumed.
        backgroundView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                finish();
                return false;
            }
        });
        setContentView(backgroundView);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        LayoutInflater inflater = (LayoutInflater) getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        context = this;
        // The parent is null because the card gets its own overlay window; ButterKnife binds the
        // annotated fields and click handlers to this view before loadWeather uses them.
        weatherView = inflater.inflate(R.layout.view_weather_news, null);
        unbinder = ButterKnife.bind(this, weatherView);

        int windowType;
        // API 26 and later allow only TYPE_APPLICATION_OVERLAY for app overlay windows; older
        // releases use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // The card never takes focus. Touches outside it reach the window behind, which is the
        // dimmed background that finishes the dialog, and the card can appear over the lock
        // screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);
        // From Android M the card is added only with the draw-over-apps permission; without it,
        // the bound views are still filled but never shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            overlayAllowed = Settings.canDrawOverlays(this);
        } else {
            overlayAllowed = true;
        }
        if(overlayAllowed){
            windowManager.addView(weatherView, params);
        }

        loadWeather();

        // Builds the turn-off hint as HTML: white description text, a space, then the app-settings
        // label as a link in a fixed color.
        HtmlBuilder htmlBuilder = new HtmlBuilder();
        htmlBuilder
                .openFont().color(Color.WHITE).text(context.getString(R.string.lbl_turn_off_feature_description))
                .close()
                .append(" ");
        htmlBuilder
                .openLink()
                .font()
                .color(Color.parseColor("#42A8D0"))
                .text(context.getString(R.string.lbl_app_settings))
                .close();
        // The fromHtml overload with a mode flag exists from API 24; earlier releases use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            tvLinkToAppSettings.setText(Html.fromHtml(htmlBuilder.toString(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            tvLinkToAppSettings.setText(Html.fromHtml(htmlBuilder.toString()));
        }

        // updateLayout uses the same check to choose the taller height, so the card height matches
        // whether this row is visible.
        if(WeatherNewsManager.canShowTurnOffDescription(context)){
            llTurnOffFeature.setVisibility(View.VISIBLE);
        } else {
            llTurnOffFeature.setVisibility(View.GONE);
        }
        // Counting and marking come after the check, so the records of earlier showings decide
        // whether this showing includes the hint.
        WeatherNewsManager.incrementTurnOffCount(context);
        WeatherNewsManager.markShownToday(context);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(unbinder != null){
            unbinder.unbind();
        }
        // Removal throws when the card was never added or was already removed, or when
        // windowManager is null after an early return; any exception is printed and ignored.
        try {
            windowManager.removeView(weatherView);
            windowManager.removeViewImmediate(weatherView);
            weatherView = null;
        } catch (Exception e) {
            try{
                e.printStackTrace();
            } catch (Exception e2){
                //Do nothing
            }
        }
    }

    /**
     * Sets the content height to expandedHeightDp (285) when the turn-off hint may show and to
     * collapsedHeightDp (255) otherwise. It sets the card width to widthDp (326), converting each
     * value to pixels through UtilsLib.
     */
    private void updateLayout(){
        int heightDp;
        heightDp = !WeatherNewsManager.canShowTurnOffDescription(context) ?
                collapsedHeightDp : expandedHeightDp;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llContentNews.getLayoutParams();
        params.height = UtilsLib.convertDPtoPixel(context, heightDp);
        llContentNews.setLayoutParams(params);

        RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) containerWeatherNews.getLayoutParams();
        containerParams.width = UtilsLib.convertDPtoPixel(context, widthDp);
        containerWeatherNews.setLayoutParams(containerParams);
    }

    /**
     * Fills the card from the forecast for the first saved address. The card stays hidden until
     * the first daily entry is read, and any exception while reading or formatting finishes the
     * dialog.
     */
    public void loadWeather(){
        containerWeatherNews.setVisibility(View.GONE);
        updateLayout();

        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (addressList == null || addressList.isEmpty()) {
            finish();
            return;
        }

        try{
            address = addressList.get(0);
            // The key passed to getWeatherData has the form "lat,lng"; a missing geometry or
            // location throws and ends the dialog below.
            String latLng = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
            weatherEntity = ApplicationModules.getInstants().getWeatherData(context, latLng);
            currently = weatherEntity.getCurrently();

            // This is read before the card becomes visible, so a forecast without daily data never
            // shows the card.
            DataDay weatherDay = weatherEntity.getDaily().getData().get(0);
            containerWeatherNews.setVisibility(View.VISIBLE);

            // Time zone offset in milliseconds
            try {
                // The offset is given in hours; for example, "5.5" gives 5.5 × 3,600,000 =
                // 19,800,000 ms. A malformed value keeps the previous offset, and both branches
                // below then set timeOffsetMs from a TimeZone.
                timeOffsetMs = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException ex) {
            }

            // The device's current location uses the device time zone: its raw offset, plus DST
            // savings while daylight time is in effect. For example, UTC+1 in summer gives
            // 3,600,000 + 3,600,000 = 7,200,000 ms.
            if(address.isCurrentAddress){
                timeOffsetMs = TimeZone.getDefault().getRawOffset();
                if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                    timeOffsetMs += TimeZone.getDefault().getDSTSavings();
                }
            } else {
                // Other addresses use the forecast's time zone id in the same way;
                // TimeZone.getTimeZone returns GMT, offset 0, for an id it does not recognize.
                TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                int offset = timeZone.getRawOffset();
                if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                    offset += timeZone.getDSTSavings();
                }
                if (timeOffsetMs != offset) {
                    timeOffsetMs = offset;
                }
            }

            // A summary containing "Humid" replaces the icon image with the humidity drawable; the
            // background still follows the icon code.
            int drawableRs = WeatherUtils.getIconResource(currently.getIcon());
            if (currently.getSummary().contains("Humid")) {
                drawableRs = R.drawable.humidity;
            }
            ivBackgroundWeatherNews.setImageResource(WeatherUtils.getBackgroundResource(currently.getIcon()));
            ivSummary.setImageResource(drawableRs);

            tvDate.setText(TimeFormatter.formatDate(context, timeOffsetMs));

            // The 24-hour "HH:mm" text is set first. When the 12-hour setting is on, it is
            // replaced by "hh:mm", and tvHourType gets the "a" marker.
            tvHour.setText(TimeFormatter.formatCurrentTime(timeOffsetMs, "HH:mm"));
            tvHourType.setText("");
            if (WeatherUtils.is12HourFormat(context)){
                tvHour.setText(TimeFormatter.formatCurrentTime(timeOffsetMs, "hh:mm"));
                tvHourType.setText(TimeFormatter.formatCurrentTime(timeOffsetMs, "a"));
            }

            tvSummary.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
            tvAddressName.setText(address.getFormatted_address());

            // Forecast temperatures are treated as Fahrenheit: they are rounded directly for the
            // Fahrenheit setting and passed through fahrenheitToCelsius first otherwise.
            // Math.round rounds halves up, so 22.5 shows as 23.
            if(WeatherUtils.isFahrenheit(context)){
                tvTemperature.setText("" + Math.round(currently.getTemperature()));
                tvMinTemperature.setText("" + Math.round(weatherDay.getTemperatureMin()));
                tvMaxTemperature.setText("" +Math.round( weatherDay.getTemperatureMax()));
                tvTypeTemperature.setText("F");
            } else {
                tvTemperature.setText(WeatherUtils.formatTemperature(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
                tvMinTemperature.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(weatherDay.getTemperatureMin())));
                tvMaxTemperature.setText("" +Math.round( WeatherUtils.fahrenheitToCelsius(weatherDay.getTemperatureMax())));
                tvTypeTemperature.setText("C");
            }
            String windSpeed = WeatherUtils.formatWindSpeed(context, currently.getWindSpeed());
            String windDirection = WeatherUtils.getWindDirection(currently.getWindBearing(), context);

            tvWind.setText(windSpeed + ", " + windDirection);

            // Builds text such as "(type) 40%". The type name appears in parentheses only when a
            // precipitation type is present, followed by the probability times 100 with the
            // fraction cut off, so "0.456" gives 45.
            StringBuilder sbRainProbability = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, currently.getPrecipType())) {
                sbRainProbability.append("(").append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType())).append(")");
            }

            try {
                sbRainProbability.append(" ");
                // A null probability counts as "0", and an unparsable one appends 0, so the text
                // always ends in a number and "%". trim removes the leading space when no type was
                // added.
                float rainProbability = Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability());
                sbRainProbability.append((int) (rainProbability * 100));
            } catch (NumberFormatException e) {
                sbRainProbability.append(0);
            }
            sbRainProbability.append("%");
            tvRainProbability.setText(sbRainProbability.toString().trim());
        } catch (Exception e){
            finish();
            e.printStackTrace();
        }

    }

    /**
     * Removes the overlay window before finishing, because a view added through WindowManager
     * stays on screen separately from the activity, then makes the background transparent. The
     * background touch, the buttons and loadWeather can all call this, so each step catches its
     * own exception.
     */
    @Override
    public void finish()
    {
        try {
            windowManager.removeView(weatherView);
            windowManager.removeViewImmediate(weatherView);
            weatherView = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        //Clear background view
        try{
            backgroundView.setBackgroundColor(getResources().getColor(R.color.transparent));
        } catch (Exception e){
            e.printStackTrace();
        }

        super.finish();
        Log.d("CheckAct", "finish");
    }

    private void stopLockScreen(){
        try{
            Intent lockScreenIntent = new Intent(context, LockScreen.class);
            context.stopService(lockScreenIntent);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts MainActivity with NEW_TASK and CLEAR_TOP, which clears any activities above an
     * existing MainActivity in its task, then closes the dialog.
     */
    private void openMainScreen(){
        stopLockScreen();
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(mainIntent);
        finish();
    }

    /**
     * Counts taps on the card body; the first tap does nothing, and the second opens the main
     * screen.
     */
    private int tapCount = 0;
    @OnClick(R.id.container_weather_news)
    void onClickContainer(){
        tapCount++;
        if(tapCount >= 2){
            openMainScreen();
        }
    }

    @OnClick(R.id.btn_got_it)
    void onGotIt(){
        finish();
    }

    @OnClick(R.id.btn_more_details)
    void onMoreDetails(){
        openMainScreen();
    }

    @OnClick(R.id.tv_link_app_settings)
    void onOpenAppSettings(){
        // MainActivity opens its drawer, where the news can be turned off, when it gets this extra.
        stopLockScreen();
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainIntent.putExtra("OPEN_APP_SETTINGS", true);
        context.startActivity(mainIntent);
        finish();
    }

    private static ArrayList<Activity> openActivities = new ArrayList<>();
}
