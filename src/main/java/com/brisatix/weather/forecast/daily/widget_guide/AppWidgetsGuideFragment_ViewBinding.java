/*
 * Connects AppWidgetsGuideFragment to its inflated layout. The constructor looks up four views by
 * id and stores them in the fragment's fields, then sets click listeners that forward to
 * onNextGuide() and fakeClick(). unbind() reverses all of it and can run only once.
 */
package com.brisatix.weather.forecast.daily.widget_guide;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brisatix.weather.forecast.daily.weather.indicator.CirclePageIndicatorLockScreen;
import com.forecast.brisatix.R;

public class AppWidgetsGuideFragment_ViewBinding implements Unbinder {
  /**
   * This is null once unbind() has run, and that is how a second unbind is caught.
   */
  private AppWidgetsGuideFragment target;

  /**
   * The clicked views are kept so unbind() can detach their listeners.
   */
  private View llNextPageView;

  private View rlContainerView;

  public AppWidgetsGuideFragment_ViewBinding(final AppWidgetsGuideFragment target, View source) {
    this.target = target;

    View view;
    // If the id is missing or the view has another type, this throws, and the quoted text names
    // the field in that error.
    target.pagerWidgetGuide = Utils.findRequiredViewAsType(source, R.id.pager_widget_guide, "field 'pagerWidgetGuide'", ViewPager.class);
    target.circlePager = Utils.findRequiredViewAsType(source, R.id.circle_pager, "field 'circlePager'", CirclePageIndicatorLockScreen.class);
    target.tvNextGuide = Utils.findRequiredViewAsType(source, R.id.tv_next_guide, "field 'tvNextGuide'", TextView.class);
    target.ivNextGuide = Utils.findRequiredViewAsType(source, R.id.iv_next_guide, "field 'ivNextGuide'", AppCompatImageView.class);
    view = Utils.findRequiredView(source, R.id.ll_next_page, "method 'onNextGuide'");
    llNextPageView = view;
    // The debouncing listener passes a click on to doClick only when no other click was just
    // handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNextGuide();
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_container, "method 'fakeClick'");
    rlContainerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.fakeClick();
      }
    });
  }

  @Override
  public void unbind() {
    AppWidgetsGuideFragment target = this.target;
    // A second call fails here before any field is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pagerWidgetGuide = null;
    target.circlePager = null;
    target.tvNextGuide = null;
    target.ivNextGuide = null;

    // Clearing the listeners stops the views from keeping a reference to the fragment.
    llNextPageView.setOnClickListener(null);
    llNextPageView = null;
    rlContainerView.setOnClickListener(null);
    rlContainerView = null;
  }
}
