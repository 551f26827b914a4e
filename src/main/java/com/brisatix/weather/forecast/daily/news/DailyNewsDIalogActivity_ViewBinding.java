/*
 * Looks up each view of the daily news dialog's layout by id, stores it in the dialog's fields,
 * and attaches debounced click listeners that call the dialog's handlers. The constructor does
 * every lookup at once, so a missing or wrongly typed view makes binding fail immediately rather
 * than at first use. The four clickable views are also kept here, because after clearing the
 * dialog's fields unbind needs them to remove their listeners.
 */
package com.brisatix.weather.forecast.daily.news;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brisatix.weather.forecast.daily.weather.customview.TextViewIos;
import com.forecast.brisatix.R;

/**
 * Binds the dialog's view fields and click handlers to the inflated layout. unbind reverses the
 * binding and may run only once per instance.
 */
public class DailyNewsDIalogActivity_ViewBinding implements Unbinder {

    /**
     * Set by the constructor and cleared by unbind. While it is held, this object keeps the dialog
     * reachable.
     */
    private DailyNewsDIalogActivity target;

    /**
     * Each of these four is a view whose listener calls back into target. They are the only views
     * this object keeps.
     */
    private View backgroundView;
    private View linkView;

    private View gotItButton;
    private View moreDetailsButton;

    /**
     * view is the root that is searched, and every id must exist below it. The dialog's fields are
     * assigned directly, so they must be reachable from this package.
     */
    public DailyNewsDIalogActivity_ViewBinding(DailyNewsDIalogActivity target, View view) {
        this.target = target;

        // findRequiredView throws if the id is absent from the layout. The description string
        // names the field and the method in that error. One lookup serves both the field and the
        // click handler.
        View backgroundView = Utils.findRequiredView(view, R.id.iv_background_weather_news, "field 'ivBackgroundWeatherNews' and method 'onClickContainer'");
        // castView throws if this view is not an ImageView.
        target.ivBackgroundWeatherNews = Utils.castView(backgroundView, R.id.iv_background_weather_news, "field 'ivBackgroundWeatherNews'", ImageView.class);
        // Kept so that unbind can detach the click listener from this exact view.
        this.backgroundView = backgroundView;

        // The debouncing listener collapses rapid repeated taps into a single onClickContainer
        // call.
        backgroundView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickContainer();
            }
        });

        // A plain field: findRequiredViewAsType does the lookup and the type check in one step,
        // and no listener is attached.
        target.tvAddressName = Utils.findRequiredViewAsType(view, R.id.tv_address_name, "field 'tvAddressName'", TextView.class);
        target.tvDate = Utils.findRequiredViewAsType(view, R.id.tvDate, "field 'tvDate'", TextView.class);
        target.tvHour = Utils.findRequiredViewAsType(view, R.id.tvHour, "field 'tvHour'", TextView.class);
        target.tvHourType = Utils.findRequiredViewAsType(view, R.id.tvHourType, "field 'tvHourType'", TextView.class);
        // castView throws if the view at this id is not a TextViewIos, so the layout must use that
        // class here.
        target.tvTemperature = Utils.findRequiredViewAsType(view, R.id.tvTemperature, "field 'tvTemperature'", TextViewIos.class);
        target.tvTypeTemperature = Utils.findRequiredViewAsType(view, R.id.tvTypeTemperature, "field 'tvTypeTemperature'", TextView.class);
        // The layout id and the field name differ. The description string uses the field name.
        target.ivSummary = Utils.findRequiredViewAsType(view, R.id.ivPrecipType, "field 'ivSummary'", ImageView.class);
        target.tvSummary = Utils.findRequiredViewAsType(view, R.id.tvSummary, "field 'tvSummary'", TextView.class);
        target.tvWind = Utils.findRequiredViewAsType(view, R.id.tvWind, "field 'tvWind'", TextView.class);
        target.tvRainProbability = Utils.findRequiredViewAsType(view, R.id.tv_rain_probability, "field 'tvRainProbability'", TextView.class);
        target.tvMaxTemperature = Utils.findRequiredViewAsType(view, R.id.tvMaxTemperature, "field 'tvMaxTemperature'", TextView.class);
        target.tvMinTemperature = Utils.findRequiredViewAsType(view, R.id.tvMinTemperature, "field 'tvMinTemperature'", TextView.class);

        // Follows the same pattern as the background: one lookup, a cast for the field, and the
        // view kept for unbind.
        View linkToAppSettingsView = Utils.findRequiredView(view, R.id.tv_link_app_settings, "field 'tvLinkToAppSettings' and method 'onOpenAppSettings'");
        target.tvLinkToAppSettings = Utils.castView(linkToAppSettingsView, R.id.tv_link_app_settings, "field 'tvLinkToAppSettings'", TextView.class);
        this.linkView = linkToAppSettingsView;

        linkToAppSettingsView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onOpenAppSettings();
            }
        });

        // Layout containers held by the dialog. A missing id fails here just as for the views
        // above.
        target.llAdsWeatherNews = Utils.findRequiredViewAsType(view, R.id.ll_ads_weather_news, "field 'llAdsWeatherNews'", LinearLayout.class);
        target.llTurnOffFeature = Utils.findRequiredViewAsType(view, R.id.ll_turn_off_feature, "field 'llTurnOffFeature'", LinearLayout.class);
        target.llContentNews = Utils.findRequiredViewAsType(view, R.id.ll_content_news, "field 'llContentNews'", LinearLayout.class);
        // The view at this id must be a CardView in the layout.
        target.containerWeatherNews = Utils.findRequiredViewAsType(view, R.id.container_weather_news, "field 'containerWeatherNews'", CardView.class);

        // Bound only for its click handler. The target has no field for this view.
        View gotItBtn = Utils.findRequiredView(view, R.id.btn_got_it, "method 'onGotIt'");
        this.gotItButton = gotItBtn;

        gotItBtn.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onGotIt();
            }
        });

        // Like the got-it button, this view is bound only for its handler.
        View moreDetailBtn = Utils.findRequiredView(view, R.id.btn_more_details, "method 'onMoreDetails'");
        this.moreDetailsButton = moreDetailBtn;

        moreDetailBtn.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onMoreDetails();
            }
        });
    }

    @Override
    public void unbind() {
        // A second call finds target null and throws, so unbind must run exactly once.
        DailyNewsDIalogActivity target = this.target;
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        // Cleared before any other step, so even if a later step throws, a second unbind still
        // reports the cleared state.
        this.target = null;

        // Once these fields are nulled, any dialog code that runs after unbind finds null and must
        // check for it.
        target.ivBackgroundWeatherNews = null;
        target.tvAddressName = null;
        target.tvDate = null;
        target.tvHour = null;
        target.tvHourType = null;
        target.tvTemperature = null;
        target.tvTypeTemperature = null;
        target.ivSummary = null;
        target.tvSummary = null;
        target.tvWind = null;
        target.tvRainProbability = null;
        target.tvMaxTemperature = null;
        target.tvMinTemperature = null;
        target.tvLinkToAppSettings = null;

        target.llAdsWeatherNews = null;
        target.llTurnOffFeature = null;
        target.llContentNews = null;
        target.containerWeatherNews = null;

        // The anonymous listeners capture target, so they are removed to stop the views from
        // keeping the dialog reachable.
        backgroundView.setOnClickListener(null);
        // After this the four view references are null. A second call never reaches this point,
        // because the target check throws first.
        backgroundView = null;

        linkView.setOnClickListener(null);
        linkView = null;

        gotItButton.setOnClickListener(null);
        gotItButton = null;

        moreDetailsButton.setOnClickListener(null);
        moreDetailsButton = null;
    }
}
