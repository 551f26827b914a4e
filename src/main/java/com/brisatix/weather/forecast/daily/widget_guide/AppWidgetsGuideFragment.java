/*
 * Runs a four-page guide to the app widgets. populateSteps() fills guideSteps, GuidePagerAdapter
 * turns each step into a PagerWidgetGuideItem page, and CirclePageIndicatorLockScreen follows the
 * pager. The next button and the page listener both treat guideSteps.size() - 1 as the last index.
 * updateNextButton(int) relabels the button on that page, and onNextGuide() there leaves through
 * the activity's back press instead of advancing. The view fields come from the ButterKnife
 * binding made in onCreateView and released in onDestroyView.
 */
package com.brisatix.weather.forecast.daily.widget_guide;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.brisatix.weather.forecast.daily.weather.indicator.CirclePageIndicatorLockScreen;
import com.forecast.brisatix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager of widget guide steps. The next button moves one page forward, and on the last page it
 * calls onBackPressed on getActivity() instead.
 */
public class AppWidgetsGuideFragment extends Fragment {

    @BindView(R.id.pager_widget_guide) ViewPager pagerWidgetGuide;
    @BindView(R.id.circle_pager) CirclePageIndicatorLockScreen circlePager;
    @BindView(R.id.tv_next_guide)TextView tvNextGuide;
    @BindView(R.id.iv_next_guide)AppCompatImageView ivNextGuide;

    private Context context;
    /**
     * The adapter keeps this same list object, so it must be filled before setAdapter runs.
     * populateSteps() clears it first so a recreated view does not get eight steps.
     */
    private List<WidgetGuideStep> guideSteps = new ArrayList<>();
    private GuidePagerAdapter pagerAdapter;

    /**
     * The arguments bundle stays empty; nothing in this class reads from it.
     */
    public static AppWidgetsGuideFragment newInstance(){
        Bundle args = new Bundle();
        AppWidgetsGuideFragment fragment = new AppWidgetsGuideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private Unbinder unbinder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_widget_guide, container, false);
        // onDestroyView() calls unbind on this, so the bind must have run before onDestroyView() does.
        unbinder = ButterKnife.bind(this, root);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        circlePager.setStrokeColor(Color.BLUE);
        circlePager.setFillColor(Color.BLUE);
        // getCount() reads the list size, so the steps must be added before the adapter is set.
        populateSteps();
        // The pages belong to the activity's fragment manager, not to this fragment's child
        // manager.
        pagerAdapter = new GuidePagerAdapter(getActivity().getSupportFragmentManager(), guideSteps);
        pagerWidgetGuide.setAdapter(pagerAdapter);
        circlePager.setViewPager(pagerWidgetGuide);
        // The listener only fires when the page changes, so the first page gets its label here.
        // With four steps, page 0 shows the "next" label and arrow.
        updateNextButton(0);
        pagerWidgetGuide.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // This runs for swipes and for setCurrentItem calls from onNextGuide(), which
                // keeps the label in step with the page.
                updateNextButton(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void populateSteps(){
        guideSteps.clear();
        guideSteps.add(new WidgetGuideStep(getString(R.string.lbl_guide_app_widgets_step_0), R.drawable.guide_step_0));
        guideSteps.add(new WidgetGuideStep(getString(R.string.lbl_guide_app_widgets_step_1), R.drawable.guide_step_1));
        guideSteps.add(new WidgetGuideStep(getString(R.string.lbl_guide_app_widgets_step_2), R.drawable.guide_step_2));
        guideSteps.add(new WidgetGuideStep(getString(R.string.lbl_guide_app_widgets_step_3), R.drawable.guide_step_3));
    }

    // Swallows clicks on the container.
    @OnClick(R.id.rl_container)void fakeClick(){
    }

    @OnClick(R.id.ll_next_page)void onNextGuide(){
        // With four steps the last index is 3. A click on page 3 leaves the guide, and a click on
        // page 1 moves to page 2.
        if(pagerWidgetGuide.getCurrentItem() == guideSteps.size() - 1){
            getActivity().onBackPressed();
        }else{
            pagerWidgetGuide.setCurrentItem(pagerWidgetGuide.getCurrentItem() + 1);
        }
    }

    /**
     * Page size() - 1 gets the "got it" text with a check icon, and every earlier page gets "next"
     * with an arrow.
     */
    private void updateNextButton(int position) {
        if(position == guideSteps.size() - 1){
            tvNextGuide.setText(getString(R.string.lbl_ok_got_it));
            ivNextGuide.setImageResource(R.drawable.ic_check_black_24dp);
        }else{
            tvNextGuide.setText(getString(R.string.lbl_next));
            ivNextGuide.setImageResource(R.drawable.ic_arrow_right_black_24dp);
        }
    }

    @Override
    public void onDestroyView() {
        // After unbind the view fields are null, so nothing may touch them past this point.
        super.onDestroyView();
        unbinder.unbind();
    }
}
