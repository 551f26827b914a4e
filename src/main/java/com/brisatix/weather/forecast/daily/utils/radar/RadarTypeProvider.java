/*
 * Builds the fixed list of radar overlay types for the drop menu, in the order rain, wind, temp,
 * clouds, each with its localized title from RadarUtils.getTitle, its type key and its normal and
 * active icons.
 */
package com.brisatix.weather.forecast.daily.utils.radar;

import android.content.Context;

import com.brisatix.weather.forecast.daily.models.radar.RadarType;
import com.forecast.brisatix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The radar types of the drop menu, the default first.
 */
public class RadarTypeProvider {

    public static List<RadarType> getRadarTypes(Context context) {
        // A new list on every call, so a caller may change it freely; the first entry, rain,
        // matches RadarUtils.DEFAULT_RADAR_TYPE.
        List<RadarType> types = new ArrayList<>();
        types.add(new RadarType(RadarUtils.getTitle(context, "rain"), "rain", R.drawable.ic_radar_rain, R.drawable.ic_radar_rain_active));
        types.add(new RadarType(RadarUtils.getTitle(context, "wind"), "wind", R.drawable.ic_radar_wind, R.drawable.ic_radar_wind_active));
        types.add(new RadarType(RadarUtils.getTitle(context, "temp"), "temp", R.drawable.ic_radar_temp, R.drawable.ic_radar_temp_active));
        types.add(new RadarType(RadarUtils.getTitle(context, "clouds"), "clouds", R.drawable.ic_radar_clouds, R.drawable.ic_radar_clouds_active));
        return types;
    }
}
