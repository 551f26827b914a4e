/*
 * Checks two rules of the weather storage and the formatters. A forecast saved under a "lat,lng"
 * key written by string concatenation must be found again under the key getAddressId builds from
 * the same numbers, and that key also resolves back to the saved address. Times and dates are
 * formatted at the location's offset, given in milliseconds, in the chosen 12- or 24-hour and date
 * formats.
 */
package com.brisatix.weather.forecast.daily.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.brisatix.weather.forecast.daily.database.ApplicationModules;
import com.brisatix.weather.forecast.daily.database.Preference;
import com.brisatix.weather.forecast.daily.models.Location.Address;
import com.brisatix.weather.forecast.daily.models.Location.Geometry;
import com.brisatix.weather.forecast.daily.models.Location.Location;
import com.brisatix.weather.forecast.daily.models.weather.WeatherEntity;
import com.utility.SharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aForecastSavedUnderThePagesKeyIsFoundByTheAddressKey() {
        Address paris = new Address("Paris, France", false);
        paris.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        Preference.addAddress(context, paris);
        // The offset is parsed from the number 2 and read back below as the string "2".
        WeatherEntity weather = WeatherUtils.parseWeather("{\"timezone\":\"Etc/GMT-2\",\"offset\":2,"
                + "\"currently\":{\"temperature\":41.5,\"summary\":\"Clear\"},\"daily\":{\"data\":[{\"temperatureMax\":50}]}}");
        weather.setUpdatedTime(1234L);
        // The home page writes its key inline as latitude + "," + longitude.
        ApplicationModules.getInstants().saveWeatherData(context, 48.8566 + "," + 2.3522, weather);

        // getAddressId must produce exactly the concatenated text "48.8566,2.3522", or the lookup
        // below finds nothing.
        String key = WeatherUtils.getAddressId(48.8566, 2.3522);
        WeatherEntity stored = ApplicationModules.getInstants().getWeatherData(context, key);
        assertEquals(41.5, stored.getCurrently().getTemperature(), 0);
        assertEquals(50, stored.getDaily().getData().get(0).getTemperatureMax(), 0);
        assertEquals(1234L, stored.getUpdatedTime());
        assertEquals("2", stored.getOffset());
        // The same key resolves back to the address added above.
        assertEquals("Paris, France", WeatherUtils.getAddressById(context, key).getFormatted_address());
        // A rounded key finds nothing: lookup matches the exact text, not the nearest place.
        assertNull(ApplicationModules.getInstants().getWeatherData(context, "48.86,2.35"));
    }

    @Test
    public void timesAreReadAtTheLocationsOffsetInTheChosenFormats() {
        // -5 hours in milliseconds, -18,000,000.
        int minusFive = -5 * 3600 * 1000;
        // Epoch 0 at -5 h is 19:00 in the default 24-hour format.
        assertEquals("19:00", TimeFormatter.formatTime(0, minusFive, WeatherUtils.getHourFormat(context)));
        // The 12-hour choice is stored as the string "true".
        SharedPreference.setString(context, "KEY_FORMAT_TIME_12H", "true");
        assertEquals("07:00 PM", TimeFormatter.formatTime(0, minusFive, WeatherUtils.getHourFormat(context)));
        // The date is the location's: at -5 h the epoch is still the last day of 1969.
        SharedPreference.setString(context, "DATE_FORMAT", "dd/MM/yyyy");
        assertEquals("31/12/1969", TimeFormatter.formatDate(0, minusFive, context));
        // At +7 h the epoch is 07:00 on 1 January 1970, so the date stays on the first day.
        assertEquals("01/01/1970", TimeFormatter.formatDate(0, 7 * 3600 * 1000, context));
    }
}
