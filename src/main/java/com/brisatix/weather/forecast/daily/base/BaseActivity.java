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
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(event);

        // A touch that leaves no view focused leaves no focused view to measure.
        View w = getCurrentFocus();
        if (v instanceof EditText && w != null) {
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            float x = event.getRawX() + w.getLeft() - scrcoords[0];
            float y = event.getRawY() + w.getTop() - scrcoords[1];
            // Hide the keyboard when the touch ends outside the focused text field
            if (event.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom()) ) {
                try{
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm != null){
                        imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                    }
                }catch (Exception ignored){}
            }
        }

        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initMaterialDialog();
        TemperatureUnitNotifier.addListener(this);
        WindSpeedUnitNotifier.addListener(this);
    }

    private void initMaterialDialog(){
        materialDialog = WeatherUtils.createMaterialDialog(this);
    }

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

    public void dismissMaterialDialog(){
        if(materialDialog != null && materialDialog.isShowing()){
            try{
                materialDialog.dismiss();
            }catch (Exception ignored){}
        }
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        dismissMaterialDialog();
        materialDialog = null;
        progressDialog = null;
        TemperatureUnitNotifier.removeListener(this);
        WindSpeedUnitNotifier.removeListener(this);

        super.onDestroy();
    }
}
