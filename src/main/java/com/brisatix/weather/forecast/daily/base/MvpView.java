package com.brisatix.weather.forecast.daily.base;

/**
 * Marker interface for views in the Model-View-Presenter (MVP) structure.
 */
public interface MvpView {
}
