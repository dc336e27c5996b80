package com.cytenex.bestlagu.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * The span count of a grid 2000 px wide that starts from 2 columns.
     */
    private static int spanCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        activity.setContentView(view, new ViewGroup.LayoutParams(2000, 500));
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-mdpi")
    public void aGridPicksTheColumnsClosestToTheScreenFraction() {
        assertEquals(4, spanCount());
    }

    @Test
    @Config(qualifiers = "small")
    public void aGridOnASmallScreenKeepsItsColumns() {
        assertEquals(2, spanCount());
    }

    @Test
    public void aCheckboxPreferenceTitleIsNotHeldToOneLine() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout row = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        row.addView(title);

        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertEquals("A title long enough to need a second line on a narrow screen", title.getText().toString());
        assertNotEquals(1, title.getMaxLines());
    }
}
