/*
 * Reverse-geocodes the Location passed in the intent and sends address text to the ResultReceiver
 * from the same intent. On a successful Geocoder lookup it builds a full address from every
 * address line and a short one from the last two lines. It delivers one of them with code 0,
 * depending on the full-address setting, and caches both in GeoPlaceRepository under coordinates
 * rounded to four decimals. When the lookup returns nothing or throws, sendCachedAddress answers
 * from that cache, or sends code 1 with "No address found".
 */
package com.brisatix.weather.forecast.daily.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.brisatix.weather.forecast.daily.utils.GeoPlaceRepository;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.models.GeoPlace;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    protected ResultReceiver resultReceiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        try {
            Location location = intent.getParcelableExtra("com.forecast.brisatix.LOCATION_DATA_EXTRA");
            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                resultReceiver = intent.getParcelableExtra("com.forecast.brisatix.RECEIVER");
                List<Address> addresses = null;
                try {
                    // Only one result is requested; an I/O error or invalid coordinates leave
                    // addresses null, which sends the flow to the cache lookup.
                    addresses = geocoder.getFromLocation(
                            location.getLatitude(),
                            location.getLongitude(),
                            1);
                } catch (IOException | IllegalArgumentException ioException) {
                }

                // The "#.####" pattern keeps at most four decimals and drops trailing zeros, e.g.
                // 51.507351 becomes "51.5074" and 10.5 stays "10.5". Readings that round to the
                // same values share one cache entry.
                DecimalFormat DF = new DecimalFormat("#.####");

                if (addresses != null && addresses.size() != 0) {
                    Address addressObject = addresses.get(0);
                    ArrayList<String> addressFragments = new ArrayList<>();
                    ArrayList<String> listFilterAddressFragments = new ArrayList<>();
                    try {
                        for (int i = 0; i <= addressObject.getMaxAddressLineIndex(); i++) {
                            addressFragments.add(addressObject.getAddressLine(i));
                        }
                    } catch (Exception ignored) {
                    }

                    // The short form needs more than two lines: with three lines it takes the
                    // second and third. With one or two lines it stays empty, and an empty string
                    // is delivered when the full-address setting is off.
                    if (addressFragments.size()>2){
                        listFilterAddressFragments.add(addressFragments.get(addressFragments.size()-2));
                        listFilterAddressFragments.add(addressFragments.get(addressFragments.size()-1));
                    }

                    String fullAddress = TextUtils.join(", ", addressFragments);
                    String shortAddress = TextUtils.join(", ", listFilterAddressFragments);
                    if (!WeatherUtils.isFullAddressEnabled(this)) {
                        deliverResult(0, shortAddress);
                    } else {
                        deliverResult(0, fullAddress);
                    }

                    GeoPlace geoPlace = new GeoPlace();
                    geoPlace.latitude = DF.format(location.getLatitude());
                    geoPlace.longitude = DF.format(location.getLongitude());
                    geoPlace.full_address_name = fullAddress;
                    geoPlace.short_address_name = shortAddress;
                    GeoPlaceRepository.savePlace(this, geoPlace);
                } else {
                    // Fall back to a cached address for this location
                    sendCachedAddress(location);
                }
            } catch (Exception e) {
                sendCachedAddress(location);
            }
        } catch (Exception ignored) {
        }
    }

    private void sendCachedAddress(Location location) {
        DecimalFormat DF = new DecimalFormat("#.####");
        // The cache is searched with the same four-decimal formatting used when saving, so only
        // places that round to the same coordinates match.
        GeoPlace place = GeoPlaceRepository.findPlace(this, DF.format(location.getLatitude()), DF.format(location.getLongitude()));
        if (place != null) {
            if (!WeatherUtils.isFullAddressEnabled(this)) {
                deliverResult(0, place.short_address_name);
            } else {
                deliverResult(0, place.full_address_name);
            }
        } else {
            deliverResult(1, "No address found");
        }
    }

    private void deliverResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.forecast.brisatix.RESULT_DATA_KEY", message);
        // Result code 0 means an address was found and 1 means none was; the text is stored under
        // the RESULT_DATA_KEY extra.
        resultReceiver.send(resultCode, bundle);
    }
}
