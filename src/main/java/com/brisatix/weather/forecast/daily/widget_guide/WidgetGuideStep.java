/*
 * Carries one guide page's text and drawable id through a Parcel, so it can travel inside a
 * fragment's arguments bundle.
 */
package com.brisatix.weather.forecast.daily.widget_guide;

import android.os.Parcel;
import android.os.Parcelable;

public class WidgetGuideStep implements Parcelable {
    public String text;
    public int imageResId;

    public WidgetGuideStep(String text, int imageResId) {
        this.text = text;
        this.imageResId = imageResId;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, string then int, must match the read order in the Parcel constructor.
        dest.writeString(this.text);
        dest.writeInt(this.imageResId);
    }

    protected WidgetGuideStep(Parcel in) {
        this.text = in.readString();
        this.imageResId = in.readInt();
    }

    /**
     * getParcelable rebuilds the step through this CREATOR, which calls the Parcel constructor.
     */
    public static final Creator<WidgetGuideStep> CREATOR = new Creator<WidgetGuideStep>() {
        @Override
        public WidgetGuideStep createFromParcel(Parcel source) {
            return new WidgetGuideStep(source);
        }

        @Override
        public WidgetGuideStep[] newArray(int size) {
            return new WidgetGuideStep[size];
        }
    };
}
