/*
 * RecyclerView adapter that shows one daily chart column per BarChartItem. Each row inflates
 * item_chart_daily, prints the item's min and max temperatures and sizes the bar image in
 * proportion to progress. onCreateViewHolder and onBindViewHolder only delegate to
 * createItemViewHolder and bindChartItem. The list passed to the constructor is held by reference,
 * so its current size and contents drive getItemCount and binding.
 */
package com.brisatix.weather.forecast.daily.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisatix.weather.forecast.daily.models.BarChartItem;
import com.forecast.brisatix.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

/**
 * chart adapter
 */
public class ChartAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<BarChartItem> items;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from createItemViewHolder, which ignores
        // viewType and always builds a ChartViewHolder.
        bindChartItem((ChartViewHolder) holder, position);
    }

    public ChartAdapter(Context context, List<BarChartItem> items) {
        this.context = context;
        this.items = items;
    }

    public ChartViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return new ChartViewHolder(LayoutInflater.from(context).inflate(R.layout.item_chart_daily, parent, false));
    }

    public void bindChartItem(ChartViewHolder holder, int position) {
        final StringBuilder minTemp = new StringBuilder();
        final StringBuilder maxTemp = new StringBuilder();
        // The leading space is trimmed off below. A min of 12 becomes "12" followed by the suffix
        // on Lollipop and later, or plain "12" before Lollipop.
        minTemp.append(" ").append(items.get(position).min);
        maxTemp.append(" ").append(items.get(position).max);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            minTemp.append("\u1D52");
            maxTemp.append("\u1D52");
        }

        holder.minTemp.setText(minTemp.toString().trim());
        holder.maxTemp.setText(maxTemp.toString().trim());

        setBarHeight(holder.chartIcon, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Bar height is 165dp scaled by progress over progressMax; progress equal to progressMax gives
     * the full 165dp.
     */
    private void setBarHeight(View chartBar, BarChartItem viewModel) {
        try {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) chartBar.getLayoutParams();
            // Multiplying before dividing keeps integer precision: at 3 pixels per dp, 165dp is
            // 495px, and progress 3 of 5 gives 495*3/5 = 297px. A progressMax of 0 or params that
            // are not LinearLayout params throw; the exception is logged and the height is left
            // unchanged.
            params.height = UtilsLib.convertDPtoPixel(context, 165) * viewModel.progress / viewModel.progressMax;

            chartBar.setLayoutParams(params);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public class ChartViewHolder extends RecyclerView.ViewHolder {
        public TextView maxTemp, minTemp;
        public ImageView chartIcon;

        public ChartViewHolder(View itemView) {
            super(itemView);
            maxTemp = (TextView) itemView.findViewById(R.id.tv_temp_max);
            minTemp = (TextView) itemView.findViewById(R.id.tv_temp_min);
            chartIcon = (ImageView) itemView.findViewById(R.id.iv_chart_item_daily);
        }
    }

}
