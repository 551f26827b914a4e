/*
 * Robolectric tests for the radar screen and for the home drawer's way into it. ScriptLog shadows
 * WebView and keeps each loadUrl argument, so a test can assert the exact javascript: calls
 * RadarActivity sends to the map page. Because the log is static, the clear in openRadar after the
 * first page load is what keeps one test's scripts out of the next. openHome and place are public
 * static helpers that other test classes also call to save places and reach a loaded home screen.
 */
package com.brisatix.weather.forecast.daily.radar;

import static com.brisatix.weather.forecast.daily.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.brisatix.weather.forecast.daily.MainActivity;
import com.brisatix.weather.forecast.daily.MainActivityTest;
import com.brisatix.weather.forecast.daily.TestSupport;
import com.brisatix.weather.forecast.daily.database.Preference;
import com.brisatix.weather.forecast.daily.database.PreferenceHelper;
import com.brisatix.weather.forecast.daily.models.Location.Address;
import com.brisatix.weather.forecast.daily.models.Location.Geometry;
import com.brisatix.weather.forecast.daily.models.Location.Location;
import com.brisatix.weather.forecast.daily.weather.AppGlobals;
import com.forecast.brisatix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RadarActivityTest.ScriptLog.class)
public class RadarActivityTest {

    /** Robolectric's WebView, also keeping every URL and script it is handed, in order. */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        /**
         * Static, so it outlives each WebView and each test; only openRadar clears it.
         */
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The URL is recorded before delegating, so ShadowWebView still keeps its own
            // last-loaded URL.
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    /** Saves the given places as the user's locations and opens the home screen on their pages. */
    public static MainActivity openHome(Address... places) {
        // The test backend is started before any place is saved or any forecast is fetched.
        TestSupport.startBackend();
        Context context = RuntimeEnvironment.getApplication();
        for (Address place : places) {
            Preference.addAddress(context, place);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        // The pager gets its adapter later, so the test polls for it.
        waitFor("the pages", () -> pager.getAdapter() != null);
        // Only the first place's forecast is awaited, so places must not be empty; an empty call
        // throws on places[0].
        waitForForecast(places[0]);
        return main;
    }

    /**
     * A page shown fetches and stores its forecast in the background; waiting for that keeps the
     * work from running on into the next test.
     */
    private static void waitForForecast(Address place) {
        // A non-null result from MainActivityTest.cached is taken to mean the place's forecast has
        // been stored.
        waitFor("the forecast of " + place.getFormatted_address(), () -> MainActivityTest.cached(place) != null);
    }

    public static Address place(String name, double lat, double lng) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    private RadarActivity openRadar(String type) {
        // null leaves the saved radar type as it was, which the default-type test relies on.
        if (type != null) {
            PreferenceHelper.setRadarType(context, type);
        }
        // These Oslo coordinates are the ones the reload script is expected to centre on.
        Intent intent = new Intent(context, RadarActivity.class).putExtra("ADDRESS_NAME", "Oslo,Norway")
                .putExtra("ADDRESS_LAT", 59.91).putExtra("ADDRESS_LNG", 10.75);
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
        // The looper is idled so the first page load is done. Clearing the log then leaves only
        // the scripts the test's own actions cause.
        shadowOf(Looper.getMainLooper()).idle();
        ScriptLog.loaded.clear();
        return radar;
    }

    private static ShadowWebView web(RadarActivity radar) {
        return shadowOf((WebView) radar.findViewById(R.id.web_view_radar));
    }

    private static String text(RadarActivity radar, int id) {
        return ((TextView) radar.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerOpensTheRadarOfTheShownPage() {
        Address tokyo = place("Tokyo,Japan", 35.68, 139.69);
        MainActivity main = openHome(place("Paris,France", 48.85, 2.35), tokyo);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        waitForForecast(tokyo);
        // The drawer's radar entry starts RadarActivity for the page on screen.
        main.findViewById(R.id.llWeatherRadar).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RadarActivity.class.getName(), intent.getComponent().getClassName());

        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
        assertEquals("Tokyo,Japan", text(radar, R.id.tv_address_radar));
        assertEquals("Rain", text(radar, R.id.tv_type_radar));
        String url = web(radar).getLastLoadedUrl();
        // The map URL carries the page's coordinates and the overlay, which is rain when none is
        // saved.
        assertTrue(url, url.contains("lat=35.68&lng=139.69&overlay=rain"));

        WebView webView = radar.findViewById(R.id.web_view_radar);
        // The page client is driven by hand: a page start shows the progress view and hides the
        // map until the page finishes.
        web(radar).getWebViewClient().onPageStarted(webView, url, null);
        assertEquals(View.VISIBLE, radar.findViewById(R.id.rl_progress).getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        web(radar).getWebViewClient().onPageFinished(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, radar.findViewById(R.id.rl_progress).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());

        // A second page start, e.g. a redirect after the first page, leaves the map shown.
        web(radar).getWebViewClient().onPageStarted(webView, url, null);
        web(radar).getWebViewClient().onPageFinished(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void pickingAnOverlaySavesItAndRunsItsScripts() {
        RadarActivity radar = openRadar("rain");
        radar.findViewById(R.id.iv_drop_menu).performClick();
        RecyclerView grid = radar.findViewById(R.id.rv_drop_menu);
        // The overlay menu is a two-column grid holding four types.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(4, grid.getAdapter().getItemCount());

        // Item 2 is Temperature. Choosing it saves temp, hides the menu and sends two scripts, in
        // this order: set the overlay, then set the °C metric.
        tapType(grid, 2);
        assertEquals("temp", PreferenceHelper.getRadarType(context));
        assertEquals("Temperature", text(radar, R.id.tv_type_radar));
        assertEquals(View.GONE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());
        assertEquals(Arrays.asList("javascript:W.store.set('overlay', 'temp')",
                "javascript:W.overlays.temp.setMetric('°C')"), ScriptLog.loaded);

        radar.findViewById(R.id.iv_drop_menu).performClick();
        grid = radar.findViewById(R.id.rv_drop_menu);
        // Position -1 only lays the grid out so its views can be read; the selected temperature
        // item is drawn in black.
        tapType(grid, -1);
        TextView temp = grid.getLayoutManager().findViewByPosition(2).findViewById(R.id.tv_type_map_radar);
        assertEquals(radar.getResources().getColor(R.color.black), temp.getCurrentTextColor());

        // With no active network, picking another type shows the network toast and keeps temp
        // saved.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tapType(grid, 1);
        assertEquals(context.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals("temp", PreferenceHelper.getRadarType(context));
    }

    private static void tapType(RecyclerView grid, int position) {
        // RecyclerView has item views only after measure and layout. The grid is measured 800 wide
        // exactly and at most 800 tall, then laid out at the measured height, so
        // findViewByPosition finds the items.
        grid.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 800, grid.getMeasuredHeight());
        // A negative position lays the grid out without tapping.
        if (position >= 0) {
            grid.getLayoutManager().findViewByPosition(position).findViewById(R.id.view_type_radar_item).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void reloadRecentresTheMapAndBackCloses() {
        RadarActivity radar = openRadar("clouds");
        // Reload recentres the map on the intent's Oslo coordinates, then sets the saved overlay
        // again.
        radar.findViewById(R.id.btn_radar_reload).performClick();
        assertEquals(Arrays.asList("javascript:W.maps.setView([59.91,10.75])",
                "javascript:W.store.set('overlay', 'clouds')"), ScriptLog.loaded);
        shadowOf(Looper.getMainLooper()).idle();
        radar.findViewById(R.id.btn_back_radar).performClick();
        assertTrue(radar.isFinishing());
    }

    @Test
    public void bannerShowsWhenItLoads() {
        RadarActivity radar = openRadar(null);
        // The ad container's first child is expected to be the shared AppGlobals.radarBannerAd
        // view.
        View banner = ((android.view.ViewGroup) radar.findViewById(R.id.ll_ads_radar)).getChildAt(0);
        assertEquals(AppGlobals.radarBannerAd, banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void savedRadarTypeIsUsedAndRainIsTheDefault() {
        // With no type saved, Rain is shown and the URL uses overlay=rain.
        RadarActivity radar = openRadar(null);
        assertEquals("Rain", text(radar, R.id.tv_type_radar));
        assertTrue(web(radar).getLastLoadedUrl().contains("overlay=rain&metric="));

        radar = openRadar("wind");
        assertEquals("Wind", text(radar, R.id.tv_type_radar));
        assertTrue(web(radar).getLastLoadedUrl().contains("overlay=wind&metric="));
    }
}
