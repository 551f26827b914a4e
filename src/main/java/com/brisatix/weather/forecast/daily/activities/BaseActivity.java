package com.brisatix.weather.forecast.daily.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brisatix.weather.forecast.daily.network.RequestCallback;
import com.brisatix.weather.forecast.daily.network.RequestType;

public class BaseActivity extends com.brisatix.weather.forecast.daily.base.BaseActivity
        implements Response.ErrorListener, RequestCallback {
    private static BaseActivity currentActivity;
    private boolean finishing = false;

    /**
     * Focus is read before dispatch so a touch that moves focus away from an EditText still
     * counts; super runs first so the touched view gets the event before the keyboard is hidden.
     * When the touch leaves no view focused, there is no focused view to measure.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = this.getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);
        View w = this.getCurrentFocus();
        if (v instanceof EditText && w != null) {
            int[] scrcoords = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Converts raw screen coordinates into the parent's space. For example, with left 20,
            // on-screen x 50 and raw x 40, x is 40 + 20 - 50 = 10, which is left of 20, so the
            // touch is outside.
            float x = ev.getRawX() + (float) w.getLeft() - (float) scrcoords[0];
            float y = ev.getRawY() + (float) w.getTop() - (float) scrcoords[1];
            // Hide the soft keyboard when the touch ends outside the focused EditText
            if (ev.getAction() == 1 && (x < (float) w.getLeft() || x >= (float) w.getRight() || y < (float) w.getTop() || y > (float) w.getBottom())) {
                try {
                    InputMethodManager imm = (InputMethodManager) this.getSystemService("input_method");
                    imm.hideSoftInputFromWindow(this.getWindow().getCurrentFocus().getWindowToken(), 0);
                } catch (Exception ignored) {
                }
            }
        }

        return ret;
    }

    protected void onCreate(Bundle savedInstanceState) {
        // The saved state is not passed on, so views and fragments start fresh after the activity
        // is recreated.
        super.onCreate((Bundle) null);
        // Holds the most recently created or resumed instance until that instance is destroyed.
        currentActivity = this;
    }

    protected void onResume() {
        super.onResume();
        currentActivity = this;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Every non-null fragment gets the result. Any exception is swallowed so super still
            // runs.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        } catch (Exception ignored) {
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onStop() {
        super.onStop();
        // Resetting here lets finishOnce() finish again after the activity comes back from being
        // stopped.
        this.finishing = false;
    }

    protected void onDestroy() {
        super.onDestroy();
        if (currentActivity == this) {
            currentActivity = null;
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back key: finishing goes through the once-only guard, and the event is reported as
            // not handled.
            case 4:
                this.finishOnce();
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    public static BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Repeated calls before onStop only finish once; later calls return early.
     */
    protected synchronized void finishOnce() {
        if (this.finishing) {
            return;
        }

        this.finishing = true;
        super.finish();
    }

    public Context getActivityContext() {
        return this;
    }

    public void onErrorResponse(VolleyError volleyError) {
    }

    @Override
    public void onRequestSucceeded(RequestType reqType, String response, String url) {

    }

    @Override
    public void onRequestFailed(RequestType reqType, int errResCode, String errMsg) {

    }
}
