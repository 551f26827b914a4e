/*
 * Butter Knife binding. On construction it looks up the required progress_loading view in source
 * and assigns it to the activity's mProgressLoading as a FrameLayout. unbind nulls that field and
 * the target, and a second unbind throws IllegalStateException.
 */
package com.brisatix.weather.forecast.daily;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.forecast.brisatix.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.mProgressLoading = Utils.findRequiredViewAsType(source, R.id.progress_loading, "field 'mProgressLoading'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mProgressLoading = null;
  }
}
