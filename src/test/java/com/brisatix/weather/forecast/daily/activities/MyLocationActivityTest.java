/*
 * Saves two addresses through Preference before building MyLocationActivity, then works its views.
 * A search of only spaces must leave the result list empty and show no toast. Deleting a saved row
 * must go through the dialog's positive button. Preference is read back after each choice, so the
 * stored list is checked, not just the adapter.
 */
package com.brisatix.weather.forecast.daily.activities;

import static com.brisatix.weather.forecast.daily.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import com.brisatix.weather.forecast.daily.TestSupport;
import com.brisatix.weather.forecast.daily.database.Preference;
import com.brisatix.weather.forecast.daily.models.Location.Address;
import com.forecast.brisatix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyLocationActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void deletingAsksFirstAndAnEmptySearchDoesNothing() {
        TestSupport.startBackend();
        // Paris is added first and so sits at adapter position 0, which is the row both delete
        // taps hit; London is what must remain.
        Preference.addAddress(context, new Address("Paris, Île-de-France, France", false));
        Preference.addAddress(context, new Address("London, England, United Kingdom", false));
        MyLocationActivity locations = Robolectric.buildActivity(MyLocationActivity.class).setup().get();

        ((EditText) locations.findViewById(R.id.et_search_location)).setText("   ");
        locations.findViewById(R.id.btn_search_location).performClick();
        waitFor("a while", () -> true);
        assertEquals(0, ((ListView) locations.findViewById(R.id.lv_search_location)).getAdapter().getCount());
        assertNull(ShadowToast.getLatestToast());

        RecyclerView saved = locations.findViewById(R.id.rv_my_location);
        saved.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs whatever the dialog's click posted before the stored list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Preference.getAddressList(context).size());
        // After the cancel, Paris is still at position 0, so this second tap targets the same row.
        saved.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Preference.getAddressList(context).size());
        assertEquals("London, England, United Kingdom", Preference.getAddressList(context).get(0).getFormatted_address());
        assertEquals(1, saved.getAdapter().getItemCount());
        // The result intent carries the change flag, so the caller can tell that its address list
        // was edited.
        assertTrue(shadowOf(locations).getResultIntent().getBooleanExtra("KEY_ADDRESS_LIST_BE_CHANGED", false));
    }
}
