/*
 * Checks two custom views under Robolectric. ColumnGridLayoutManager must pick its column count
 * from the screen once laid out, pick the same count again after reattachment, and keep its
 * starting count on a small screen. CustomCheckboxPreference must leave its bound title free to
 * wrap beyond one line.
 */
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
     * A grid 2000 px wide that starts from 2 columns, laid out.
     */
    private static RecyclerView grid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        // A fixed 2000 x 500 px size, so the expected span count depends only on the qualifiers.
        activity.setContentView(view, new ViewGroup.LayoutParams(2000, 500));
        // Idling runs the pending layout pass, which is where the manager sets its span count.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-mdpi")
    public void aGridPicksTheColumnsClosestToTheScreenFraction() {
        RecyclerView view = grid();
        ColumnGridLayoutManager manager = (ColumnGridLayoutManager) view.getLayoutManager();
        // A 2000 px grid on this 1080 px wide mdpi screen comes out at 4 columns, up from the
        // starting 2.
        assertEquals(4, manager.getSpanCount());

        // Attached again, laid out and still 2000 px wide, it starts again from 2 columns.
        ViewGroup parent = (ViewGroup) view.getParent();
        // Removing and re-adding forces a new layout. The count must again be 4, not drift from
        // the value already set.
        parent.removeView(view);
        parent.addView(view, new ViewGroup.LayoutParams(2000, 500));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "small")
    public void aGridOnASmallScreenKeepsItsColumns() {
        // Under the "small" qualifier the starting 2 columns are kept.
        assertEquals(2, ((ColumnGridLayoutManager) grid().getLayoutManager()).getSpanCount());
    }

    @Test
    public void aCheckboxPreferenceTitleIsNotHeldToOneLine() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout row = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        // Forced to one line first, so the test shows the preference's binding lifts that limit.
        title.setSingleLine(true);
        row.addView(title);

        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        // The holder wraps the row, and the preference finds the title by android.R.id.title.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertEquals("A title long enough to need a second line on a narrow screen", title.getText().toString());
        // Only checks that the limit is no longer one line; no particular count is required.
        assertNotEquals(1, title.getMaxLines());
    }
}
