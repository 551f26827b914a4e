/*
 * Presenter base holding one view reference between attachView and detachView. getView returns
 * null before the first attach and after a detach, so callers must check it.
 */
package com.brisatix.weather.forecast.daily.base;

public abstract class Presenter<V extends MvpView> {
    private V view;

    /**
     * Attach presenter to a view as a start.
     */
    public void attachView(V view) {
        this.view = view;
    }

    /**
     * Detach the current view.
     */
    public void detachView() {
        view = null;
    }

    /**
     * @return get current view.
     */
    public V getView() {
        return view;
    }
}
