/*
 * Marker interface for layout views that adds nothing to BaseView.
 */
package com.brisatix.weather.forecast.daily.base;

public interface BaseLayoutView extends BaseView {
}
