/*
 * A checkbox preference whose title may wrap onto several lines; every constructor passes its
 * arguments straight to CheckBoxPreference, and the only change is made when the row is bound.
 */
package com.zalvorio.musikdj2019;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        
    	super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
       
    	super(context, attrs, defStyleAttr);
    }

   
    @SuppressWarnings("unused")
	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
       
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    /**
     * Lets the title wrap over several lines.
     *
     * @param view The view holder to configure.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder view) {
       
    	super.onBindViewHolder(view);

        // When the bound layout has no view with android.R.id.title, the lookup gives null and the
        // title setting is left as it is.
        TextView titleView = (TextView)view.findViewById(android.R.id.title);
        if (titleView != null) {
        	final boolean singleLine = false;
            titleView.setSingleLine(singleLine);
        }
    }
}
