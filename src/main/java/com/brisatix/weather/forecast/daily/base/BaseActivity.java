/*
 * Base activity that hides the soft keyboard when a touch ends outside the focused text field,
 * owns a MaterialDialog built in onCreate, and stays registered with the temperature-unit and
 * wind-speed-unit notifiers from onCreate until onDestroy. The time-tick, screen-state and onInit
 * callbacks are empty defaults for subclasses to override.
 */
package com.brisatix.weather.forecast.daily.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brisatix.weather.forecast.daily.utils.WeatherUtils;
import com.brisatix.weather.forecast.daily.weather.AppGlobals.TemperatureUnitNotifier;
import com.brisatix.weather.forecast.daily.weather.AppGlobals.WindSpeedUnitNotifier;
import com.brisatix.weather.forecast.daily.weather.events.screen.ScreenStateListener;
import com.brisatix.weather.forecast.daily.weather.events.time.TimeTickListener;

public abstract class BaseActivity extends AppCompatActivity implements BaseView, TimeTickListener, ScreenStateListener {
    private MaterialDialog materialDialog;
    private ProgressDialog progressDialog;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Focus is read before dispatch because the touch itself may move focus; the keyboard
        // logic runs only when an EditText held focus as the touch arrived.
        View focusBefore = getCurrentFocus();
        boolean handled = super.dispatchTouchEvent(event);

        // A touch that leaves no view focused leaves no focused view to measure.
        View focused = getCurrentFocus();
        if (focusBefore instanceof EditText && focused != null) {
            int scrcoords[] = new int[2];
            focused.getLocationOnScreen(scrcoords);
            // Converts screen coordinates into the focused view's parent coordinates so they can
            // be compared with getLeft and getRight: a view on screen at x 100 with getLeft 20 and
            // a raw touch x of 150 gives x = 150 + 20 - 100 = 70.
            float x = event.getRawX() + focused.getLeft() - scrcoords[0];
            float y = event.getRawY() + focused.getTop() - scrcoords[1];
            // Hide the keyboard when the touch ends outside the focused text field
            if (event.getAction() == MotionEvent.ACTION_UP && (x < focused.getLeft() || x >= focused.getRight() || y < focused.getTop() || y > focused.getBottom()) ) {
                // Any exception from hiding the keyboard, such as the window having no focused
                // view, is ignored so the dispatch result is still returned.
                try{
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm != null){
                        imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                    }
                }catch (Exception ignored){}
            }
        }

        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initMaterialDialog();
        // This registration is undone in onDestroy; the two sides must stay paired so a destroyed
        // activity is not left registered.
        TemperatureUnitNotifier.addListener(this);
        WindSpeedUnitNotifier.addListener(this);
    }

    private void initMaterialDialog(){
        materialDialog = WeatherUtils.createMaterialDialog(this);
    }

    /**
     * BaseFrameLayout calls this when it is built with this activity as its context; it does
     * nothing by default.
     */
    public void onInit() {

    }

    @Override
    public void updateTime() {

    }

    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {

    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The showing check skips dialogs that are already closed, and any exception from dismiss is
     * ignored.
     */
    public void dismissMaterialDialog(){
        if(materialDialog != null && materialDialog.isShowing()){
            try{
                materialDialog.dismiss();
            }catch (Exception ignored){}
        }
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed while the activity is still alive, before super.onDestroy, and the
        // fields are then cleared so the dialogs are not held after destruction.
        dismissProgressDialog();
        dismissMaterialDialog();
        materialDialog = null;
        progressDialog = null;
        TemperatureUnitNotifier.removeListener(this);
        WindSpeedUnitNotifier.removeListener(this);

        super.onDestroy();
    }
}
