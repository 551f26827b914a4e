/*
 * Shows one guide page. newInstance puts a WidgetGuideStep into the arguments and onCreate takes
 * it back out. onViewCreated then sets the description text and loads the step image with Glide.
 * The views are bound in onCreateView and released in onDestroyView.
 */
package com.brisatix.weather.forecast.daily.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.forecast.brisatix.R;
import com.utility.DebugLog;

public class PagerWidgetGuideItem extends Fragment {
    @BindView(R.id.tv_step_description)TextView tvStepDescription;
    @BindView(R.id.iv_step_of_guide) AppCompatImageView ivStepOfGuide;
    Unbinder unbinder;
    /**
     * This is read from the arguments bundle, which the framework keeps when it recreates the
     * fragment, so the step comes back after a restore.
     */
    private WidgetGuideStep guideStep;

    public static PagerWidgetGuideItem newInstance(WidgetGuideStep guide) {
        Bundle args = new Bundle();
        // The step travels in the arguments bundle under "widgetGuide", the same key onCreate(Bundle)
        // reads it back with.
        args.putParcelable("widgetGuide", guide);
        PagerWidgetGuideItem fragment = new PagerWidgetGuideItem();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments guideStep stays null, and onViewCreated(View, Bundle) then fails on
        // guideStep.text.
        if(getArguments() != null){
            guideStep = getArguments().getParcelable("widgetGuide");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_widget_guide_item, container, false);
        unbinder = ButterKnife.bind(this, root);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvStepDescription.setText(guideStep.text);
        // The image is loaded only after the views are bound, since it goes into ivStepOfGuide.
        loadImage(getContext(), guideStep.imageResId, ivStepOfGuide);
    }

    /**
     * The drawable id serves both as the image and as the placeholder shown while the request
     * runs. Any exception is logged and the view is left as it was.
     */
    public void loadImage(Context context, int iconId, ImageView target){
        try{
            // Boxing the id makes Glide treat it as a resource id.
            Glide.with(context)
                    .load(Integer.valueOf(iconId))
                    .fitCenter().placeholder(iconId)
                    .priority(Priority.IMMEDIATE)
                    .into(target);
        }catch (Exception e){
            DebugLog.loge(e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This needs the binding made in onCreateView(LayoutInflater, ...); otherwise unbinder is null here.
        unbinder.unbind();
    }
}
