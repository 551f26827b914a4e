/*
 * Drop-down panel listing radar types in a two-column grid. On creation it inflates its layout and
 * loads the types and the saved choice. When no choice is stored, it defaults to the first type
 * and saves it, then builds the adapter with itself as listener. A tap saves the new type, moves
 * the highlight and passes the type on to the outer listener, but only when isNetworkConnect
 * reports true.
 */
package com.brisatix.weather.forecast.daily.radar.dropmenu;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.brisatix.weather.forecast.daily.base.BaseFrameLayout;
import com.brisatix.weather.forecast.daily.utils.radar.RadarTypeProvider;
import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.models.radar.RadarType;
import com.brisatix.weather.forecast.daily.radar.RadarTypeListener;
import com.brisatix.weather.forecast.daily.radar.adapter.RadarTypeAdapter;
import com.forecast.brisatix.R;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class DropMenuView extends BaseFrameLayout implements RadarTypeListener {


	private View menuView;
	private RecyclerView recyclerView;
	private RadarTypeAdapter adapter;
	private List<RadarType> radarTypes = new ArrayList<>();
	private String radarType = "";
	private RadarTypeListener listener;
	private Context context;

	/**
	 * context is assigned before init because inflation and type loading read it.
	 */
	public DropMenuView(Context context, RadarTypeListener listener) {
		super(context);
		this.listener = listener;
		this.context = context;
		init();
	}

	public void init() {
		menuView = LayoutInflater.from(context).inflate(R.layout.subview_drop_menu, null);
		addView(menuView);
		// Types must be loaded before setupViews, which hands the list and the current type to the
		// adapter.
		loadRadarTypes();
		setupViews();
	}

	private void loadRadarTypes() {
		radarTypes.clear();
		radarTypes.addAll(RadarTypeProvider.getRadarTypes(context));
		radarType = PreferenceHelper.getRadarType(context);
		// Requires the provider to return at least one type, otherwise get(0) throws.
		if (radarType.isEmpty()) {
			// default radar type
			radarType = radarTypes.get(0).type;
			PreferenceHelper.setRadarType(context, radarType);
		}
	}
	
	@Override
	protected void setupViews() {
		adapter = new RadarTypeAdapter(context, radarTypes, this, radarType);
		recyclerView = (RecyclerView) menuView.findViewById(R.id.rv_drop_menu);
		GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(adapter);
	}

	@Override
	public void onRadarTypeSelected(RadarType radarType) {
		// When isNetworkConnect reports false, the tap only shows the network_not_found toast. The
		// saved type, the highlight and the outer listener are left untouched.
		if (!UtilsLib.isNetworkConnect(context)) {
			UtilsLib.showToast(context, context.getString(R.string.network_not_found));
			return;
		}
		this.radarType = radarType.type;
		PreferenceHelper.setRadarType(context, this.radarType);
		adapter.setSelectedType(this.radarType);
		listener.onRadarTypeSelected(radarType);
	}
}
