/*
 * Lets the user pick a location to show, either from the saved list or by adding a new one, and
 * returns the choice through the activity result. onCreate loads the saved locations from
 * Preference and the famous cities from ApplicationModules, then wires the two lists and the
 * search controls. A search sends a geocoding request, and its answer arrives in
 * onRequestSucceeded, which refills the pick list. Every exit uses one shared result Intent, so
 * the extras from markListChanged and selectLocation add up in the same result.
 */
package com.brisatix.weather.forecast.daily.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.brisatix.weather.forecast.daily.adapters.AddressSearchAdapter;
import com.brisatix.weather.forecast.daily.adapters.LocationListAdapter;
import com.brisatix.weather.forecast.daily.database.ApplicationModules;
import com.brisatix.weather.forecast.daily.database.Preference;
import com.brisatix.weather.forecast.daily.models.FamousCity;
import com.brisatix.weather.forecast.daily.models.Location.Address;
import com.brisatix.weather.forecast.daily.models.Location.Geometry;
import com.brisatix.weather.forecast.daily.models.Location.Location;
import com.brisatix.weather.forecast.daily.network.HttpRequester;
import com.brisatix.weather.forecast.daily.network.RequestType;
import com.brisatix.weather.forecast.daily.network.UrlBuilder;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.forecast.brisatix.R;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Manage-locations screen, opened by MainActivity for result 110. It lists the saved locations (tap
 * selects, the delete icon asks and deletes) and adds a place found by name or picked from the
 * famous cities. The result carries KEY_ADDRESS_LIST_BE_CHANGED when the list changed and
 * KEY_FORMATTED_ADDRESS for the location to show.
 */
public class MyLocationActivity extends BaseActivity {
    private EditText searchEdit;
    /**
     * A local copy that the location list adapter reads, so a tap's position indexes into this
     * same list.
     */
    private final ArrayList<Address> savedAddresses = new ArrayList<>();
    /**
     * The search adapter holds this same list, so it is changed in place and then announced with
     * notifyDataSetChanged. Taps read their positions from it.
     */
    private final ArrayList<Address> searchResults = new ArrayList<>();
    private AddressSearchAdapter searchAdapter;
    /**
     * One Intent serves the whole visit, so a changed flag set earlier is still there when a
     * location is selected later.
     */
    private final Intent result = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_location);
        searchEdit = (EditText) findViewById(R.id.et_search_location);
        ListView searchList = (ListView) findViewById(R.id.lv_search_location);
        RecyclerView locationList = (RecyclerView) findViewById(R.id.rv_my_location);

        ArrayList<Address> addresses = Preference.getAddressList(this);
        if (addresses != null) {
            savedAddresses.addAll(addresses);
        }
        locationList.setLayoutManager(new LinearLayoutManager(this));
        // The longClick flag is ignored, so a long tap selects just as a short one does. The
        // second callback marks the list as changed.
        locationList.setAdapter(new LocationListAdapter(this, savedAddresses, false,
                (view, position, longClick) -> selectLocation(savedAddresses.get(position)),
                () -> markListChanged()));

        // The famous cities are the quick picks until a search replaces them.
        List<FamousCity> famousCities = ApplicationModules.getInstants().getFamousCities(this);
        if (famousCities != null) {
            for (FamousCity city : famousCities) {
                Address address = new Address(city.address_name, false);
                // The coordinates are wrapped as Geometry then Location, the same shape Gson fills
                // from a geocoding result, so both kinds of entry are read the same way.
                address.setGeometry(new Geometry(new Location(city.latitude, city.longitude)));
                address.city = city.city_name;
                address.country = city.country_name;
                searchResults.add(address);
            }
        }
        searchAdapter = new AddressSearchAdapter(this, searchResults,
                (view, position, longClick) -> addLocation(searchResults.get(position)));
        searchList.setAdapter(searchAdapter);

        findViewById(R.id.btn_search_location).setOnClickListener(v -> search());
        // Only the keyboard's search action runs a search. Returning false for other actions
        // leaves them to the default handling.
        searchEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search();
                return true;
            }
            return false;
        });
    }

    private void search() {
        // Trimmed so that a query of only spaces counts as empty and sends no request.
        String text = searchEdit.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        if (!WeatherUtils.isNetworkConnected(this)) {
            Toast.makeText(this, R.string.network_not_found, Toast.LENGTH_LONG).show();
            return;
        }
        // The keyboard is hidden before the request so that the result list is visible when the
        // answer arrives.
        WeatherUtils.setKeyboardVisible(this, false);
        new HttpRequester().request(UrlBuilder.buildGeocodeAddressUrl(text),
                "SEARCH_LOCATION", true, this, RequestType.LOCATION_REQUEST);
    }

    @Override
    public void onRequestSucceeded(RequestType reqType, String response, String url) {
        // Only the location request is handled here. Answers of any other type are left untouched.
        if (reqType != RequestType.LOCATION_REQUEST) {
            return;
        }
        // Cleared before parsing, so a failed or empty answer leaves the pick list empty rather
        // than still showing the old entries.
        searchResults.clear();
        try {
            // The geocoding answer: {"results": [{"formatted_address": ..., "geometry":
            // {"location": {"lat": ..., "lng": ...}}}, ...]}
            Gson gson = new Gson();
            // If "results" is missing, getAsJsonArray yields null and the loop throws. The catch
            // then keeps whatever entries were added before the failure.
            for (JsonElement item : gson.fromJson(response, JsonObject.class).getAsJsonArray("results")) {
                searchResults.add(gson.fromJson(item, Address.class));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        // Called in every case, because the list was cleared above even when parsing failed.
        searchAdapter.notifyDataSetChanged();
        if (searchResults.isEmpty()) {
            Toast.makeText(this, R.string.lbl_location_not_found, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestFailed(RequestType reqType, int errResCode, String errMsg) {
        // Every failure, whatever its request type, is reported as a missing network.
        Toast.makeText(this, R.string.network_not_found, Toast.LENGTH_LONG).show();
    }

    private void addLocation(Address address) {
        // There is no duplicate check, so picking a place that is already saved stores it a second
        // time. The activity finishes right after, so savedAddresses is never updated here.
        Preference.addAddress(this, address);
        markListChanged();
        selectLocation(address);
    }

    private void selectLocation(Address address) {
        // The result now carries this address, plus the changed flag if markListChanged ran
        // earlier in the visit.
        result.putExtra("KEY_FORMATTED_ADDRESS", address.getFormatted_address());
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Set at once, so that every way of leaving the screen returns the change.
     */
    private void markListChanged() {
        result.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", true);
        setResult(RESULT_OK, result);
    }
}
