/*
 * Keeps the saved locations as one JSON list under a single preference key. Every change reads the
 * whole list, edits it and writes it back. Each call therefore works on a fresh copy, and callers
 * see a change only through a new read.
 */
package com.brisatix.weather.forecast.daily.database;

import android.content.Context;

import com.brisatix.weather.forecast.daily.models.Location.Address;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The locations the user saved, in the order the locations screen shows them. The pages' list
 * (ApplicationModules.getAddressList) is built from this one.
 */
public class Preference {
    private static final String KEY_ADDRESS_LIST = "KEY_ADDRESS_LIST";

    @SuppressWarnings("unchecked")
    public static ArrayList<Address> getAddressList(Context context) {
        ArrayList<Address> addresses = (ArrayList<Address>) PreferenceHelper.getObjectSPR(KEY_ADDRESS_LIST,
                new TypeToken<ArrayList<Address>>() {
                }.getType(), context);
        // The value is null when nothing is stored, so callers always get a list they can edit.
        return addresses == null ? new ArrayList<Address>() : addresses;
    }

    public static void addAddress(Context context, Address address) {
        ArrayList<Address> addresses = getAddressList(context);
        addresses.add(address);
        PreferenceHelper.saveObjectSPR(addresses, KEY_ADDRESS_LIST, context);
    }

    public static void removeAddressInDB(Context context, String formattedAddress) {
        ArrayList<Address> addresses = getAddressList(context);
        // The iterator's remove drops every entry with that address in one pass, duplicates
        // included.
        Iterator<Address> iterator = addresses.iterator();
        while (iterator.hasNext()) {
            // formattedAddress must not be null. Entries whose address is null never match.
            if (formattedAddress.equals(iterator.next().getFormatted_address())) {
                iterator.remove();
            }
        }
        PreferenceHelper.saveObjectSPR(addresses, KEY_ADDRESS_LIST, context);
    }

    public static void removeDataBase(Context context, int index) {
        ArrayList<Address> addresses = getAddressList(context);
        // index counts within the saved list only, without the current-location entry that
        // ApplicationModules puts first. An index outside the list throws.
        addresses.remove(index);
        PreferenceHelper.saveObjectSPR(addresses, KEY_ADDRESS_LIST, context);
    }
}
