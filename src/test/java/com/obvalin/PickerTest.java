/*
 * Tests the template and address picker screens, each built by Robolectric from an explicit intent
 * that carries the screen's input as extras. The template test types a query, counts the filtered
 * rows, taps one and reads the result the activity sets. The address test builds one screen for
 * each address type and checks the title it shows.
 */
package com.obvalin;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.activities.SearchTemplateActivity;
import com.obvalin.activities.addNewTask.GetAddress;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The template and address pickers, reached by an explicit intent.
 */
public class PickerTest extends AppTestCase {

    @Test
    public void typingFiltersTemplatesAndTapReturnsOne() {
        // The list has two entries starting with "inv" in different letter cases and one that does
        // not match, so the filter's case handling shows in the row count.
        Intent intent = new Intent(context, SearchTemplateActivity.class)
                .putExtra("templates_array", new String[]{"Invoice A", "Delivery note", "invoice B"});
        SearchTemplateActivity activity = Robolectric.buildActivity(SearchTemplateActivity.class, intent).setup().get();
        ((SearchView) activity.findViewById(R.id.searchView)).setQuery("INV", false);
        RecyclerView rvTemplate = activity.findViewById(R.id.rvTemplate);
        // The query "INV" matches "Invoice A" and "invoice B" but not "Delivery note", so 2 rows
        // are expected only if the filter ignores case.
        assertEquals(2, rvTemplate.getAdapter().getItemCount());

        // The second laid-out row is the second match, "invoice B". Clicking its rlParent view is
        // expected to finish with RESULT_OK and return that name as "selected_template".
        layout(rvTemplate).getChildAt(1).findViewById(R.id.rlParent).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("invoice B", shadowOf(activity).getResultIntent().getStringExtra("selected_template"));
    }

    @Test
    public void addressPickerTitleFollowsTheAddressType() {
        String[][] cases = {{"pickup", "Pickup address"}, {"address", "Address"}, {"drop", "Delivery address"}};
        // Each case builds a new activity, so the title depends only on that intent's
        // address_type: "pickup", "address" and "drop" map to three different titles.
        for (String[] type : cases) {
            Intent intent = new Intent(context, GetAddress.class).putExtra("address_type", type[0]);
            GetAddress activity = Robolectric.buildActivity(GetAddress.class, intent).setup().get();
            assertEquals(type[1], ((TextView) activity.findViewById(R.id.title)).getText().toString());
        }
    }
}
