/*
 * RecyclerView holder base: setPosition stores the new position first and then calls
 * onPositionChanged, so subclasses rebind from the stored value.
 */
package com.brisatix.weather.forecast.daily.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    private int position;

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    protected abstract void onPositionChanged();

    public void setPosition(int position) {
        this.position = position;
        onPositionChanged();
    }
}
