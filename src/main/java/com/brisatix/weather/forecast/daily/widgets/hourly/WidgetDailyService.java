/*
 * Gives each daily-list adapter bind request of the widget host a new
 * WidgetTransparentDailyFactory, built from this service and the bind intent.
 */
package com.brisatix.weather.forecast.daily.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.brisatix.weather.forecast.daily.widgets.transparent.WidgetTransparentDailyFactory;

public class WidgetDailyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetTransparentDailyFactory(this, intent);
    }
}
