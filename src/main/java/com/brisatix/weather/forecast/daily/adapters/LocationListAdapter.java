/*
 * Lists saved addresses in a RecyclerView in one of two modes. In normal mode each row has a
 * delete button and a tap reports its position to the WeatherClickListener. In selection mode a
 * tap toggles the row's formatted address in a selection list and highlights the row. Deletion
 * always goes through a confirmation dialog: a confirmed delete removes either one row by position
 * or every selected address from stored preferences, then informs the OnDeleteListener. The
 * selection is cleared whenever the mode changes.
 */
package com.brisatix.weather.forecast.daily.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisatix.weather.forecast.daily.database.Preference;
import com.brisatix.weather.forecast.daily.models.Location.Address;
import com.brisatix.weather.forecast.daily.weather.listeners.WeatherClickListener;
import com.forecast.brisatix.R;

import java.util.ArrayList;
import java.util.List;

public class LocationListAdapter extends RecyclerView.Adapter<LocationListAdapter.LocationViewHolder> {

    private Context context;
    private boolean selectionMode = false;
    private ArrayList<Address> addresses = new ArrayList<>();
    private WeatherClickListener clickListener;
    /**
     * Selected rows are identified by formatted address text, not by position, so two rows with
     * the same text are selected or cleared together.
     */
    private List<String> selectedAddresses = new ArrayList<>();
    private OnDeleteListener deleteListener;

    /**
     * Called after a confirmed deletion in either mode so the owner can react to the changed
     * stored data.
     */
    public interface OnDeleteListener
    {
        public void onDataChanged();
    }

    public LocationListAdapter(Context context, ArrayList<Address> addresses, boolean selectionMode, WeatherClickListener clickListener, OnDeleteListener onDeleteListener)
    {
        this.context = context;
        this.addresses = addresses;
        this.selectionMode = selectionMode;
        this.clickListener = clickListener;
        this.deleteListener = onDeleteListener;
    }

    public List<String> getSelectedAddresses() {
        // Returns the live list; changes the caller makes show up as highlights on the next bind.
        return selectedAddresses;
    }

    /**
     * Replaces the list object itself, so later toggles and clears act on the list passed in.
     */
    public void setSelectedAddresses(List<String> selectedAddresses) {
        this.selectedAddresses = selectedAddresses;
    }

    public void setSelectionMode(boolean selectionMode)
    {
        this.selectionMode = selectionMode;
        // Switching mode in either direction drops the current selection and redraws every row, so
        // highlights and delete buttons match the new mode.
        selectedAddresses.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectionEmpty()
    {
        return selectedAddresses.isEmpty();
    }

    @Override
    public LocationViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location, parent, false);
        return new LocationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final LocationViewHolder holder, final int position) {
        // Rows are recycled, so the background is reset to transparent first; otherwise a
        // highlight from an earlier bind would stay on an unselected row.
        holder.container.setBackgroundColor(Color.parseColor("#00000000"));
        if (selectionMode)
        {
            holder.deleteButton.setVisibility(View.GONE);
            if (selectedAddresses.contains(addresses.get(position).getFormatted_address()))
            {
                 holder.container.setBackgroundColor(Color.parseColor("#81BEF7"));
            }
        }
        else {
            holder.deleteButton.setVisibility(View.VISIBLE);
        }
        holder.addressText.setText(addresses.get(position).getFormatted_address());
        // Both handlers capture this bind's position; deleteAt's range notification rebinds the
        // rows that follow so their captured positions follow the shift.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationListAdapter.this.confirmDelete(position);
            }
        });
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In selection mode a tap only toggles the highlight and is never forwarded to the
                // click listener.
                if (selectionMode)
                    LocationListAdapter.this.toggleSelection(addresses.get(position).getFormatted_address());
                else
                    clickListener.onItemClick(v, position, false);
            }
        });
    }

    private void toggleSelection(String address)
    {
        if (selectedAddresses.contains(address))
        {
            selectedAddresses.remove(address);
        }
        else
        {
            selectedAddresses.add(address);
        }
        // A full redraw is needed because the highlight is applied only while binding.
        notifyDataSetChanged();
    }

    /**
     * In selection mode the position argument is ignored and every selected address is deleted;
     * the cancel button just closes the dialog.
     */
    public void confirmDelete(final int position)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_delete_address);
        builder.setMessage(R.string.dialog_msg_delete_address);
        builder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (selectionMode)
                {
                    deleteSelected();
                }
                else
                {
                    deleteAt(position);
                }
            }
        });

        builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private void deleteSelected()
    {
        // Each selected address is removed from storage by its text; the in-memory addresses list
        // is not changed here.
        for (int i = 0; i < selectedAddresses.size(); i++)
        {
            Preference.removeAddressInDB(context,selectedAddresses.get(i));
        }
        selectedAddresses.clear();
        this.deleteListener.onDataChanged();
    }

    private void deleteAt(int position)
    {
        try {
            // The list and the stored data are both removed at the same index, so stored entries
            // are addressed by the row position.
            addresses.remove(position);
            Preference.removeDataBase(context,position);
            notifyItemRemoved(position);
            // Rebinds rows from the removed position onward so their handlers capture new
            // positions; deleting row 1 of 4 rebinds the former rows 2 and 3 as 1 and 2.
            notifyItemRangeChanged(position, addresses.size());
            this.deleteListener.onDataChanged();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public int getItemCount() {
        return addresses.size();
    }


    public static class LocationViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout container;
        private TextView addressText;
        private ImageView deleteButton;

        public LocationViewHolder(View itemView) {
            super(itemView);
            addressText = (TextView) itemView.findViewById(R.id.tvInfoLocation);
            deleteButton = (ImageView) itemView.findViewById(R.id.ivDelete);
            container = (LinearLayout) itemView.findViewById(R.id.ll_my_location);
        }
    }
}
