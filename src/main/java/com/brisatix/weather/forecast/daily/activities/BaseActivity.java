/*
 * Shared activity base that hides the soft keyboard when a touch ends outside a focused text field
 * and passes activity results on to every attached fragment. It also keeps the most recently
 * created or resumed instance in a static field, which getCurrentActivity returns. The back key
 * goes through finishOnce, whose flag stops finish from running more than once until onStop clears
 * it. The Volley error listener and both request callbacks are empty, so subclasses such as
 * SettingActivity override the ones they use.
 */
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
    /**
     * Static, so it outlives any single instance; getCurrentActivity returns null before any
     * instance is created and after the tracked one is destroyed.
     */
    private static BaseActivity currentActivity;
    /**
     * Guards finishOnce; onStop sets it back to false, so after the activity stops, another back
     * press can call finish again.
     */
    private boolean finishing = false;

    /**
     * Focus is read before dispatch so a touch that moves focus away from an EditText still
     * counts; super runs first so the touched view gets the event before the keyboard is hidden.
     * When the touch leaves no view focused, there is no focused view to measure.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View focusBefore = this.getCurrentFocus();
        boolean handled = super.dispatchTouchEvent(ev);
        View focused = this.getCurrentFocus();
        if (focusBefore instanceof EditText && focused != null) {
            int[] scrcoords = new int[2];
            focused.getLocationOnScreen(scrcoords);
            // Converts raw screen coordinates into the focused view's parent coordinates: raw
            // value minus the view's screen position plus its left or top. For example, raw x 300
            // with the view at 100 on screen and left 20 gives 300 + 20 - 100 = 220, which is then
            // compared with left and right.
            float x = ev.getRawX() + focused.getLeft() - scrcoords[0];
            float y = ev.getRawY() + focused.getTop() - scrcoords[1];
            // Hide the soft keyboard when the touch ends outside the focused EditText
            if (ev.getAction() == MotionEvent.ACTION_UP && (x < focused.getLeft() || x >= focused.getRight() || y < focused.getTop() || y > focused.getBottom())) {
                // An exception here, for example from a null current focus, is ignored so the
                // dispatch result is still returned.
                try {
                    InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(this.getWindow().getCurrentFocus().getWindowToken(), 0);
                } catch (Exception ignored) {
                }
            }
        }

        return handled;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        // Holds the most recently created or resumed instance until that instance is destroyed.
        currentActivity = this;
    }

    protected void onResume() {
        super.onResume();
        currentActivity = this;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Fragments get the result before super does; null entries are skipped, and an
            // exception from the fragment manager or a fragment ends the loop but super still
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
        this.finishing = false;
    }

    protected void onDestroy() {
        super.onDestroy();
        // Clear it only while it still points here, so destroying an older instance after a newer
        // one has resumed leaves the newer one tracked.
        if (currentActivity == this) {
            currentActivity = null;
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                this.finishOnce();
                // The back key is reported as unhandled and never reaches super.onKeyDown;
                // finishing is left to finishOnce.
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    public static BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * The flag is checked and set under the instance lock, so repeated calls before onStop reach
     * super.finish only once.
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
