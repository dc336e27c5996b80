/*
 * Extends the support-library checkbox preference so that, once the base class has bound a
 * preference row, its title view is switched to multi-line and long titles can wrap.
 */
package com.cytenex.bestlagu.offline;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A CheckboxPreference that allows the title to wrap onto two or
 * more lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The base binding runs first, and the wrap setting is then applied to the view it bound.
        super.onBindViewHolder(holder);

        // A layout without a view under the standard title id gives null here, and the row is left
        // as bound.
        TextView titleTextView =
                (TextView) holder.findViewById(android.R.id.title);

        if (titleTextView != null) {
            titleTextView.setSingleLine(false);
        }
    }
}
