/*
 * Shows radar types as a list of tappable items. The item whose type matches the selected type
 * gets the active icon, background and black text, and all others get the normal look. A tap on
 * any item hands its RadarType to the listener, and the owner calls setSelectedType to move the
 * highlight.
 */
package com.brisatix.weather.forecast.daily.radar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisatix.weather.forecast.daily.models.radar.RadarType;
import com.brisatix.weather.forecast.daily.radar.RadarTypeListener;
import com.forecast.brisatix.R;

import java.util.List;

public class RadarTypeAdapter extends RecyclerView.Adapter<RadarTypeAdapter.RadarTypeViewHolder> {

	private Context context;
	/**
	 * The caller's list is stored as given, not copied, so its size and order drive getItemCount
	 * and onBindViewHolder.
	 */
	private List<RadarType> radarTypes;
	private RadarTypeListener listener;
	private String selectedType;

	public RadarTypeAdapter(Context context, List<RadarType> radarTypes, RadarTypeListener listener, String selectedType) {
		super();
		this.context = context;
		this.radarTypes = radarTypes;
		this.listener = listener;
		this.selectedType = selectedType;
	}

	public void setSelectedType(String selectedType) {
		this.selectedType = selectedType;
		// Every row is rebound, because both the newly selected row and the previously selected
		// row must change appearance.
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public RadarTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView adds the item view itself.
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_menu_drop, parent, false);
		return new RadarTypeViewHolder(view);

	}

	@Override
	public void onBindViewHolder(RadarTypeViewHolder holder, int position) {
		RadarType type = radarTypes.get(position);
		holder.titleView.setText(type.title);
		// The match ignores letter case, and a null selectedType matches no item.
		if (type.type.equalsIgnoreCase(selectedType)) {
			holder.iconView.setImageResource(type.iconActive);
			holder.containerView.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
			holder.titleView.setTextColor(context.getResources().getColor(R.color.black));
		} else {
			// Both branches set the icon, background and text color, since a recycled holder may
			// still carry the other state.
			holder.iconView.setImageResource(type.icon);
			holder.containerView.setBackgroundResource(R.drawable.bg_item_drop_radar);
			holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
		}
		// The click listener is replaced on each bind, so a recycled holder reports the item now
		// at its position.
		holder.containerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onRadarTypeSelected(type);
			}
		});
	}

	@Override
	public int getItemCount() {
		return radarTypes.size();
	}

	public class RadarTypeViewHolder extends RecyclerView.ViewHolder {
		TextView titleView;
		ImageView iconView;
		ViewGroup containerView;
		public RadarTypeViewHolder(View view) {
			super(view);
			titleView = (TextView) view.findViewById(R.id.tv_type_map_radar);
			iconView = (ImageView) view.findViewById(R.id.iv_type_map_radar);
			containerView = (ViewGroup) view.findViewById(R.id.view_type_radar_item);
		}
	}
}
