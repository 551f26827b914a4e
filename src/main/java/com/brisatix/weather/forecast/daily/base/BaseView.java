/*
 * Marker interface that adds nothing to MvpView; BaseActivity implements it.
 */
package com.brisatix.weather.forecast.daily.base;

public interface BaseView extends MvpView {
}
