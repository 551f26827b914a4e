/*
 * Checks that WindSpeed, Pressure and Precipitation each list their labels, resolved through the
 * application context, in declaration order, so a list index matches the unit's declared position.
 */
package com.brisatix.weather.forecast.daily.models;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UnitListsTest {

    @Test
    public void unitPickersListLabelsInDeclarationOrder() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(Arrays.asList("mph", "km/h", "m/s", "knot", "ft/s"), WindSpeed.getList(context));
        assertEquals(Arrays.asList("mmHg", "inHg", "hPa", "mbar"), Pressure.getList(context));
        assertEquals(Arrays.asList("mm", "in"), Precipitation.getList(context));
    }
}
