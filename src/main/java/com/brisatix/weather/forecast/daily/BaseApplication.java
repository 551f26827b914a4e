/*
 * Application subclass that keeps a process-wide instance and a lazily built Volley request queue,
 * and wires up broadcast receivers when the process starts. onCreate stores the instance first. If
 * resources are unavailable it kills the process and stops there. Otherwise it re-registers the
 * screen and clock receivers and, if the preference allows, starts the lock-screen helper. The
 * initialized flag is a static switch that callers set, clear and query.
 */
package com.brisatix.weather.forecast.daily;

import android.os.Process;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.news.WeatherNewsManager;
import com.brisatix.weather.forecast.daily.utils.LockScreenHelper;
import com.brisatix.weather.forecast.daily.widgets.WidgetPreferences;
import com.utility.DebugLog;

public class BaseApplication extends MultiDexApplication {
  public static final String TAG = BaseApplication.class.getSimpleName();

  /**
   * Static, so it stays false until setInitialized is called and drops back to false on
   * clearInitialized or a new process.
   */
  private static boolean initialized;

  private RequestQueue requestQueue;

  private static BaseApplication instance;

  public static boolean isInitialized() {
    return initialized;
  }

  public static void setInitialized() {
    initialized = true;
  }

  public static void clearInitialized() {
    initialized = false;
  }

  public static synchronized BaseApplication getInstance() {
    if (instance == null) {
      instance = new BaseApplication();
    }

    return instance;
  }

  /**
   * Built on first use from the application context; later calls return the same queue.
   */
  public RequestQueue getRequestQueue() {
    if (requestQueue == null) {
      requestQueue = Volley.newRequestQueue(getApplicationContext());
    }

    return requestQueue;
  }

  public <T> void addToRequestQueue(Request<T> req, String tag) {
    // set the default tag if tag is null or empty
    req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
    getRequestQueue().add(req);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set before the early return, so getInstance yields this object even when the process is
    // about to be killed.
    instance = this;

    if(killIfReplacing()) {
      return;
    }

    // Unregistering first keeps registrations from stacking. Any exception, such as one from a
    // receiver not yet registered, is ignored so registration still runs.
    try {
      WeatherNewsManager.unregisterScreenReceiver(this);
    } catch (Exception ignored) {
    }

    WeatherNewsManager.registerScreenReceiver(this);

    WidgetPreferences.unregisterClockReceiver(this);
    WidgetPreferences.registerClockReceiver(this);

    // The screen-on receiver is registered at run time only, so a new process starts it again.
    if (PreferenceHelper.isLockScreenEnable(this)) {
      LockScreenHelper.getInstance().start(this);
    }

  }

  private boolean killIfReplacing() {

    // A null Resources object is taken to mean the app is being replaced. The process kills itself
    // and onCreate returns without registering anything.
    if (getResources() == null) {
      DebugLog.loge("app is replacing...kill");
      Process.killProcess(Process.myPid());
      return true;
    }

    return false;
  }

  @Override public void onLowMemory() {
    super.onLowMemory();
    System.gc();
  }
}
