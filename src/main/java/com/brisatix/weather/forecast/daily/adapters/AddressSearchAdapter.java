/*
 * Shows address search results in a list widget, one row per Address with its formatted text.
 * getView inflates a row only when no recycled view is offered. It stores the row's two child
 * views in a holder kept as the view's tag, then fills in the text and click handler for the
 * current position. A tap on a row's container is passed to the shared WeatherClickListener with
 * the row position and false.
 */
package com.brisatix.weather.forecast.daily.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisatix.weather.forecast.daily.models.Location.Address;
import com.brisatix.weather.forecast.daily.weather.listeners.WeatherClickListener;
import com.forecast.brisatix.R;

import java.util.ArrayList;

public class AddressSearchAdapter extends BaseAdapter {

    private Context context;
    /**
     * The list is kept by reference, so getCount and getView read whatever the caller's list holds
     * at that moment; positions index straight into it.
     */
    private ArrayList<Address> addresses;
    private WeatherClickListener clickListener;

    public AddressSearchAdapter(Context context, ArrayList<Address> addresses, WeatherClickListener clickListener) {
        this.context = context;
        this.addresses = addresses;
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a different address once the list
        // changes.
        return position;
    }

    public class SearchViewHolder
    {
        TextView addressText;
        LinearLayout container;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        SearchViewHolder viewHolder;
        // A null view means no row is available for reuse, so one is inflated; otherwise the
        // holder saved in the tag spares repeated findViewById calls.
        if (view == null) {

            viewHolder = new SearchViewHolder();
			/*Obtain an instance of a view from the layout file*/
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_search_location, null);
            viewHolder.addressText = (TextView) view.findViewById(R.id.tv_info_location_search);
            viewHolder.container = (LinearLayout) view.findViewById(R.id.ll_item_search);
            view.setTag(viewHolder);
        } else {
            viewHolder = (SearchViewHolder) view.getTag();
        }
        Address item = addresses.get(position);
        viewHolder.addressText.setText(item.getFormatted_address());
        // Set on every call, not only after inflation, because a recycled row would otherwise
        // report the position it was first bound to.
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(v,position,false);
            }
        });
        return view;
    }
}
