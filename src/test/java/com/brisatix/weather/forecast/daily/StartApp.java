/*
 * Runs the app end to end under Robolectric, with native graphics so that drawing a view yields
 * real pixels. start() builds each activity from the intent the app itself produces: first the
 * launcher intent, then the one Done starts. It uses waitFor to pump the main looper until
 * network-driven content shows. show() then captures the window and prints its texts.
 */
package com.brisatix.weather.forecast.daily;

import static com.brisatix.weather.forecast.daily.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisatix.weather.forecast.daily.database.ApplicationModules;
import com.forecast.brisatix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): the backend stand-in on loopback, the launcher activity as Android
 * starts it, Done pressed as a user would, MainActivity left to load its pages; each screen is
 * written to target/screens as a PNG and its visible texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.startBackend();
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent names whichever activity the manifest marks as the entry point, so
        // the test follows the manifest instead of hard-coding a class.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity settings = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Either condition ends the wait: a stored current address, or the Fahrenheit toggle
        // switched on by the IP country preset.
        waitFor("the IP location lookup", () -> ApplicationModules.getCurrentAddress(context) != null
                || ((android.widget.ToggleButton) settings.findViewById(R.id.tgTemperature_setting)).isChecked());
        show("1-settings", settings);

        settings.findViewById(R.id.tvDone).performClick();
        // Clicking Done only records the intent on the shadow; the next activity is built here by
        // hand from that same intent, extras included.
        Intent next = shadowOf(settings).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        waitFor("the first page's forecast", () -> {
            // Asks the adapter for the fragment at the current position; its view is null until
            // the fragment has been created, hence the null check.
            View page = ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
            return page != null && ((TextView) page.findViewById(R.id.tvTemperature)).getText().length() > 0;
        });
        show("2-home", main);
    }

    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Sized to the laid-out decor view; Bitmap.createBitmap throws on a zero width or height,
        // so the activity must be set up first.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // isShown also checks every ancestor, so a hidden container drops its whole subtree from
        // the output.
        if (!view.isShown()) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels and contents print as well;
        // empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
