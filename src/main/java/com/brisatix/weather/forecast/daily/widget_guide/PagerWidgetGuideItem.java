package com.brisatix.weather.forecast.daily.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.i;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.c.a.e_2;
import com.c.a.g_2;
import com.forecast.brisatix.R;
import com.utility.DebugLog;

/**
 * One page of the guide, showing the text and image of the WidgetGuideStep given to newInstance.
 */
public class PagerWidgetGuideItem extends i {
    @BindView(R.id.tv_step_description)TextView tvStepDescription;
    @BindView(R.id.iv_step_of_guide) AppCompatImageView ivStepOfGuide;
    Unbinder unbinder;
    private WidgetGuideStep guideStep;

    public static PagerWidgetGuideItem newInstance(WidgetGuideStep guide) {
        Bundle args = new Bundle();
        // The step travels in the arguments bundle under "widgetGuide", the same key a(Bundle)
        // reads it back with.
        args.putParcelable("widgetGuide", guide);
        PagerWidgetGuideItem fragment = new PagerWidgetGuideItem();
        fragment.g(args);
        return fragment;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // Without arguments guideStep stays null, and a(View, Bundle) then fails on
        // guideStep.text.
        if(i() != null){
            guideStep = i().getParcelable("widgetGuide");
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_widget_guide_item, container, false);
        unbinder = ButterKnife.bind(this, root);
        return root;
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        tvStepDescription.setText(guideStep.text);
        loadImage(k(), guideStep.imageResId, ivStepOfGuide);
    }

    public void loadImage(Context context, int iconId, ImageView target){
        // Any exception from loading the image is logged and ignored, so the image view keeps
        // whatever it showed before.
        try{
            e_2.b(context)
                    .a(Integer.valueOf(iconId))
                    .d().a(iconId)
                    .a(g_2.IMMEDIATE)
                    .a(target);
        }catch (Exception e){
            DebugLog.loge(e);
        }
    }

    @Override
    public void g() {
        super.g();
        // This needs the binding made in a(LayoutInflater, ...); otherwise unbinder is null here.
        unbinder.unbind();
    }
}
