/*
 * Hands the launching intent to a new WidgetTransparentDailyFactory, which supplies the widget's
 * list rows.
 */
package com.brisatix.weather.forecast.daily.widgets.transparent;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetTransparentDailyService extends RemoteViewsService  {

    @Override
    public RemoteViewsFactory onGetViewFactory(final Intent intent) {
        return new WidgetTransparentDailyFactory(this, intent);
    }

}
