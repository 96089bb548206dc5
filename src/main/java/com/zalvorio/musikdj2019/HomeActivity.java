/*
 * The launcher's list of player screens. SCREENS and TITLES are parallel arrays: row i shows the
 * string TITLES[i] and opens the activity named by SCREENS[i]. Both arrays must keep the same
 * length and order, or a row will open the wrong screen or go out of range.
 */
package com.zalvorio.musikdj2019;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The app's start: lists the player screens by their titles and opens the one tapped. */
public class HomeActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
	private static final String[] SCREENS = {"Audio487748", "Audio487749", "Audio487751", "Audio487767",
			"Audio487771", "Audio487772", "Audio487773", "Audio487775", "Audio487777", "Audio617001"};
	private static final int[] TITLES = {R.string.Audio487748_activity_title, R.string.Audio487749_activity_title,
			R.string.Audio487751_activity_title, R.string.Audio487767_activity_title,
			R.string.Audio487771_activity_title, R.string.Audio487772_activity_title,
			R.string.Audio487773_activity_title, R.string.Audio487775_activity_title,
			R.string.Audio487777_activity_title, R.string.Audio617001_activity_title};

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.home);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.app_name);
		// The titles are resolved to plain strings once, so the adapter's rows follow the order of
		// TITLES.
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++) {
			titles[i] = this.getString(TITLES[i]);
		}
		ListView list = this.findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The class name is built at run time from the package name. With package name p, row 0
		// opens p.Audio487748, so that activity must exist under that name and be declared.
		this.startActivity(new Intent().setClassName(this, this.getPackageName() + "." + SCREENS[position]));
	}
}
