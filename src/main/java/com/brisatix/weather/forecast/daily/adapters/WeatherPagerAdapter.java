/*
 * Supplies a ViewPager with one HomeWeatherFragment page per saved address. With more than one
 * address it adds a repeat page at each end so paging can wrap around. Pages are created lazily in
 * getItem and cached in a SparseArray keyed by pager position. refreshAll wipes that cache and,
 * with getItemPosition returning POSITION_NONE, makes the pager rebuild every page. The other
 * public methods reach into cached pages to redraw their address or ad visibility without
 * rebuilding them.
 */
package com.brisatix.weather.forecast.daily.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.brisatix.weather.forecast.daily.fragments.HomeWeatherFragment;
import com.brisatix.weather.forecast.daily.models.Location.Address;

import java.util.ArrayList;

public class WeatherPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Pages already built, keyed by pager position; a null slot means the page has not been built
     * yet.
     */
    SparseArray<Fragment> fragments = new SparseArray<>();
    private boolean circular = true;

    public WeatherPagerAdapter(FragmentManager fm, ArrayList<Address> addresses) {
        super(fm);
        this.addresses = addresses;
        if (this.addresses == null)
        {
            this.addresses = new ArrayList<>();
        }
        initSlots();
    }

    private void initSlots()
    {
        fragments.clear();
        // With n > 1 two extra slots are reserved, so 3 addresses give slots 0 to 4; with one
        // address there is a single slot and no wrapping.
        int n = addresses.size();
        if (n > 1){
            n += 2;
        }
        for (int i = 0; i < n; i++)
        {
            fragments.put(i,null);
        }
    }

    @Override
    public Fragment getItem(int position) {
        int index = getAddressIndex(position);
        // The second argument is false only at position 1, which with several addresses is the
        // real page of the first address.
        if (fragments.get(position) == null)
            fragments.put(position, HomeWeatherFragment.newInstance(addresses.get(index), (position != 1)));

        return fragments.get(position);
    }

    /**
     * Maps a pager position to an address index. For n = 3, positions 0 to 4 map to 2, 0, 1, 2, 0,
     * so the first page repeats the last address and the last page repeats the first; with one
     * address, position 0 maps to index 0.
     */
    public int getAddressIndex(int position)
    {
        int n = addresses.size();
        if (position == 0)
            return n - 1;
        else if (position == n + 1)
            return 0;
        else
            return position - 1;
    }

    @Override
    public int getCount() {
        int n = addresses.size();
        if (n > 1){
            n += 2;
        }
        return n;
    }

    /**
     * Called after the shared address list changed: the cached pages are dropped, so every page
     * is built again for its new address.
     */
    public void refreshAll() {
        initSlots();
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // Lets notifyDataSetChanged replace the pages that refreshAll dropped.
        return POSITION_NONE;
    }


    public void notifyFragment(int position)
    {
        int n = addresses.size();
        // True only for real pages. The two repeat pages at 0 and n + 1, which exist only for
        // n > 1, are skipped.
        boolean realPage = n <= 1 || (position != 0 && position != n + 1);
        // A page that has not been built yet is skipped; it gets its state when getItem creates
        // it.
        if ((fragments.get(position)) != null && realPage) {
            HomeWeatherFragment fragment = (HomeWeatherFragment)fragments.get(position);
            fragment.updateAdVisibility();
        }
    }

    public void refreshFragment(int position)
    {
        int n = addresses.size();
        boolean realPage = n <= 1 || (position != 0 && position != n + 1);

        int pos;
        if (position == 0)
            pos = n - 1;
        else if (position == n + 1)
            pos = 0;
        else
            pos = position - 1;

        if ((fragments.get(position)) != null && realPage) {
            HomeWeatherFragment fragment = (HomeWeatherFragment)fragments.get(position);
            // The second argument is true only for the first address.
            fragment.showAddress(addresses.get(pos), pos == 0);
            fragment.updateAdVisibility();
        }

    }

    public void updateFragment(int position)
    {
        int n = addresses.size();

        int pos;
        if (position == 0)
            pos = n - 1;
        else if (position == n + 1)
            pos = 0;
        else
            pos = position - 1;

        // Unlike refreshFragment, this also redraws the repeat pages and leaves ad visibility
        // unchanged.
        if ((fragments.get(position)) != null) {
            ((HomeWeatherFragment)fragments.get(position)).showAddress(addresses.get(pos), pos == 0);
        }
    }

    public int getAddressCount() {
        if (addresses == null)
        {
            return 0;
        }
        else
        {
            return addresses.size();
        }
    }

}
